/*
 * Supplies a view pager with one list fragment per shelf tab, passing ShelfConstants.shelfNames[i]
 * under the key "tab". count is given by the caller, so it must not exceed the length of titles or
 * of shelfNames. POSITION_NONE discards and recreates each page whenever the data set changes.
 */
package com.selledor.mylibman;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

class TabPagerAdapter extends FragmentStatePagerAdapter {

	private CharSequence titles[];
	private int count;

	TabPagerAdapter(FragmentManager fm, CharSequence titles[], int count) {
		super(fm);
		this.titles = titles;
		this.count = count;
	}

	@Override
	public int getItemPosition(Object object) {
		// Position none: always recreate the fragments
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int i) {

		MyListTabFragment myListTabFragment = new MyListTabFragment();
		Bundle args = new Bundle();
		args.putString("tab", ShelfConstants.shelfNames[i]);
		myListTabFragment.setArguments(args);

		return myListTabFragment;

	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getCount() {
		return count;
	}
}
