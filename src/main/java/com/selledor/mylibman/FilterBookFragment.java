/*
 * Lets the user narrow the book list with eight value spinners and a sort order, then shows the
 * matching books and offers batch delete and batch update on the selected rows. onActivityCreated
 * wires the spinners and starts SpinnerOptionsTask. That task reads the distinct column values off
 * the UI thread, fills the spinners, restores saved positions and calls refreshResults, which
 * creates the adapter over the shared results list. Later actions such as the apply button, sort
 * menu items, deletes and returning batch updates call reloadResults. It refills that same list in
 * place through applyFilters, so it relies on refreshResults having created the adapter first.
 * sortOrder, showResult, filterVisible and spinnerSelections survive recreation through
 * onSaveInstanceState and onCreateView.
 */
package com.selledor.mylibman;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for book finding using filter conditions or sorting options
 * Utilized BookListAdapter for custom list adapter
 */
public class FilterBookFragment extends Fragment implements AdapterView.OnItemSelectedListener, BookListAdapter.OnSelectionChangedListener {

    /**
     * SQL ORDER BY text handed straight to searchBooks, so it must name a real column; the sort
     * menu cases replace it.
     */
    private String sortOrder = "bookid ASC";
    private Boolean showResult = false;
    private Boolean filterVisible = false;
    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreateView; changing
     * one side alone loses that piece of state.
     */
    private String stateKeyShowResult = "showResult";
    private String stateKeySortOrder = "sortKey";
    private String stateKeyFilterVisible = "filterVisible";
    private String stateKeySelection = "selectionBundle";
    /**
     * The single list the adapter reads; reloadResults clears and refills this same instance so
     * the adapter sees the change without being rebuilt.
     */
    private ArrayList<Shelf> results;
    private BookListAdapter adapter;
    /**
     * Maps a spinner's tag to its selected position. onItemSelected writes under the tag and
     * applySpinnerOptions reads under the id name (e.g. "writer_spinner"), so a position is
     * restored only when those two strings are equal.
     */
    private Bundle spinnerSelections;
    private ProgressDialog progressDialog;
    private NestedScrollView filterContainer;
    private CoordinatorLayout coordinatorLayout;
    private TextView selectionCountView;

