/*
 * Provides one screen both for entering a new book and for editing an existing one, with online
 * lookups that can prefill the form. onCreateView chooses the mode from the fragment tag and the
 * shared ActivityMain.currentId. onActivityCreated loads the record in edit mode, and onStart
 * binds the activity's floating button to addRecord or updateRecord; both ask the user to confirm,
 * listing possible duplicates, before anything is written. Lookups start from the menu, a voice
 * result or a captured barcode and run two chained Volley requests that collect results in
 * similarBooks. Each chain ends in showSimilarBooks, which fills the form or lets the user pick a
 * result.
 */
package com.selledor.mylibman;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements ActivityMain.PhotoCaptureListener, so barcode results are handled in onPhotoCaptured.
 */
public class AddEditEntryFragment extends Fragment implements ActivityMain.PhotoCaptureListener {

	/**
	 * Reading progress of the loaded book. The form has no view for it, so it is saved by hand
	 * across recreation. updateRecord writes it back only while the reading box is checked.
	 */
	private int readingProgress = 0;
	private ProgressDialog progressDialog;
	private RequestQueue requestQueue;
	private CoordinatorLayout coordinatorLayout;
	/**
	 * Results of the current online lookup. Each menu search action clears it, and both chained
	 * requests append to it before showSimilarBooks reads it.
	 */
	private ArrayList<BookInfo> similarBooks;
	/**
	 * Maximum number of results per online request, read from a string preference that defaults to
	 * "3".
	 */
	private int onlineBookLimit;
	/**
	 * Last search terms, kept so the extended-search button in showSimilarBooks can hand them to
	 * fragment 8.
	 */
	private String searchTitle = "", searchAuthor = "", searchIsbn = "";
	/**
	 * True only when the fragment was added with tag "frag_5" and a current record exists. It
	 * chooses the action bar title, the button action and whether a record is loaded.
	 */
	private boolean editMode = false;
	/**
	 * Title of the record last loaded by showRecord. updateRecord uses it to locate the old cover
	 * file when the title changes. Being static, it is shared by every instance of this fragment.
	 */
	private static String savedBookName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout
		final View v = inflater.inflate(R.layout.fragment_add_edit_entry, container, false);
		// Without this, onCreateOptionsMenu is not called and the search actions never appear.
		setHasOptionsMenu(true);
		similarBooks = new ArrayList<BookInfo>();

		// Get a RequestQueue
		requestQueue = VolleySingleton.getInstance().getRequestQueue();

