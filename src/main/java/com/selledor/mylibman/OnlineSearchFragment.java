/*
 * Drives an online book search screen with result tabs. Every input path (the search dialog, voice
 * recognition, a scanned barcode, or arguments from another screen) writes searchTitle,
 * searchAuthor, searchIsbn and start into one Bundle that was handed to the pager adapter at
 * construction, then notifies the adapter. On a fresh start with no arguments and a current book
 * id, the dialog opens prefilled with that book's title; restored instances skip this so the
 * dialog does not reappear.
 */
package com.selledor.mylibman;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchFragment extends Fragment implements ActivityMain.PhotoCaptureListener {
	
	private CoordinatorLayout coordinatorLayout;
	/**
	 * Shared search criteria; the pager adapter receives this Bundle, and each search path updates
	 * it before calling notifyDataSetChanged.
	 */
	private Bundle searchParams;
	private SearchPagerAdapter pagerAdapter; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_online_search, container, false);
		
		setHasOptionsMenu(true);
		((ActivityMain) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fragment_online_Search_title));
		ActivityMain.drawerPosition = 8;
		coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
		
		searchParams = new Bundle();

		String[] tabs = getResources().getStringArray(R.array.online_search_tabs);
		int count = tabs.length;

		pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), tabs, count, searchParams);
		
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
				
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
		slidingTabLayout.setDistributeEvenly(true);
		
		// Invalidating the menu from the colorizer makes the options menu re-prepare whenever the
		// tab strip requests the indicator colour; the colour itself is constant.
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				getActivity().invalidateOptionsMenu();
				return ContextCompat.getColor(getActivity(), R.color.tabselector);				
			}
		});
		
		slidingTabLayout.setViewPager(pager);
		
		Bundle args = getArguments();
		// check if restoring from previous state to prevent auto search dialog
		if(savedInstanceState == null){
			if(args == null && ActivityMain.currentId > 0){ // just opened this fragment, so search dialog will open;
				BookDatabase db = new BookDatabase(getActivity());
				// Only the title is prefilled; author and isbn start empty and start is not set,
				// so nothing is searched until the user confirms the dialog.
				String bookTitle = db.getBookName(ActivityMain.currentId);
				db.close();
				searchParams.putString("searchTitle", bookTitle);
				searchParams.putString("searchAuthor", "");
				searchParams.putString("searchIsbn", "");				
				showSearchDialog();							
				
			} else if(args != null) { // search parameters passed as arguments
				searchParams.putAll(args); // Ex. start = true, searchTitle = something;
				// refresh viewpager adapter.
				pagerAdapter.notifyDataSetChanged();
			}
		}

		return view;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		fab.hide();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.menu_online_search, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		switch(item.getItemId()){
		case R.id.getBarCode:
			openBarcodeScanner();
			result = true;
			break;		
		case R.id.voiceSearch:
			startVoiceSearch();
			result = true;
			break;
		
		case R.id.searchOnline:
			showSearchDialog();
			result = true;
			break;
			 
		default:
				result = super.onOptionsItemSelected(item);
		}	

		return result;

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 4001 matches the request code set by startVoiceSearch; only the first recognition
		// candidate is used.
		if(resultCode == android.app.Activity.RESULT_OK && data != null && requestCode == 4001){
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String spokenText = results.get(0);
			// An empty recognition result leaves the criteria unchanged.
			if(!spokenText.equals("")){
				Snackbar.make(coordinatorLayout, String.format(getResources().getString(R.string.you_said), spokenText), Snackbar.LENGTH_LONG).show();
				
				// Voice input replaces all criteria with a title-only search, clearing any earlier
				// author or ISBN.
				searchParams.putString("searchTitle", spokenText);
				searchParams.putString("searchAuthor", "");
				searchParams.putString("searchIsbn", "");
				searchParams.putBoolean("start", true);
				// refresh viewpager adapter.
				pagerAdapter.notifyDataSetChanged();
			}
		}		
	}
	
	public void startVoiceSearch(){
		
		ConnectivityManager cm = 
				(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting();
		
		if(isConnected){
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Check to see if a recognition activity is present
			PackageManager pm = getActivity().getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			// Starting the intent with no matching activity would throw, so the absence is
			// reported instead.
			if(activities.size() == 0){
				Snackbar.make(coordinatorLayout, getResources().getString(R.string.google_voice_disabled), Snackbar.LENGTH_LONG).show();
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				startActivityForResult(intent, 4001);								
			}
			
		} else {
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_need_to_enable_internet_connection), Snackbar.LENGTH_LONG).show();
		}
			
	}
	
	public void openBarcodeScanner(){
		new BarcodeScanner(getActivity(), 8).startScan();
	}
	
	@Override
	public void onPhotoCaptured(String code) {
		// An empty code means no ISBN was read; the criteria are left unchanged and a message is
		// shown.
		if(!code.equals("")){
			// A scan searches by ISBN alone, so title and author are cleared.
			searchParams.putString("searchTitle", "");
			searchParams.putString("searchAuthor", "");
			searchParams.putString("searchIsbn", code);
			searchParams.putBoolean("start", true);
			// refresh viewpager adapter.
			pagerAdapter.notifyDataSetChanged();
		} else {
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.could_not_retrieve_isbn), Snackbar.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Shows a dialog for entering the online search criteria.
	 */
	private void showSearchDialog(){
				
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.alert_dialog_online_search, null);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		TextView lab_bookName = (TextView) dialogView.findViewById(R.id.lab_bookName);
		String bookNameLabel = preferences.getString("custom_bookName", getResources().getString(R.string.bookname));
		lab_bookName.setText(bookNameLabel);

		TextView lab_writer = (TextView) dialogView.findViewById(R.id.lab_writer);
		String writerLabel = preferences.getString("custom_writer", getResources().getString(R.string.writer));
		lab_writer.setText(writerLabel);

		final EditText title = (EditText) dialogView.findViewById(R.id.searchTitle);
		final EditText author = (EditText) dialogView.findViewById(R.id.searchAuthor);
		final EditText isbn = (EditText) dialogView.findViewById(R.id.searchIsbn);
		
		// Fields are prefilled from the last criteria; a key never set returns null and leaves its
		// field empty.
		if(searchParams.getString("searchTitle") != null){
			title.setText(searchParams.getString("searchTitle"));
		}
		
		if(searchParams.getString("searchAuthor") != null){
			author.setText(searchParams.getString("searchAuthor"));
		}
		
		if(searchParams.getString("searchIsbn") != null){
			isbn.setText(searchParams.getString("searchIsbn"));
		}
		
		alertDialogBuilder
		.setView(dialogView)
		.setTitle(getResources().getString(R.string.search_online))
		.setNegativeButton(getResources().getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setPositiveButton(getResources().getString(R.string.search), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				// Trimmed values are stored, and at least one must be non-empty before start is
				// set; otherwise only a message is shown and the criteria stay as they were.
				String searchTitle = title.getText().toString().trim();
				String searchAuthor = author.getText().toString().trim();
				String searchIsbn = isbn.getText().toString().trim();
				
				if(searchTitle.equals("") && searchAuthor.equals("") && searchIsbn.equals("")){
					Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_must_give_a_name_to_this_book), Snackbar.LENGTH_LONG).show();
				} else {
					searchParams.putString("searchTitle", searchTitle);
					searchParams.putString("searchAuthor", searchAuthor);
					searchParams.putString("searchIsbn", searchIsbn);
					searchParams.putBoolean("start", true);
					// refresh viewpager adapter.
					pagerAdapter.notifyDataSetChanged();	
				}
			}
		});

		AlertDialog finalDialog = alertDialogBuilder
				.create();
		finalDialog.show();
	}

	
}