    /**
     * Activity lifecycle method called on fragment creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so onItemSelected has somewhere to write even when there is no saved state;
        // onCreateView replaces it when state exists.
        spinnerSelections = new Bundle();
    }

    /**
     * Activity lifecycle method called on creating fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filterbook, container, false);
        // Field labels use user-customised names from the default preferences and fall back to the
        // string resources when no custom name is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ((TextView) rootView.findViewById(R.id.lab_writer)).setText(
                preferences.getString("custom_writer", getResources().getString(R.string.writer)));
        ((TextView) rootView.findViewById(R.id.lab_translator)).setText(
                preferences.getString("custom_translator", getResources().getString(R.string.translator)));
        ((TextView) rootView.findViewById(R.id.lab_publisher)).setText(
                preferences.getString("custom_publisher", getResources().getString(R.string.publisher)));
        ((TextView) rootView.findViewById(R.id.lab_borrowedBy)).setText(
                preferences.getString("custom_borrowedBy", getResources().getString(R.string.borrowedby)));
        ((TextView) rootView.findViewById(R.id.lab_language)).setText(
                preferences.getString("custom_language", getResources().getString(R.string.language)));
        ((TextView) rootView.findViewById(R.id.lab_genre)).setText(
                preferences.getString("custom_genre", getResources().getString(R.string.genre)));
        ((TextView) rootView.findViewById(R.id.lab_yearPublished)).setText(
                preferences.getString("custom_yearPublished", getResources().getString(R.string.yearpublished)));
        ((TextView) rootView.findViewById(R.id.lab_shelfNo)).setText(
                preferences.getString("custom_shelfNo", getResources().getString(R.string.shelfno)));

        // Kept as a field because both the hide button and the show/hide menu item change its
        // visibility.
        filterContainer = (NestedScrollView) rootView.findViewById(R.id.filterContainer);

        // click listener on the apply filter button
        Button applyFilter = (Button) rootView.findViewById(R.id.applyFilter);
        applyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-runs the query with the spinners' current positions and the current
                // sortOrder.
                reloadResults();
            }
        });

        // hide the filter inputs
        Button hideFilters = (Button) rootView.findViewById(R.id.menuHideFilters);
        hideFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterContainer.setVisibility(View.GONE);
                filterVisible = false;
            }
        });

        // if previous state found restore it
        if (savedInstanceState != null) {
            // Restores the saved flags, sort order and spinner positions; without saved state the
            // field defaults and the layout's own visibility apply.
            showResult = savedInstanceState.getBoolean(stateKeyShowResult, false);
            sortOrder = savedInstanceState.getString(stateKeySortOrder);
            filterVisible = savedInstanceState.getBoolean(stateKeyFilterVisible);
            // Replaces the empty bundle made in onCreate; applySpinnerOptions later reads these
            // positions once the spinners have their options.
            spinnerSelections = savedInstanceState.getBundle(stateKeySelection);
            filterContainer.setVisibility(filterVisible ? View.VISIBLE : View.GONE);
        }

        // A fresh, empty list for each new view; it stays empty until applyFilters fills it.
        results = new ArrayList<>();

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Activity lifecycle method called after the host activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set title using the resource string
        ((ActivityMain) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fragment_filter_book_title));
        // Static field on ActivityMain that records this screen's drawer entry.
        ActivityMain.drawerPosition = 3;

        // The activity's layout, used as the anchor for every Snackbar in this fragment.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        // progress dialog for showing waiting message
        progressDialog = new ProgressDialog(getActivity());
        // Non-cancelable, indeterminate dialog shown while spinner options load and while queries
        // run.
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        selectionCountView = (TextView) getView().findViewById(R.id.selectionCount);

        // indexing all the spinners
        String[] spinners = {"writer_spinner", "translator_spinner", "publisher_spinner",
                "borrowedby_spinner", "language_spinner", "genre_spinner", "yearpublished_spinner", "shelfno_spinner"};
        String pack = getActivity().getPackageName();
        int spinnerId;

        // attach listener to every spinners we just found
        for (String spinnerName : spinners) {
            // Resolves each id by name at runtime, so these strings must match the layout ids; an
            // unknown name gives 0 and no spinner is found.
            spinnerId = getResources().getIdentifier(spinnerName, "id", pack);
            Spinner spinner = (Spinner) getView().findViewById(spinnerId);
            // This fragment's onItemSelected records each choice into spinnerSelections.
            spinner.setOnItemSelectedListener(this);
        }

        // load the spinners data async
        new SpinnerOptionsTask().execute();
    }

    /**
     * Activity lifecycle method called before the fragment becomes visible
     */
    @Override
    public void onStart() {
        super.onStart();

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // The activity's floating button is hidden while this screen is shown.
        fab.hide();

        // refresh the search result if there is any previous result set obtained
        if (showResult) {
            // When a result set is flagged, the query is run again and a new adapter is built on
            // start.
            refreshResults();
        }
    }

