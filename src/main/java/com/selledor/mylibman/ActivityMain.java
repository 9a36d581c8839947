package com.selledor.mylibman;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.widget.ImageView;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The central activity: toolbar, navigation drawer and the container in which each drawer entry
 * shows its screen as a fragment tagged "frag_" + its drawer position.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Id of the book on show, 0 when none. The fragments and adapters read and set it.
     */
    static int currentId;
    /**
     * Drawer position of the screen on show; each fragment sets its own.
     */
    static int drawerPosition;
    /**
     * Card widths derived from the display, used to subsample captured covers. Never 0.
     */
    static int largeCardWidthPx, smallCardWidthPx;

    /**
     * Implemented by the fragments that start a barcode scan: the scanned code comes back here.
     */
    public interface PhotoCaptureListener {
        void onPhotoCaptured(String code);
    }

    private DrawerLayout drawerLayout;
    private NavDrawerAdapter navDrawerAdapter;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private CoordinatorLayout coordinatorLayout;

    /**
     * ServiceClassImportExport announces a finished import: the book counter is brought up to date.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBookCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        // The design library's button leaves its icon matrix at scale zero after a show animation,
        // so an icon the fragments set later would not show; a centred icon needs no matrix.
        ((FloatingActionButton) findViewById(R.id.fab)).setScaleType(ImageView.ScaleType.CENTER);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        largeCardWidthPx = Math.max(1, size.x / 2);
        smallCardWidthPx = Math.max(1, size.x / 3);

        // Positions are those the fragments set in drawerPosition: 0 header, 1, 7 and 9 section
        // titles, 12 settings.
        navDrawerItems = new ArrayList<>();
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.app_name), R.drawable.ic_launcher, 0));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_section_library), 0, 1));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_my_library_title), R.drawable.ic_drawer_library, 3));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_filter_book_title), R.drawable.ic_drawer_filter, 2));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_add_entry_title), R.drawable.ic_drawer_add, 2));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_edit_entry_title), R.drawable.ic_drawer_edit, 2));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_my_list_title), R.drawable.ic_drawer_lists, 2));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_section_online), 0, 1));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_online_Search_title), R.drawable.ic_drawer_search, 2));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_section_data), 0, 1));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_server_sync_title), R.drawable.ic_drawer_sync, 2));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.fragment_manage_library_title), R.drawable.ic_drawer_manage, 2));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.settings), R.drawable.ic_drawer_settings, 2));

        RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        navDrawerAdapter = new NavDrawerAdapter(this, navDrawerItems, savedInstanceState == null ? 2 : drawerPosition);
        drawerList.setAdapter(navDrawerAdapter);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        refreshBookCount();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("com.selledor.mylibman.ServiceClassImportExport.UPDATE"));

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            selectFragment(2, null);
        } else {
            navDrawerItems.get(drawerPosition).setSelected(true);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Shows the screen of a drawer position with args as its arguments, marks its drawer item and
     * closes the drawer. Header and section positions show nothing.
     */
    public void selectFragment(int position, Bundle args) {
        Fragment fragment = null;
        switch (position) {
            case 2:
                fragment = new MyLibraryFragment();
                break;
            case 3:
                fragment = new FilterBookFragment();
                break;
            case 4:
            case 5:
                // AddEditEntryFragment reads its tag: "frag_5" edits the current book.
                fragment = new AddEditEntryFragment();
                break;
            case 6:
                fragment = new MyListFragment();
                break;
            case 8:
                fragment = new OnlineSearchFragment();
                break;
            case 10:
                fragment = new ServerSyncFragment();
                break;
            case 11:
                fragment = new ManageLibraryFragment();
                break;
            case 12:
                fragment = new SettingsFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment, "frag_" + position).commit();
            for (int i = 0; i < navDrawerItems.size(); i++) {
                navDrawerItems.get(i).setSelected(i == position);
            }
            NavDrawerAdapter.selectedPosition = position;
            navDrawerAdapter.notifyDataSetChanged();
            drawerLayout.closeDrawers();
        }
    }

    /**
     * The My library item (view type 3) shows the number of books in the library.
     */
    public void refreshBookCount() {
        BookDatabase bookDatabase = new BookDatabase(this);
        int nBooks = bookDatabase.countBooks();
        bookDatabase.close();
        for (NavDrawerItem item : navDrawerItems) {
            if (item.getViewType() == 3) {
                item.setCounter(nBooks);
            }
        }
        navDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Toolbar search of My library (singleTop): the query shows the next book whose title contains
     * it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            MyLibraryFragment fragment = (MyLibraryFragment) getFragmentManager().findFragmentByTag("frag_2");
            if (fragment == null) {
                selectFragment(2, null);
                getFragmentManager().executePendingTransactions();
                fragment = (MyLibraryFragment) getFragmentManager().findFragmentByTag("frag_2");
            }
            fragment.loadBook(currentId, 0, query);
        }
    }

    /**
     * Request 1001 is the subscription purchase started by ServerSyncFragment. Any other result
     * carrying SCAN_RESULT is a barcode, handed to the fragment on show.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            ServerSyncFragment fragment = (ServerSyncFragment) getFragmentManager().findFragmentByTag("frag_10");
            if (resultCode == RESULT_OK && data != null) {
                try {
                    // The developer payload: libraryName>>email>>libraryName>>password>>type>>productType
                    JSONObject purchaseData = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    String[] payload = purchaseData.getString("developerPayload").split(">>");
                    JSONObject formData = new JSONObject();
                    formData.put("key", fragment.md5(getResources().getString(R.string.purchase_key)));
                    formData.put("imei", payload[0]);
                    formData.put("email", payload[1]);
                    formData.put("libraryname", payload[2]);
                    formData.put("password", payload[3]);
                    formData.put("version", "Android " + Build.VERSION.RELEASE);
                    formData.put("type", Integer.parseInt(payload[4]));
                    fragment.sendKeyRequest(formData);
                } catch (Exception e) {
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_collect_data), Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.purchase_not_completed), Snackbar.LENGTH_LONG).show();
            }
        } else if (resultCode == RESULT_OK && data != null && data.hasExtra("SCAN_RESULT")) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.frame_container);
            if (fragment instanceof PhotoCaptureListener) {
                ((PhotoCaptureListener) fragment).onPhotoCaptured(data.getStringExtra("SCAN_RESULT"));
            }
        }
    }

    /**
     * The settings entry: the preferences the other screens read.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onStart() {
            super.onStart();
            ((ActivityMain) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.settings));
            ActivityMain.drawerPosition = 12;
            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
            fab.hide();
        }
    }
}
