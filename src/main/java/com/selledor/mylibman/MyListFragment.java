/*
 * Manages the user's reading lists in a tabbed pager and adds books to the wish list, typed in by
 * hand or found online. Barcode, voice and manual-entry paths each set bookName, author and isbn
 * and build a BookSearch. fetchBooks shows a progress dialog and sends a first request whose
 * callbacks always chain into fetchBooksAndShowResults, which sends a second request with another
 * search type and then calls showSearchResults. Both responses append to the shared books list;
 * showSearchResults reports no match, saves a single match, or lets the user pick one, and saving
 * notifies the pager.
 */
package com.selledor.mylibman;

import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements PhotoCaptureListener so a scanned code arrives in onPhotoCaptured and is searched as
 * an ISBN.
 */
public class MyListFragment extends Fragment implements ActivityMain.PhotoCaptureListener  {
	
	/**
	 * Static so MyListTabFragment can read it when a page loads; it holds the reading filter (0, 1
	 * or 2, as set from the menu) and is reset to 2 each time this fragment's view is created.
	 */
	public static int currentTab;
	private CoordinatorLayout coordinatorLayout;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter; 
	private ProgressDialog progressDialog;
	/**
	 * Results gathered across both requests of one search; the menu handlers clear it before a new
	 * search, and the result dialog's adapter and click handler index into it directly.
	 */
	private ArrayList<BookInfo> books;
	private RequestQueue requestQueue;
	/**
	 * Criteria of the last search, kept in fields so the extended search button in
	 * showSearchResults can pass them on; an empty string means the criterion is unused.
	 */
	private String bookName = "", author = "", isbn = "";
	private int onlineBookLimit;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mylist, container, false);
		
		setHasOptionsMenu(true);
		((ActivityMain) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fragment_my_list_title));
		ActivityMain.drawerPosition = 6;
		coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
		currentTab = 2; // AllBooks
		// The limit is stored as a string preference with a default of "3"; a non-numeric value
		// would make Integer.parseInt throw while the view is created.
		onlineBookLimit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefOnlineBookLimit", "3"));
		books = new ArrayList<>();
		
		requestQueue = VolleySingleton.getInstance().getRequestQueue();
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling the dialog drops every request tagged VOLLEY_WISHLIST, so neither response
		// callback runs and showSearchResults is never reached for that search.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(requestQueue != null){
					requestQueue.cancelAll("VOLLEY_WISHLIST");
				}
			}
		});
		
		String[] tabs = getResources().getStringArray(R.array.my_list_tabs);
		int count = tabs.length;
		
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabs, count);
		
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
		slidingTabLayout.setDistributeEvenly(true);
		
		// The colorizer doubles as a hook: each time the tab strip asks for the indicator colour,
		// the options menu is invalidated so onPrepareOptionsMenu re-checks the current page; the
		// colour returned never changes.
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
		public int getIndicatorColor(int position) {
				getActivity().invalidateOptionsMenu();
				return ContextCompat.getColor(getActivity(), R.color.tabselector);
			}
		});
		
		slidingTabLayout.setViewPager(viewPager);
		
		return view;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// The floating action button belongs to the activity, and this screen hides it every time
		// it starts.
		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		fab.hide();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(requestQueue != null){
			requestQueue.cancelAll("VOLLEY_WISHLIST");
		}
		// No callback of a cancelled search closes the wait dialog.
		progressDialog.dismiss();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.mylist, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		switch(item.getItemId()){
		case R.id.getBarCode:
			// Each new search starts from an empty result list, because both request callbacks
			// only append to books.
			books.clear();
			new BarcodeScanner(getActivity(), 6).startScan();
			result = true;
			break;		
		case R.id.voiceSearch:
			books.clear();
			startVoiceSearch();
			result = true;
			break;		
		case R.id.addToWishList:
			books.clear();
			showAddToWishListDialog();
			result = true;
			break;		
		case R.id.finishedReading:
			// Changing the filter only updates the static field and notifies the pager adapter;
			// MyListTabFragment reads the new value in its onStart.
			setCurrentTab(1);
			result = true;
			break;
		case R.id.unfinishedReading:
			setCurrentTab(0);
			result = true;
			break;
		case R.id.allReading:
			setCurrentTab(2);
			result = true;
			break;
		default:
				result = super.onOptionsItemSelected(item);
		}	

		return result;

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		// Visibility is decided by menu position, not by id, so it relies on the item order in the
		// mylist menu resource: page 3 shows the first three items, page 1 only the fourth, and
		// any other page shows none.
		if(viewPager.getCurrentItem() == 3){
			for(int i = 0; i < menu.size(); i++) {
				if(i == 0 || i == 1 || i == 2) {
				    menu.getItem(i).setVisible(true);
				}
				else {
				    menu.getItem(i).setVisible(false);
				}
			}			
		}
		else if(viewPager.getCurrentItem() == 1){
			for(int i = 0; i < menu.size(); i++) {
				if(i == 3) {
				    menu.getItem(i).setVisible(true);
				}
				else {
				    menu.getItem(i).setVisible(false);				
				}
			}			
		}
		else {
			for(int i = 0; i < menu.size(); i++) {
			    menu.getItem(i).setVisible(false);				
			}			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Looked up again before use so the Snackbars below attach to the activity's current
		// layout.
		coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
		// Voice Search Result
		if(resultCode == android.app.Activity.RESULT_OK && data != null && requestCode == 5001){
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String spokenText = results.get(0);
			// Voice input searches by title only; author and isbn are cleared so an earlier
			// search's values do not reach the extended search button.
			isbn = "";
			author = "";
			bookName = spokenText;		
			BookSearch search = new BookSearch(getActivity(), bookName, author, isbn, "0");
			search.setMaxResults(onlineBookLimit);
			
			// When the search cannot be built, its own error message is shown and no request is
			// sent, so the progress dialog never opens.
			if(!search.isReady()){
				Snackbar.make(coordinatorLayout, search.getErrorMessage(), Snackbar.LENGTH_LONG).show();
			} else {
				fetchBooks(search);
				Snackbar.make(coordinatorLayout, String.format(getResources().getString(R.string.you_said), spokenText), Snackbar.LENGTH_LONG).show();
			}			
		}		

	}

	public void setCurrentTab(int tabNumber) {
		currentTab = tabNumber;
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the wish list entry dialog. Labels use the user's custom field names from
	 * preferences, falling back to the default strings. Search looks the book up online from the
	 * trimmed name, writer and ISBN; Save stores the typed fields directly.
	 */
	private void showAddToWishListDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View dialogView = inflater.inflate(R.layout.alert_dialog_mylist_wishlist, null);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		TextView lab_bookName = (TextView) dialogView.findViewById(R.id.lab_bookName);
		String bookNameLabel = preferences.getString("custom_bookName", getResources().getString(R.string.bookname));
		lab_bookName.setText(bookNameLabel);

		TextView lab_writer = (TextView) dialogView.findViewById(R.id.lab_writer);
		String writerLabel = preferences.getString("custom_writer", getResources().getString(R.string.writer));
		lab_writer.setText(writerLabel);

		TextView lab_genre = (TextView) dialogView.findViewById(R.id.lab_genre);
		String genreLabel = preferences.getString("custom_genre", getResources().getString(R.string.genre));
		lab_genre.setText(genreLabel);

		alertDialogBuilder
		.setView(dialogView)
		.setTitle(getResources().getString(R.string.add_to_wish_list))
		.setNegativeButton(getResources().getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})

		.setNeutralButton(getResources().getString(R.string.search), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				EditText bookNamefield = (EditText) dialogView.findViewById(R.id.bookname);
				bookName = bookNamefield.getText().toString();
				bookName = bookName.trim();
				EditText writerfield = (EditText) dialogView.findViewById(R.id.writer);
				author = writerfield.getText().toString();
				author = author.trim();
				EditText isbnfield = (EditText) dialogView.findViewById(R.id.isbn);
				isbn = isbnfield.getText().toString();
				isbn = isbn.trim();
				// At least one criterion must be non-empty after trimming; the genre field takes
				// no part in the search.
				if(bookName.equals("") && author.equals("") && isbn.equals("")){
					Snackbar.make(coordinatorLayout, getResources().getString(R.string.enter_book_name_writer_isbn), Snackbar.LENGTH_LONG).show();
				} else {
					BookSearch search = new BookSearch(getActivity(), bookName, author, isbn, "0");
					search.setMaxResults(onlineBookLimit);
					
					if(!search.isReady()){
						Snackbar.make(coordinatorLayout, search.getErrorMessage(), Snackbar.LENGTH_LONG).show();
					} else {
						fetchBooks(search); // starts Volley requests and shows results
						dialog.cancel();					
					}
				}
			}
		})
		.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				// Only the book name is required here; writer, genre and isbn are saved as typed,
				// empty or not, and none of the values are trimmed.
				HashMap<String, String> queryValues = new HashMap<>();
				EditText bookname = (EditText) dialogView.findViewById(R.id.bookname);
				String bookNameValue = bookname.getText().toString();
				if(!bookNameValue.equals("")){
					queryValues.put("bookname", bookNameValue);
					EditText writer = (EditText) dialogView.findViewById(R.id.writer);
					queryValues.put("writer", writer.getText().toString());
					EditText genre = (EditText) dialogView.findViewById(R.id.genre);
					queryValues.put("genre", genre.getText().toString());
					EditText isbn = (EditText) dialogView.findViewById(R.id.isbn);
					queryValues.put("isbn", isbn.getText().toString());
					saveBook(queryValues); // save Book to DB	
				} else {
					Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_must_give_a_name_to_this_book), Snackbar.LENGTH_LONG).show();
				}
			}
		});


		AlertDialog finalDialog = alertDialogBuilder
				.create();
		finalDialog.show();

	}

	@Override
	public void onPhotoCaptured(String code) {
		// A scanned code becomes an ISBN-only search; name and author are cleared so the extended
		// search passes just the ISBN.
		isbn = code;
		author = "";
		bookName = "";
		BookSearch search = new BookSearch(getActivity(), bookName, author, isbn, "0");
		search.setMaxResults(onlineBookLimit);
		
		if(!search.isReady()){
			Snackbar.make(coordinatorLayout, search.getErrorMessage(), Snackbar.LENGTH_LONG).show();
		} else {
			fetchBooks(search);
		}		
	}

	public void startVoiceSearch(){
		
		// Voice recognition is started only when the active network is connected or connecting;
		// otherwise a message asks for a connection.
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
			// Starting the intent with no activity to handle it would throw, so a missing
			// recognizer is reported instead.
			if(activities.size() == 0){
				Snackbar.make(coordinatorLayout, getResources().getString(R.string.google_voice_disabled), Snackbar.LENGTH_LONG).show();
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// The result comes back to onActivityResult under request code 5001.
				startActivityForResult(intent, 5001);								
			}
			
		} else {
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_need_to_enable_internet_connection), Snackbar.LENGTH_LONG).show();
		}
			
	}

	/**
	 * First stage of a two-request search. It shows the progress dialog, queries with the search
	 * type given at construction, and on success, parse failure or network error alike switches
	 * the search to type "1" and hands it to fetchBooksAndShowResults, so the second request is
	 * always sent unless the requests are cancelled.
	 */
	public void fetchBooks(final BookSearch search){
		progressDialog.show();
		JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET,
				search.buildUrl(),
				null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// If parsing throws, addAll never runs, so a bad response adds nothing and the
				// chain still continues.
				try {
					books.addAll(search.parseResults(response));
				} catch (Exception e) {
					// no results
				} finally {
					
					// The same BookSearch object is changed in place, so buildUrl in the next
					// request uses the new type.
					search.setSearchType("1");
					fetchBooksAndShowResults(search);
					
				}
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				search.setSearchType("1");
				fetchBooksAndShowResults(search);
			}
		});
		// The shared tag lets the progress dialog's cancel and onDestroy drop both stages of a
		// search at once.
		request.setTag("VOLLEY_WISHLIST");
		requestQueue.add(request);

	}

	/**
	 * Second stage: appends this request's matches to whatever the first stage collected, then
	 * always calls showSearchResults, which closes the progress dialog.
	 */
	public void fetchBooksAndShowResults(final BookSearch search){
		JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET,
				search.buildUrl(),
				null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					books.addAll(search.parseResults(response));
				} catch (Exception e) {
					// no results
				} finally {
					showSearchResults();
				}
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showSearchResults();
			}
		});
		request.setTag("VOLLEY_WISHLIST");
		requestQueue.add(request);

	}
	
	/**
	 * Decides by the combined count of both stages: zero shows a not-found message, exactly one is
	 * saved to the wish list without asking, and more than one opens a list dialog where tapping
	 * an entry saves it. The progress dialog is dismissed in every case.
	 */
	private void showSearchResults(){
		
		if(books.size() == 0){
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_similar_book_was_found), Snackbar.LENGTH_LONG).show();
		} else if (books.size() == 1){
			HashMap<String, String> queryValues = new HashMap<>();
			queryValues.put("bookname", books.get(0).getTitle());
			queryValues.put("writer", books.get(0).getAuthors());
			queryValues.put("genre", books.get(0).getCategories());
			queryValues.put("isbn", books.get(0).getIsbn());
			saveBook(queryValues); // save Book to DB	

		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.alert_dialog_list_online_books, null);
			alertDialogBuilder.setView(dialogView);
			alertDialogBuilder.setTitle(getResources().getString(R.string.search_result));
			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.extended_search), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					// Hands the current criteria on with start set, using the same keys
					// OnlineSearchFragment copies from its arguments.
					Bundle searchParams = new Bundle();
					searchParams.putString("searchTitle", bookName);
					searchParams.putString("searchAuthor", author);
					searchParams.putString("searchIsbn", isbn);
					searchParams.putBoolean("start", true);
					((ActivityMain)getActivity()).selectFragment(8, searchParams);
				}
			});
			
			// Build the actual AlertDialog
			final AlertDialog dialog = alertDialogBuilder.create();

			ListView listView = (ListView) dialogView.findViewById(R.id.onlineList);
			
			OnlineBookAdapter adapter = new OnlineBookAdapter(getActivity(), books);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HashMap<String, String> queryValues = new HashMap<>();
					// position indexes books directly because the adapter was built over this same
					// list.
					queryValues.put("bookname", books.get(position).getTitle());
					queryValues.put("writer", books.get(position).getAuthors());
					queryValues.put("genre", books.get(position).getCategories());
					queryValues.put("isbn", books.get(position).getIsbn());
					saveBook(queryValues); // save Book to DB	
					dialog.cancel();
				}
			});
			dialog.show();
		}
		progressDialog.dismiss();
	}

	/**
	 * Opens the database for a single insert and closes it right away, then notifies the pager
	 * adapter so the pages can show the new entry.
	 */
	private void saveBook(HashMap<String, String> queryValues){
		
		BookDatabase db = new BookDatabase(getActivity());
		db.insertWishlistItem(queryValues);
		
		db.close();
		
		pagerAdapter.notifyDataSetChanged();

	}
	
}