    /**
     * A rotation during the spinner load destroys the fragment before its task ends; the dialog
     * goes with it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog on destroy, so a fragment torn down while loading does not leave it
        // open.
        progressDialog.dismiss();
    }

    /**
     * Activity lifecycle for saving the fragment state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(stateKeyShowResult, showResult);
        savedInstanceState.putString(stateKeySortOrder, sortOrder);
        savedInstanceState.putBoolean(stateKeyFilterVisible, filterVisible);
        savedInstanceState.putBundle(stateKeySelection, spinnerSelections);
    }

    /**
     * Activity lifecycle method for populating the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filterbook, menu);
    }

    /**
     * Activity lifecycle method for listening to menu click events
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Each sort case replaces sortOrder and calls reloadResults, so the current spinner
        // filters stay in force under the new ordering.
        switch (item.getItemId()) {

            case R.id.batchDelete:
                confirmBatchDelete();
                break;
            case R.id.batchUpdate:
                // The selection is read from a static on BookListAdapter, not from this fragment's
                // adapter instance.
                ArrayList<Integer> selection = BookListAdapter.getSelectedIds();
                if (!selection.isEmpty()) {
                    Intent intent = new Intent(getActivity(), ActivityBatchUpdate.class);
                    intent.putExtra("batchSelection", selection);
                    // Request code 80001 is the one onActivityResult checks; both places must keep
                    // the same number.
                    startActivityForResult(intent, 80001);

                } else {
                    Snackbar.make(coordinatorLayout,
                            getResources().getString(R.string.none_selected),
                            Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.menuShowFilters:
                // isShown is also false when an ancestor is hidden, in which case this branch
                // makes the container visible.
                if (!filterContainer.isShown()) {
                    filterContainer.setVisibility(View.VISIBLE);
                    filterContainer.setAlpha(0f);
                    // Fades the container in from alpha 0 to 1 over the platform's medium
                    // animation time.
                    filterContainer.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    filterVisible = true;
                } else {
                    filterContainer.setVisibility(View.GONE);
                    filterVisible = false;
                }

                break;
            case R.id.sortById:
                sortOrder = "bookid ASC";
                reloadResults();
                break;
            case R.id.sortByBookId:
                sortOrder = "libid ASC";
                reloadResults();
                break;
            case R.id.sortByName:
                sortOrder = "bookname ASC";
                reloadResults();
                break;
            case R.id.sortByWriter:
                sortOrder = "writer ASC";
                reloadResults();
                break;
            case R.id.sortByRating:
                sortOrder = "rating ASC";
                reloadResults();
                break;
            case R.id.sortByIsbn:
                sortOrder = "isbn ASC";
                reloadResults();
                break;
            case R.id.sortByYearPublished:
                sortOrder = "yearpublished ASC";
                reloadResults();
                break;
            case R.id.sortByPages:
                sortOrder = "pages ASC";
                reloadResults();
                break;
            case R.id.sortByPrice:
                sortOrder = "price ASC";
                reloadResults();
                break;
            case R.id.sortByShelf:
                sortOrder = "shelfno ASC";
                reloadResults();
                break;
            case R.id.sortByDatePurchased:
                sortOrder = "datepurchased ASC";
                reloadResults();
                break;
            // Items not handled here go to the default handling, and its return value is passed
            // on.
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * handle spinner item selection click event
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores only the position; position 0 is the "*" entry that applyFilters treats as no
        // condition.
        spinnerSelections.putInt(parent.getTag().toString(), position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Activity lifecycle method for capturing the activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 80001) {
            if (resultCode == Activity.RESULT_OK) {
                // The updated count comes from the "updateCount" extra and defaults to 0; the list
                // is reloaded before the count message is shown.
                int updatedCount = data.getIntExtra("updateCount", 0);
                reloadResults();
                Snackbar.make(coordinatorLayout,
                        String.format(getResources().getString(R.string.x_records_updated), updatedCount),
                        Snackbar.LENGTH_LONG).show();

            } else {
                // Any result other than RESULT_OK, including a back press, shows the update-failed
                // message.
                Snackbar.make(coordinatorLayout,
                        getResources().getString(R.string.update_failed),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Apply database filter and sorting and refresh the list result
     */
    private void refreshResults() {
        // The query runs synchronously on the UI thread, so the dialog is shown and dismissed
        // within this one call. A new adapter is bound on each call; reloadResults later reuses
        // it.
        progressDialog.show();
        applyFilters();
        ListView listView = (ListView) getView().findViewById(R.id.librarySearchList);
        adapter = new BookListAdapter(getActivity(), results, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes results directly, because the adapter shows that list in
                // the same order. The chosen id goes into ActivityMain.currentId before fragment 2
                // is selected.
                ActivityMain.currentId = results.get(position).getId();
                ((ActivityMain) getActivity()).selectFragment(2, null);
            }
        });
        progressDialog.dismiss();
    }

    /**
     * Apply database filter and sorting and reload the previous list result set
     */
    private void reloadResults() {
        progressDialog.show();

        // Clearing first matters because applyFilters only appends; without it old rows would
        // remain alongside the new ones.
        results.clear();
        applyFilters();
        // Uses the adapter made by refreshResults, so this method needs that method to have run at
        // least once.
        adapter.notifyDataSetChanged();

        progressDialog.dismiss();
    }

    /**
     * Collect all filter attributes using filter fields the user provided
     * Append these attributes to the selection
     * Load result from database
     */
    private void applyFilters() {
        // indexing all the spinners
        String[] spinners = {"writer", "translator", "publisher", "borrowedby",
                "language", "genre", "yearpublished", "shelfno"};
        String pack = getActivity().getPackageName();
        int spinnerId;

        // Each spinner not on "*" adds "column = ? AND " and its value as an argument. "bookid >
        // 0" then closes the clause so it is valid with no conditions. Example: writer and genre
        // set gives "writer = ? AND genre = ? AND bookid > 0" with arguments [writer value, genre
        // value].
        String selection = "";
        Spinner spinner;

        ArrayList<String> selectionArgs = new ArrayList<>();

        for (String prefix : spinners) {
            spinnerId = getResources().getIdentifier(prefix + "_spinner", "id", pack);
            spinner = (Spinner) getView().findViewById(spinnerId);
            // Position 0 is the "*" wildcard inserted by loadSpinnerOptions, so it adds no
            // condition.
            if (spinner.getSelectedItemPosition() != 0) {
                selection += prefix + " = ? AND ";
                // Values go in as bound arguments rather than into the SQL text, and they follow
                // the order of their placeholders.
                selectionArgs.add(spinner.getSelectedItem().toString());
            }
        }

        selection += "bookid > 0";
        BookDatabase db = new BookDatabase(getActivity());

        // With no conditions, null is passed as the argument array because the clause has no
        // placeholders.
        if (selectionArgs.size() > 0) {
            String[] argList = new String[selectionArgs.size()];
            selectionArgs.toArray(argList);
            results.addAll(db.searchBooks(sortOrder, selection, argList));
        } else {
            results.addAll(db.searchBooks(sortOrder, selection, null));
        }

        db.close();
    }

    /**
     * Ask the user for confirmation and attempt to delete the selected books
     * in database. Handle books selection and refresh the list
     */
    private void confirmBatchDelete() {
        // Made final so the positive-button listener can use the same list after the dialog is
        // shown.
        final ArrayList<Integer> selectedIds = BookListAdapter.getSelectedIds();

        if (!selectedIds.isEmpty()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getResources().getString(R.string.confirm_deletion));
            dialogBuilder.setMessage(String.format(
                    getResources().getString(R.string.are_you_sure_to_delete_x_books),
                    selectedIds.size()));
            dialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            dialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    BookDatabase db = new BookDatabase(getActivity());
                    // deleteBooks returns the number of rows removed, which the Snackbar reports.
                    int affectedRows = db.deleteBooks(selectedIds);

                    // If the book currently open in the activity was deleted, currentId moves to
                    // the book closest to the last id in the selection.
                    if (selectedIds.contains(ActivityMain.currentId)) {
                        ActivityMain.currentId = db.getClosestBookId(selectedIds.get(selectedIds.size() - 1));
                    }
                    db.close();
                    // Reloads the list with the current filters and asks the activity to refresh
                    // its book count.
                    reloadResults();
                    ((ActivityMain) getActivity()).refreshBookCount();

                    Snackbar.make(coordinatorLayout,
                            String.format(getResources().getString(R.string.x_records_deleted), affectedRows),
                            Snackbar.LENGTH_LONG).show();
                }
            });
            dialogBuilder.show();

        } else {
            Snackbar.make(coordinatorLayout,
                    getResources().getString(R.string.none_selected),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Update the selection count text view when the selection count changes
     */
    @Override
    public void onSelectionChanged(int count) {
        // A count of 0 hides the text view; any other count shows the formatted message.
        if (count == 0) {
            selectionCountView.setVisibility(View.GONE);
        } else {
            selectionCountView.setText(
                    String.format(getResources().getString(R.string.x_books_are_selected), count));
            selectionCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * AsyncTask to fill up the spinner options in background
     */
    private class SpinnerOptionsTask
            extends AsyncTask<Void, Void, HashMap<String, ArrayList<String>>> {

        /**
         * Main async method on backgrounds
         * Calls loadSpinnerOptions method
         */
        @Override
        protected HashMap<String, ArrayList<String>> doInBackground(Void... params) {
            // Runs off the UI thread and only reads the database; all view changes wait for
            // onPostExecute.
            return loadSpinnerOptions(params);
        }

        /**
         * Handle action after the background process completed
         */
        @Override
        protected void onPostExecute(HashMap<String, ArrayList<String>> options) {
            // Runs on the UI thread, so spinners and the list can be updated here. A fragment that
            // was destroyed meanwhile, as on a rotation, has no views to fill.
            if (isAdded()) {
                // isAdded guards against a fragment that is no longer attached, whose views and
                // resources cannot be used.
                applySpinnerOptions(options);
            }
        }

        /**
         * Handle action before the background process starts
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the dialog is dismissed in
            // applySpinnerOptions.
            progressDialog.show();
        }

        /**
         * Load all distinct spinner option values from database
         */
        protected HashMap<String, ArrayList<String>> loadSpinnerOptions(Void... params) {
            // Keys are spinner id names and values are the option lists, so applySpinnerOptions
            // can find each spinner without a separate mapping.
            final HashMap<String, ArrayList<String>> options = new HashMap<>();

            // indexing all the spinners
            String[] fields = {"writer", "translator", "publisher", "borrowedby",
                    "language", "genre", "yearpublished", "shelfno"};
            BookDatabase db = new BookDatabase(getActivity());
            ArrayList<String> items;

            for (String field : fields) {
                items = db.getDistinctValues(field);
                // Puts "*" at position 0 of every list, which is the position applyFilters skips
                // as no filter.
                items.add(0, "*");
                // The key adds "_spinner" so it matches the layout id names resolved in
                // applySpinnerOptions.
                options.put(field + "_spinner", items);
            }

            db.close();

            return options;
        }

        /**
         * Apply each spinner options to the spinners and launch initial list view
         */
        protected void applySpinnerOptions(HashMap<String, ArrayList<String>> options) {
            String pack = getActivity().getPackageName();
            int spinnerId;

            // HashMap iteration order is unspecified; this does not matter because each entry
            // holds its own spinner name.
            for (Map.Entry<String, ArrayList<String>> field : options.entrySet()) {
                String spinnerName = field.getKey();
                spinnerId = getResources().getIdentifier(spinnerName, "id", pack);
                Spinner spinner = (Spinner) getView().findViewById(spinnerId);
                // Setting a new adapter resets the spinner, so the saved position is applied after
                // the adapter is set.
                spinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_row, field.getValue()));

                // Restores the position saved before recreation. A spinner that was never reported
                // keeps position 0.
                if (spinnerSelections.containsKey(spinnerName)) {
                    spinner.setSelection(spinnerSelections.getInt(spinnerName));
                }
            }

            // The first query runs only after the spinners have their options and restored
            // positions, so it respects those filters. This call also creates the adapter that
            // reloadResults needs.
            refreshResults();
            progressDialog.dismiss();
        }

    }
}
