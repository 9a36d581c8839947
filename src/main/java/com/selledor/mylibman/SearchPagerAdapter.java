/*
 * Supplies a view pager with one search-results fragment per search source. Page i gets the source
 * flag ShelfConstants.flagValues[i] plus every caller extra. Because count is passed in rather
 * than derived, it must not exceed the length of titles or of flagValues. POSITION_NONE makes the
 * pager rebuild every page when the data set changes.
 */
package com.selledor.mylibman;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

/**
 * Provides a search results fragment for each search source
 */

class SearchPagerAdapter extends FragmentStatePagerAdapter {

	private CharSequence titles[];
	private int count;
	private Bundle extras;

	SearchPagerAdapter(FragmentManager fm, CharSequence titles[], int count,
			Bundle extras) {
		super(fm);
		this.titles = titles;
		this.count = count;
		this.extras = extras;
	}

	@Override
	public int getItemPosition(Object object) {
		// Position none: always recreate the fragments
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int i) {
		SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
		Bundle args = new Bundle();
		args.putString("searchSource", ShelfConstants.flagValues[i]);
		// Extras are copied after the source flag, so a "searchSource" key in extras replaces the
		// per-page value.
		args.putAll(extras);
		searchResultsFragment.setArguments(args);

		return searchResultsFragment;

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