		// Other declared stuff
		coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
		// With no current record there is nothing to edit, so the user is told and the activity
		// switches to fragment 4, the same index this screen uses for drawerPosition in add mode.
		// editMode then stays false.
		if ( getTag().equals("frag_5") ) {
			if ( ActivityMain.currentId < 1 ) {
				Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_book_found_add_first), Snackbar.LENGTH_LONG).show();
				((ActivityMain) getActivity()).selectFragment(4, null);
			} else editMode = true;
		}

		// Preferences supply the online result limit and custom label texts. Each label falls back
		// to its string resource when no custom text is stored.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Set number of results for online search
		onlineBookLimit = Integer.parseInt(settings.getString("prefOnlineBookLimit", "3"));

		// Customize labels
		TextView t;
		t = (TextView) v.findViewById(R.id.lab_bookName);
		t.setText(settings.getString("custom_bookName", getResources().getString(R.string.bookname)));
		t = (TextView) v.findViewById(R.id.lab_writer);
		t.setText(settings.getString("custom_writer", getResources().getString(R.string.writer)));
		t = (TextView) v.findViewById(R.id.lab_translator);
		t.setText(settings.getString("custom_translator", getResources().getString(R.string.translator)));
		t = (TextView) v.findViewById(R.id.lab_publisher);
		t.setText(settings.getString("custom_publisher", getResources().getString(R.string.publisher)));
		t = (TextView) v.findViewById(R.id.lab_baseName);
		t.setText(settings.getString("custom_baseName", getResources().getString(R.string.printname)));
		t = (TextView) v.findViewById(R.id.lab_language);
		t.setText(settings.getString("custom_language", getResources().getString(R.string.language)));
		t = (TextView) v.findViewById(R.id.lab_genre);
		t.setText(settings.getString("custom_genre", getResources().getString(R.string.genre)));
		t = (TextView) v.findViewById(R.id.lab_yearPublished);
		t.setText(settings.getString("custom_yearPublished", getResources().getString(R.string.yearpublished)));
		t = (TextView) v.findViewById(R.id.lab_pages);
		t.setText(settings.getString("custom_pages", getResources().getString(R.string.pages)));
		t = (TextView) v.findViewById(R.id.lab_datePurchased);
		t.setText(settings.getString("custom_datePurchased", getResources().getString(R.string.datepurchased)));
		t = (TextView) v.findViewById(R.id.lab_price);
		t.setText(settings.getString("custom_price", getResources().getString(R.string.price)));
		t = (TextView) v.findViewById(R.id.lab_bookId);
		t.setText(settings.getString("custom_bookId", getResources().getString(R.string.libid)));
		t = (TextView) v.findViewById(R.id.lab_shelfNo);
		t.setText(settings.getString("custom_shelfNo", getResources().getString(R.string.shelfno)));
		t = (TextView) v.findViewById(R.id.lab_borrowedBy);
		t.setText(settings.getString("custom_borrowedBy", getResources().getString(R.string.borrowedby)));
		t = (TextView) v.findViewById(R.id.lab_dateBorrowed);
		t.setText(settings.getString("custom_dateBorrowed", getResources().getString(R.string.dateborrowed)));
		t = (TextView) v.findViewById(R.id.lab_dueDate);
		t.setText(settings.getString("custom_dueDate", getResources().getString(R.string.duedate)));

		// Populate suggestions
		populateSuggestions(v);

		// Link some layout components for use in the next lines
		final EditText borrowedby = (EditText) v.findViewById(R.id.borrowedby);
		final EditText dateborrowed = (EditText) v.findViewById(R.id.dateborrowed);
		final EditText duedate = (EditText) v.findViewById(R.id.duedate);
		final TableRow borrowRow1 = (TableRow) v.findViewById(R.id.cont_borrow_1);
		final TableRow borrowRow2 = (TableRow) v.findViewById(R.id.cont_borrow_2);

		// Set what happens when "Loaned" checkbox is clicked
		CheckBox loaned = (CheckBox) v.findViewById(R.id.loaned);
		// Uses a click listener rather than a checked-change listener, so the setChecked calls in
		// showRecord do not trigger it and wipe the borrow fields just loaded.
		loaned.setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				CheckBox ck = (CheckBox) aView;
				// Toggling clears all borrow fields in either direction. A checked box hides the
				// borrow rows, following the inverted loaned encoding; an unchecked one shows them
				// and moves the focus to the borrower.
				borrowedby.setText("");
				dateborrowed.setText("");
				duedate.setText("");
				if (ck.isChecked()) {
					borrowRow1.setVisibility(View.GONE);
					borrowRow2.setVisibility(View.GONE);
				} else {
					borrowRow1.setVisibility(View.VISIBLE);
					borrowRow2.setVisibility(View.VISIBLE);
					borrowedby.requestFocus();
				}
			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated, and only in edit mode.
		outState.putInt("readingProgress", readingProgress);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// editMode was set in onCreateView, which runs before this method. drawerPosition records
		// the drawer entry for this screen: 5 when editing, 4 when adding.
		if ( editMode ) {
			((ActivityMain)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fragment_edit_entry_title));
			ActivityMain.drawerPosition = 5;
			// Loads only on first creation, since reloading after recreation would overwrite what
			// the user had typed.
			if (savedInstanceState == null) {
				showRecord(ActivityMain.currentId);
			} else {
				// The views keep their text, but the loaded reading progress is not in a view.
				readingProgress = savedInstanceState.getInt("readingProgress");
			}
		} else {
			((ActivityMain)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fragment_add_entry_title));
			ActivityMain.drawerPosition = 4;
		}

		// Set what happens when "Date_purchased" box is clicked
		EditText dp = (EditText) getView().findViewById(R.id.datepurchased);
		// One shared listener serves the purchase, borrow and due date fields. It writes the
		// picked date back into whichever field was clicked.
		dp.setOnClickListener(dateClickListener);

		// Set what happens when "Date_borrowed" box is clicked
		EditText db = (EditText) getView().findViewById(R.id.dateborrowed);
		db.setOnClickListener(dateClickListener);

		// Set what happens when "Due_Date" box is clicked
		EditText dd = (EditText) getView().findViewById(R.id.duedate);
		dd.setOnClickListener(dateClickListener);

		// Initialize a new ProgressDialog
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling the wait dialog cancels every request tagged "VOLLEY_ADD_ENTRY". Volley then
		// delivers no response for them, so the chain stops before showSimilarBooks.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				if (requestQueue != null) {
					requestQueue.cancelAll("VOLLEY_ADD_ENTRY");
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// The floating button belongs to the activity and other screens use it too, so its icon
		// and click action are set again on every start.
		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		if ( editMode ) {
			fab.setImageResource(R.drawable.ic_action_save_white);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateRecord();
				}
			});
		} else {
			fab.setImageResource(R.drawable.ic_action_add_white);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addRecord();
				}
			});
		}
		fab.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending lookups end with the fragment, so their callbacks do not run against a destroyed
		// fragment's views.
		if (requestQueue != null) {
			requestQueue.cancelAll("VOLLEY_ADD_ENTRY");
		}
	}

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_add_edit_entry, menu);
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Handle action buttons
		switch(item.getItemId()) {	
			case R.id.getBarCode:
				// Each lookup starts from an empty list, because both chained requests only append
				// to it and showSimilarBooks counts the total.
				similarBooks.clear();
				scanBarcode();
				return true;

			case R.id.voiceSearch:
				similarBooks.clear();
				startVoiceSearch();
				return true;

			case R.id.searchOnline:
				similarBooks.clear();
				searchOnline();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only process valid responses
		if (resultCode == Activity.RESULT_OK && data != null) {

			// If response comes from Voice Search
			if(requestCode == 2001) {

				// Fill the bookname field with search results from Google Voice
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Request code 2001 is the one startVoiceSearch uses. Only the first recognizer
				// match is taken; it becomes the title after clearBookFields has emptied and
				// recolored the descriptive fields.
				String voiceSearchResult = matches.get(0);
				clearBookFields();
				EditText et = (EditText) getView().findViewById(R.id.bookname);
				et.setText(voiceSearchResult);
				// The highlight color marks text that did not come from the user's typing.
				// clearBookFields resets it.
				et.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));

				// Search online with the result from Google Voice
				searchTitle = voiceSearchResult;
				searchAuthor = "";
				searchIsbn = "";
				// The voice result is searched as a title alone. The last argument "0" is the
				// first search type, which requestOnlineBook later changes to "1".
				BookSearch search = new BookSearch(getActivity(), searchTitle, searchAuthor, searchIsbn, "0");
				search.setMaxResults(onlineBookLimit);
				// When BookSearch reports it is not ready, its own error message is shown and no
				// request is made.
				if ( search.isReady() ) {
					requestOnlineBook(search);
					Snackbar.make(coordinatorLayout, String.format(getResources().getString(R.string.you_said), voiceSearchResult), Snackbar.LENGTH_LONG).show();
				} else Snackbar.make(coordinatorLayout, search.getErrorMessage(), Snackbar.LENGTH_LONG).show();

			}

		}
	}

	/**
	 * Each map key is both a view id name, resolved at run time with getIdentifier, and the
	 * database column whose distinct values fill that field's autocomplete list. saveNewRecord
	 * calls this again so values just saved appear as suggestions.
	 */
	private void populateSuggestions(View v) {
		// Open a database link
		BookDatabase bdb = new BookDatabase(getActivity());

		// Build a HashMap of suggestion fields = column names
		HashMap<String, String> suggestionMap = new HashMap<String, String>();
		suggestionMap.put("writer", "writer");
		suggestionMap.put("translator", "translator");
		suggestionMap.put("publisher", "publisher");
		suggestionMap.put("language", "language");
		suggestionMap.put("genre", "genre");
		suggestionMap.put("shelfno", "shelfno");

		// Retrieve suggestions from database and populate suggestion fields
		String packageName = getActivity().getPackageName();
		for (Map.Entry<String, String> item : suggestionMap.entrySet()) {
			int resId = getResources().getIdentifier(item.getKey(), "id", packageName);
			AutoCompleteTextView suggestionField = (AutoCompleteTextView) v.findViewById(resId);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, bdb.getDistinctColumn(item.getValue()));
			suggestionField.setAdapter(adapter);
		}

		// Close database link
		bdb.close();
	}

	/**
	 * Fetches the record through getNeighbourBook with the given index and 2, then copies every
	 * property into its view. A returned id of 0 or less counts as not found and sends the user to
	 * fragment 4.
	 */
	public void showRecord(int index) {
		// Open a database link
		BookDatabase bdb = new BookDatabase(getActivity());
		Book book;

		book = bdb.getNeighbourBook(index, 2);

		// Close database link
		bdb.close();

		if (book.getId() > 0) {
			// Stored before the user can change the title, so updateRecord has the old title to
			// compare against.
			savedBookName = book.getBookName();
			((EditText) getView().findViewById(R.id.bookname)).setText(book.getBookName());
			((EditText) getView().findViewById(R.id.printname)).setText(book.getPrintName());
			((AutoCompleteTextView) getView().findViewById(R.id.genre)).setText(book.getGenre());
			((AutoCompleteTextView) getView().findViewById(R.id.language)).setText(book.getLanguage());
			((AutoCompleteTextView) getView().findViewById(R.id.writer)).setText(book.getWriter());
			((AutoCompleteTextView) getView().findViewById(R.id.translator)).setText(book.getTranslator());
			((RatingBar) getView().findViewById(R.id.rating)).setRating(book.getRating());
			((AutoCompleteTextView) getView().findViewById(R.id.publisher)).setText(book.getPublisher());

			EditText e;
			String x;
			e = (EditText) getView().findViewById(R.id.yearpublished);
			x = Integer.toString(book.getYearPublished());
			// -1 is read here as "no value" and shown as an empty field. Year and pages use this
			// check; the price, a double, reads "-1.0".
			e.setText((x.equals("-1") ? "" : x));
			e = (EditText) getView().findViewById(R.id.price);
			x = Double.toString(book.getPrice());
			e.setText((x.equals("-1.0") ? "" : x));
			((EditText) getView().findViewById(R.id.datepurchased)).setText(book.getDatePurchased());
			e = (EditText) getView().findViewById(R.id.pages);
			x = Integer.toString(book.getPages());
			e.setText((x.equals("-1") ? "" : x));
			((EditText) getView().findViewById(R.id.borrowedby)).setText(book.getBorrowedBy());
			((EditText) getView().findViewById(R.id.dateborrowed)).setText(book.getDateBorrowed());
			((EditText) getView().findViewById(R.id.duedate)).setText(book.getDueDate());

			//Create and set the value for a checkbox
			CheckBox ck = (CheckBox) getView().findViewById(R.id.loaned);
			// A loaned value of 0 checks the box and hides the borrow rows, and any other value
			// does the reverse. This matches the save paths, which write "0" for a checked box.
			if (book.getLoaned() == 0) {
				ck.setChecked(true);
				getView().findViewById(R.id.cont_borrow_1).setVisibility(View.GONE);
				getView().findViewById(R.id.cont_borrow_2).setVisibility(View.GONE);
			} else {
				ck.setChecked(false);
				getView().findViewById(R.id.cont_borrow_1).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.cont_borrow_2).setVisibility(View.VISIBLE);
			}

			((EditText) getView().findViewById(R.id.shelfno)).setText(book.getShelfNo());
			((EditText) getView().findViewById(R.id.comment)).setText(book.getComment());
			((EditText) getView().findViewById(R.id.isbn)).setText(book.getIsbn());
			((EditText) getView().findViewById(R.id.libid)).setText(book.getLibraryId());

			CheckBox favoriteCheck = (CheckBox) getView().findViewById(R.id.favorite);
			if (book.getFavorite() == 1) {
				favoriteCheck.setChecked(true);
			} else {
				favoriteCheck.setChecked(false);
			}

			CheckBox readingCheck = (CheckBox) getView().findViewById(R.id.reading);
			// Progress is read only for a book marked as reading. Otherwise readingProgress keeps
			// whatever value it already had, starting from 0.
			if (book.getReading() == 1) {
				readingCheck.setChecked(true);
				readingProgress = book.getProgress();
			} else {
				readingCheck.setChecked(false);
			}

		} else {
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_book_found_add_first), Snackbar.LENGTH_LONG).show();
			((ActivityMain) getActivity()).selectFragment(4, null);
		}
	}

	public void updateRecord() {
		// Nothing is checked or written unless a current record is selected.
		if ( ActivityMain.currentId < 1 ) Snackbar.make(coordinatorLayout, getResources().getString(R.string.invalid_selection), Snackbar.LENGTH_LONG).show();
		else {

			// Get values from bookName and isbn fields
			String bookName = ((EditText) getView().findViewById(R.id.bookname)).getText().toString().trim();
			String isbn = ((EditText) getView().findViewById(R.id.isbn)).getText().toString().trim();

			// The title is trimmed before this check, so a title of only spaces is rejected too.
			// The ISBN may be empty.
			if (bookName.equals("")) {
				Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_must_give_a_name_to_this_book), Snackbar.LENGTH_LONG).show();
			} else {

				// Retrieve any item with similar bookName or ISBN
				final BookDatabase bdb = new BookDatabase(getActivity());
				// Passes the current id so the record being edited is not reported as a duplicate
				// of itself; addRecord passes 0 instead.
				ArrayList<Shelf> myList = bdb.findDuplicateBooks(bookName, isbn, ActivityMain.currentId);
				bdb.close();

				// Create alert for situation depending on whether duplicate/similar entries exist
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

				// Set alert title and message, and the labels of the positive/negative buttons
				String alertTitle, cancelString, confirmString;
				String alertMessage = "";

				// If a duplicate exists
				if (myList.size() > 0) {
					// The title carries the match count; for example, three matches append " (3)".
					// Each match adds a line of the form "id. name by description. (ISBN code)".
					alertTitle = getResources().getString(R.string.similar_items) + " (" + myList.size() + ")";
					cancelString = getResources().getString(R.string.cancel);
					confirmString = getResources().getString(R.string.update_anyway);
					for (Shelf item : myList) {
						alertMessage += "\n" + item.getId() + ". " + item.getName() + " by " + item.getDescription() + ". (ISBN " + item.getCode() + ")";
					}

					// If duplicates do not exist
				} else {
					alertTitle = getResources().getString(R.string.confirm_edit);
					cancelString = getResources().getString(R.string.no);
					confirmString = getResources().getString(R.string.yes);
					alertMessage = getResources().getString(R.string.are_you_sure_to_update_current_record);
				}

				// Set alert title and message
				adb.setTitle(alertTitle);
				adb.setMessage(alertMessage);

				// Set what happens by default when user clicks Cancel button
				adb.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				// Set what happens by default when user clicks Confirm button
				adb.setPositiveButton(confirmString, new DialogInterface.OnClickListener() {
					// All values are read from the views when the button is pressed, not when the
					// dialog opened.
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> dataSet = new HashMap<String, String>();

						String packageName = getActivity().getPackageName();
						// Each name is both a view id, resolved by getIdentifier, and the map key
						// the Book is built from. Values are stored as typed, untrimmed, and empty
						// fields become empty strings.
						String[] entries = new String[]{"libid", "bookname", "printname", "genre", "language",
								"writer", "translator", "publisher", "borrowedby", "dateborrowed",
								"duedate", "shelfno", "comment", "isbn", "yearpublished", "price",
								"datepurchased", "pages"};
						for ( String s : entries ) {
							int resId = getResources().getIdentifier(s, "id", packageName);
							EditText et = (EditText) getView().findViewById(resId);
							dataSet.put(s, et.getText().toString());
						}
						// The star rating is cast to int, which truncates; for example, 3.5 stars
						// are stored as "3".
						dataSet.put("rating", Integer.toString((int)((RatingBar) getView().findViewById(R.id.rating)).getRating()));

						CheckBox c = (CheckBox) getView().findViewById(R.id.loaned);
						// Inverted encoding: a checked box stores "0" and an unchecked one stores
						// "1".
						if (c.isChecked()) {
							dataSet.put("loaned", "0");
						} else {
							dataSet.put("loaned", "1");
						}
						c = (CheckBox) getView().findViewById(R.id.favorite);
						if (c.isChecked()) {
							dataSet.put("favorite", "1");
						} else {
							dataSet.put("favorite", "0");
						}
						c = (CheckBox) getView().findViewById(R.id.reading);
						if (c.isChecked()) {
							dataSet.put("reading", "1");
							// The progress key is added only for a book marked as reading.
							dataSet.put("progress", readingProgress + "");
						} else {
							dataSet.put("reading", "0");
						}

						String newBookName = dataSet.get("bookname");

						final BookDatabase bdbu = new BookDatabase(getActivity());
						bdbu.updateBook(new Book(dataSet), ActivityMain.currentId);
						bdbu.close();

						// Check if bookname is updated. If so, delete saved book cover file
						if ( !newBookName.equals(savedBookName) ) {
							// The cover file name is built from the current id and the previous
							// title; for example, id 12 and title "Dune" give "12_Dune". That file
							// is removed once the title changes. File.delete also returns false
							// when no such file exists, so the warning appears in that case as
							// well.
							CoverCache covercache = new CoverCache(getActivity());
							File coverfile =  covercache.getCoverFile(ActivityMain.currentId + "_" + savedBookName);
							if ( !coverfile.delete() ) {
								Snackbar.make(coordinatorLayout, getResources().getString(R.string.could_not_delete_the_old_cover), Snackbar.LENGTH_SHORT).show();
							}
						}

						// The record id is appended to the message before the switch to fragment
						// 2.
						Snackbar.make(coordinatorLayout, getResources().getString(R.string.current_record_updated) + ActivityMain.currentId, Snackbar.LENGTH_LONG).show();
						((ActivityMain) getActivity()).selectFragment(2, null);
					}
				});

				// Create and display an alert based on the parameters set above
				adb.show();
			}
		}
	}

	/**
	 * Runs the same title check and duplicate search as updateRecord. Nothing is written here;
	 * both confirm buttons lead to saveNewRecord.
	 */
	public void addRecord() {
		// Get values from bookName and isbn fields
		String bookName = ((EditText) getView().findViewById(R.id.bookname)).getText().toString().trim();
		String isbn = ((EditText) getView().findViewById(R.id.isbn)).getText().toString().trim();

		if (bookName.equals("")) {
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_must_give_a_name_to_this_book), Snackbar.LENGTH_LONG).show();
		} else {
			BookDatabase bdb = new BookDatabase(getActivity());
			// Retrieve any item with similar bookName or ISBN
			ArrayList<Shelf> myList = bdb.findDuplicateBooks(bookName, isbn, 0); // A new book has no id yet, so none is left out
			bdb.close();

			int duplicateCount = myList.size();

			// Create alert for situation depending on whether duplicate/similar entries exist
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			String alertMessage = "";
			if (duplicateCount > 0) {
				for (Shelf item : myList) {
					alertMessage += "\n" + item.getId() + ". " + item.getName() + " by " + item.getDescription() + ". (ISBN " + item.getCode() + ")";
				}
				adb.setTitle(getResources().getString(R.string.similar_items) + " (" + duplicateCount + ")");
				adb.setMessage(alertMessage);
				adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				adb.setPositiveButton(getResources().getString(R.string.add_anyway), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveNewRecord();
					}
				});
			} else {
				adb.setTitle(getResources().getString(R.string.confirm_addition));
				adb.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				adb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveNewRecord();
					}
				});
				adb.setMessage(getResources().getString(R.string.are_you_sure_to_add_this_to_the_library));
			}
			adb.show();
		}
	}

	/**
	 * Builds the same eighteen text entries as updateRecord from the views, adds the check box and
	 * rating values, and inserts a new book. Unlike updateRecord, it never stores a progress
	 * value. Afterwards it clears the form, refreshes the suggestions and book count, and offers a
	 * jump to the new record.
	 */
	public void saveNewRecord() {
		HashMap<String, String> dataSet = new HashMap<String, String>();

		String packageName = getActivity().getPackageName();
		String[] entries = new String[]{"libid", "bookname", "printname", "genre", "language",
				"writer", "translator", "publisher", "borrowedby", "dateborrowed",
				"duedate", "shelfno", "comment", "isbn", "yearpublished", "price",
				"datepurchased", "pages"};
		for ( String s : entries ) {
			int resId = getResources().getIdentifier(s, "id", packageName);
			EditText et = (EditText) getView().findViewById(resId);
			dataSet.put(s, et.getText().toString());
		}

		CheckBox c;
		// Favorite and reading are resolved by name like the text fields; a checked box stores
		// "1".
		entries = new String[]{"favorite", "reading"};
		for ( String s : entries ) {
			int resId = getResources().getIdentifier(s, "id", packageName);
			c = (CheckBox) getView().findViewById(resId);
			if (c.isChecked()) {
				dataSet.put(s, "1");
			} else {
				dataSet.put(s, "0");
			}
		}

		c = (CheckBox) getView().findViewById(R.id.loaned);
		if (c.isChecked()) {
			dataSet.put("loaned", "0");
		} else {
			dataSet.put("loaned", "1");
		}
		dataSet.put("rating", Integer.toString((int)((RatingBar) getView().findViewById(R.id.rating)).getRating()));

		BookDatabase bdb = new BookDatabase(getActivity());
		// insertBook returns the new row id as a long, which the snackbar shows and the jump
		// action uses.
		final long newId = bdb.insertBook(new Book(dataSet));
		bdb.close();

		// Empties every text field so the next book starts blank. The rating, the check boxes and
		// the visibility of the borrow rows are left as they were.
		clearBookFields();
		clearBorrowFields();

		//Set the suggestions
		populateSuggestions(getView());

		// Refresh total number of books
		((ActivityMain)getActivity()).refreshBookCount();

		// Display Snackbar with option to "Jump to new record" (if appropriate)
		final Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.new_record_added_with_id_x) + newId, Snackbar.LENGTH_LONG);
		// Read now, while the fragment is attached, because the jump action can run after the
		// fragment has left the activity.
		final String functionUnavailable = getResources().getString(R.string.function_does_not_work_in_another_section);
		// With no current record, the new one simply becomes current and no jump action is
		// offered. Otherwise the action makes it current and switches to fragment 2.
		if (ActivityMain.currentId < 1) {
			ActivityMain.currentId = Integer.parseInt(String.valueOf(newId));
		} else {
			snackbar.setAction(getResources().getString(R.string.jump), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						ActivityMain.currentId = Integer.parseInt(String.valueOf(newId));
						snackbar.dismiss();
						((ActivityMain)getActivity()).selectFragment(2, null);
					} catch (Exception e) {
						// Any failure in the jump, such as the fragment no longer being attached,
						// shows a toast through the application context instead of the activity.
						Toast.makeText(MyApplication.getAppContext(), functionUnavailable, Toast.LENGTH_LONG).show();
					}

				}
			});
		}
		snackbar.show();
	}

	/**
	 * Opens a DatePickerFragment for whichever date field was clicked and writes the picked date
	 * back into that field.
	 */
	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		public void onClick(final View clickedView) {
			final EditText e = (EditText) getView().findViewById(clickedView.getId());
			// Show a date picker prefilled with the date of the clicked field
			DatePickerFragment newFragment = new DatePickerFragment();
			Bundle b = new Bundle();
			// The field's current text is passed as "dateAsText" so the picker can start from it.
			b.putString("dateAsText", e.getText().toString());
			newFragment.setArguments(b);
			newFragment.setCallBack(new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					Calendar c = Calendar.getInstance();
					// DatePicker months and Calendar.set both count from zero, so no adjustment is
					// needed. The output pattern is yyyy-MM-dd, and Locale.US keeps the digits
					// ASCII whatever the device locale is.
					c.set(year, month, day);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					String formattedDate = df.format(c.getTime());
					e.setText(formattedDate);
				}
			});
			newFragment.show(getFragmentManager(), "datePicker");
		}
	};

	public void scanBarcode() {
		new BarcodeScanner(getActivity(), 4).startScan();
	}

	@Override
	public void onPhotoCaptured(String photoCode) {

		// Fill the ISBN field with the barcode result
		clearBookFields();
		// The scanned code replaces the ISBN after the descriptive fields are cleared, and the
		// online search uses the ISBN alone.
		EditText et = (EditText) getView().findViewById(R.id.isbn);
		et.setText(photoCode);
		et.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));

		// Search online with the barcode result
		searchTitle = "";
		searchAuthor = "";
		searchIsbn = photoCode;
		BookSearch search = new BookSearch(getActivity(), searchTitle, searchAuthor, searchIsbn, "0");
		search.setMaxResults(onlineBookLimit);
		if ( search.isReady() ) requestOnlineBook(search);
		else Snackbar.make(coordinatorLayout, search.getErrorMessage(), Snackbar.LENGTH_LONG).show();
	}

	public void startVoiceSearch() {
		// Needs an active or connecting network and at least one activity that handles
		// ACTION_RECOGNIZE_SPEECH. The result returns to onActivityResult with request code 2001.
		final ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(i, 0);
			if (activities.size() == 0) {
				Snackbar.make(coordinatorLayout, getResources().getString(R.string.google_voice_disabled), Snackbar.LENGTH_LONG).show();
			} else {
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				startActivityForResult(i, 2001);
			}
		} else {
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_need_to_enable_internet_connection), Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Searches with the title, writer and ISBN as typed, trimmed. BookSearch decides whether these
	 * terms are enough.
	 */
	public void searchOnline() {
		searchTitle = ((EditText) getView().findViewById(R.id.bookname)).getText().toString();
		searchTitle = searchTitle.trim();
		searchAuthor = ((AutoCompleteTextView) getView().findViewById(R.id.writer)).getText().toString();
		searchAuthor = searchAuthor.trim();
		searchIsbn = ((EditText) getView().findViewById(R.id.isbn)).getText().toString();
		searchIsbn = searchIsbn.trim();
		BookSearch search = new BookSearch(getActivity(), searchTitle, searchAuthor, searchIsbn, "0");
		search.setMaxResults(onlineBookLimit);
		if ( search.isReady() ) requestOnlineBook(search);
		else Snackbar.make(coordinatorLayout, search.getErrorMessage(), Snackbar.LENGTH_LONG).show();
	}

	/** Start of Volley operations */
	public void requestOnlineBook(final BookSearch search) {
		// First of two chained requests; it shows the wait dialog. On every outcome (parsed
		// results, a parse exception or a network error), it sets the same BookSearch to type "1"
		// and sends the second request. The second URL is therefore built after that change.
		progressDialog.show();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.GET, search.buildUrl(), null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A parse failure adds nothing but does not break the chain, because
							// the finally block still starts the second request.
							similarBooks.addAll(search.parseResults(response));
						} catch (Exception e) {
						} finally {
							// Run a second search with search type "1"
							search.setSearchType("1");
							requestSimilarBooks(search);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Run a second search with search type "1"
						search.setSearchType("1");
						requestSimilarBooks(search);
					}
				});
		// The shared tag lets the dialog's cancel and onDestroy stop both requests at once.
		jsObjRequest.setTag("VOLLEY_ADD_ENTRY");
		requestQueue.add(jsObjRequest);
	}

	/**
	 * Second request of the chain. Every outcome ends in showSimilarBooks, which also closes the
	 * wait dialog.
	 */
	public void requestSimilarBooks(final BookSearch search) {
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.GET, search.buildUrl(), null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							similarBooks.addAll(search.parseResults(response));
						} catch (Exception e) {
						} finally {
							showSimilarBooks();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showSimilarBooks();
					}
				});
		jsObjRequest.setTag("VOLLEY_ADD_ENTRY");
		requestQueue.add(jsObjRequest);
	}

	/**
	 * Decides by the combined count from both requests: none shows a message, exactly one fills
	 * the form directly, and more open a pick list. The wait dialog is dismissed in all three
	 * cases.
	 */
	protected void showSimilarBooks() {
		if (similarBooks.size() == 0) {
			Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_similar_book_was_found), Snackbar.LENGTH_LONG).show();
		} else if (similarBooks.size() == 1) {
			fillFromOnlineBook(similarBooks.get(0));
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View view = inflater.inflate(R.layout.alert_dialog_list_online_books, null);
			adb.setView(view);
			adb.setTitle(getResources().getString(R.string.search_result));
			adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// Extended search passes the stored terms to fragment 8, with "start" set to true.
			adb.setPositiveButton(getResources().getString(R.string.extended_search), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Bundle b = new Bundle();
					b.putString("searchTitle", searchTitle);
					b.putString("searchAuthor", searchAuthor);
					b.putString("searchIsbn", searchIsbn);
					b.putBoolean("start", true);
					((ActivityMain)getActivity()).selectFragment(8, b);
				}
			});
			// The dialog is created before the list listener is set, so the listener can close it
			// after filling the form.
			final AlertDialog ad = adb.create();
			ListView lv = (ListView) view.findViewById(R.id.onlineList);
			lv.setAdapter(new OnlineBookAdapter(getActivity(), similarBooks));
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
					// List positions match similarBooks indexes directly, because the adapter is
					// built from that same list.
					fillFromOnlineBook(similarBooks.get(index));
					ad.cancel();
				}
			});
			ad.show();
		}
		progressDialog.dismiss();
	}

	/** End of Volley operations */

	protected void fillFromOnlineBook(BookInfo bookInfo) {

		// A null set means the preference was never stored, and then every field is allowed. Empty
		// strings and non-positive numbers are skipped, so text already in the form stays. Each
		// field that is filled is highlighted.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Set<String> allowedFields = settings.getStringSet("prefOnlineBookInfoFields", null);
		EditText et;
		AutoCompleteTextView act;

		// Populate field with title

		if ((allowedFields == null || allowedFields.contains("bookname")) && !bookInfo.getTitle().equals("")) {
			et = (EditText) getView().findViewById(R.id.bookname);
			et.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
			et.setText(bookInfo.getTitle());
		}

		// Populate field with author(s)
		if ((allowedFields == null || allowedFields.contains("writer")) && !bookInfo.getAuthors().equals("")) {
			act = (AutoCompleteTextView) getView().findViewById(R.id.writer);
			act.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
			act.setText(bookInfo.getAuthors());
		}

		// Populate field with categories (genre)
		if ((allowedFields == null || allowedFields.contains("genre")) && !bookInfo.getCategories().equals("")) {
			act = (AutoCompleteTextView) getView().findViewById(R.id.genre);
			act.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
			act.setText(bookInfo.getCategories());
		}

		// Populate field with language
		if ((allowedFields == null || allowedFields.contains("language")) && !bookInfo.getLanguage().equals("")) {
			act = (AutoCompleteTextView) getView().findViewById(R.id.language);
			act.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
			act.setText(bookInfo.getLanguage());
		}

		// Populate field with isbn
		if ((allowedFields == null || allowedFields.contains("isbn")) && !bookInfo.getIsbn().equals("")) {
			et = (EditText) getView().findViewById(R.id.isbn);
			et.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
			et.setText(bookInfo.getIsbn());
		}

		// Populate field with publisher
		if ((allowedFields == null || allowedFields.contains("publisher")) && !bookInfo.getPublisher().equals("")) {
			act = (AutoCompleteTextView) getView().findViewById(R.id.publisher);
			act.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
			act.setText(bookInfo.getPublisher());
		}

		// Populate field with pages
		if ((allowedFields == null || allowedFields.contains("pages")) && bookInfo.getPageCount() > 0) {
			et = (EditText) getView().findViewById(R.id.pages);
			// Locale.US keeps the digits ASCII, so the number is saved in the same form the user
			// would type it.
			et.setText(String.format(Locale.US, "%d", bookInfo.getPageCount()));
			et.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
		}

		// Populate field with yearPublished
		if ((allowedFields == null || allowedFields.contains("yearpublished")) && bookInfo.getPublishYear() > 0) {
			et = (EditText) getView().findViewById(R.id.yearpublished);
			et.setText(String.format(Locale.US, "%d", bookInfo.getPublishYear()));
			et.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
		}

	}

	/**
	 * Clears and recolors the ten descriptive fields that online results can fill. The
	 * AutoCompleteTextView fields are EditText subclasses, so the cast holds for all of them.
	 */
	private void clearBookFields() {
		String[] entries = new String[]{"bookname", "writer", "translator", "publisher", "isbn", "printname", "language", "genre", "yearpublished", "pages"};
		String packageName = getActivity().getPackageName();
		for ( String s : entries ) {
			int resId = getResources().getIdentifier(s, "id", packageName);
			EditText et = (EditText) getView().findViewById(resId);
			et.setText("");
			et.setTextColor(ContextCompat.getColor(getActivity(), R.color.PrimaryTextColor));	
		}
	}

	/**
	 * Clears and recolors the remaining text fields that clearBookFields leaves alone.
	 * saveNewRecord calls both so the whole form starts empty.
	 */
	private void clearBorrowFields() {
		String[] entries = new String[]{"datepurchased", "price", "libid", "shelfno", "comment", "borrowedby", "duedate", "dateborrowed"};
		String packageName = getActivity().getPackageName();
		for ( String s : entries ) {
			int resId = getResources().getIdentifier(s, "id", packageName);
			EditText et = (EditText) getView().findViewById(resId);
			et.setText("");
			et.setTextColor(ContextCompat.getColor(getActivity(), R.color.PrimaryTextColor));	
		}
	}

}
