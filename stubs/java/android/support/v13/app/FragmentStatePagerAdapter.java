/*
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter of the Android support library
 * (support-v13), which is not served in any version. Written from its callers in this app
 * (TabPagerAdapter, SearchPagerAdapter) and from what ViewPager asks of a PagerAdapter: each page
 * is an android.app.Fragment from getItem, added to the given FragmentManager while ViewPager
 * holds the page and removed when it lets the page go. A removed page is not kept, so a
 * getItemPosition of POSITION_NONE (-2) has every page built again by getItem.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment> pages = new ArrayList<>();
    private FragmentTransaction pending;
    private Fragment shown;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /** The fragment for a page; called each time the page is built. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < pages.size() && pages.get(position) != null) {
            return pages.get(position);
        }
        Fragment page = getItem(position);
        while (pages.size() <= position) {
            pages.add(null);
        }
        pages.set(position, page);
        page.setMenuVisibility(false);
        page.setUserVisibleHint(false);
        transaction().add(container.getId(), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (position < pages.size() && pages.get(position) == page) {
            pages.set(position, null);
        }
        if (page == shown) {
            shown = null;
        }
        transaction().remove(page);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page != shown) {
            if (shown != null) {
                shown.setMenuVisibility(false);
                shown.setUserVisibleHint(false);
            }
            if (page != null) {
                page.setMenuVisibility(true);
                page.setUserVisibleHint(true);
            }
            shown = page;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (pending != null) {
            pending.commitNowAllowingStateLoss();
            pending = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (pending == null) {
            pending = fragmentManager.beginTransaction();
        }
        return pending;
    }
}
