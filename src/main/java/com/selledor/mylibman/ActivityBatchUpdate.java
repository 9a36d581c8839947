package com.selledor.mylibman;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An activity allowing the user to assign a value to a book's field in batch, for several selected books at one time.
 */
public class ActivityBatchUpdate extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /**
     * This holds the ids of the books chosen in the calling activity and is set once in onCreate.
     */
    private ArrayList<Integer> selectedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_batch_update);
        Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show a progress dialog while the form is being set up
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // This must be set before bindFormFields, which shows the number of selected books.
        selectedIds = getIntent().getIntegerArrayListExtra("batchSelection"); // Get list of selected books passed from previous activity
        // The progress dialog stays up through both steps and is dismissed at the end of
        // bindFormFields.
        loadSuggestions();
        bindFormFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_batch_update, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id) {

            case R.id.updateAll: // The "Update All" toolbar action

                applyBatchUpdate();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    private void loadSuggestions() {

        // Load from the database the values that will be shown as suggestions to the user
        BookDatabase databaseHandler = new BookDatabase(this);

        // Autocomplete fields (view id name) and the database columns they take suggestions from
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("writer", "writer");
        hashMap.put("translator", "translator");
        hashMap.put("publisher", "publisher");
        hashMap.put("language", "language");
        hashMap.put("genre", "genre");
        hashMap.put("shelfNo", "shelfno");

        // Set the autocomplete
        String packName = this.getPackageName();
        for (Map.Entry entry : hashMap.entrySet()) {

            String key = (String)entry.getKey(); // field key
            String value = (String)entry.getValue(); // database column
            // The key doubles as the view id name, which differs from the column only for shelfNo.
            AutoCompleteTextView autocompleteTextview = (AutoCompleteTextView)findViewById(this.getResources().getIdentifier(key, "id", packName));
            // Each field suggests values already present in its own column.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, databaseHandler.getDistinctColumn(value));
            autocompleteTextview.setAdapter(adapter);
        }

        // Close the database connection
        databaseHandler.close();
    }

    // Set up the field check boxes, their labels and the date pickers
    private void bindFormFields() {

        TextView batchUpdateTotal = (TextView)findViewById(R.id.batchUpdateTotal);
        // The count fills the placeholder in the string, e.g. 5 for five selected books.
        batchUpdateTotal.setText(String.format(getResources().getString(R.string.x_books_are_selected), selectedIds.size()));

        // TableRows
        final TableRow borrowDateRow = (TableRow)findViewById(R.id.borrowDateRow);
        final TableRow dueDateRow = (TableRow)findViewById(R.id.dueDateRow);

        // AutoCompleteTextViews
        final AutoCompleteTextView dateBorrowed = (AutoCompleteTextView)findViewById(R.id.dateBorrowed);
        final AutoCompleteTextView dueDate = (AutoCompleteTextView)findViewById(R.id.dueDate);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); // May hold custom field labels
        String prefix = "custom_";

        Map<String, FieldBinding> hashMap = new HashMap<>();
        hashMap.put("writer", new FieldBinding((AutoCompleteTextView)findViewById(R.id.writer), (CheckBox)findViewById(R.id.writer_check)));
        hashMap.put("translator", new FieldBinding((AutoCompleteTextView)findViewById(R.id.translator), (CheckBox)findViewById(R.id.translator_check)));
        hashMap.put("publisher", new FieldBinding((AutoCompleteTextView)findViewById(R.id.publisher), (CheckBox)findViewById(R.id.publisher_check)));
        hashMap.put("language", new FieldBinding((AutoCompleteTextView)findViewById(R.id.language), (CheckBox)findViewById(R.id.language_check)));
        hashMap.put("genre", new FieldBinding((AutoCompleteTextView)findViewById(R.id.genre), (CheckBox)findViewById(R.id.genre_check)));
        hashMap.put("yearPublished", new FieldBinding((AutoCompleteTextView)findViewById(R.id.yearPublished), (CheckBox)findViewById(R.id.yearPublished_check)));
        hashMap.put("pages", new FieldBinding((AutoCompleteTextView)findViewById(R.id.pages), (CheckBox)findViewById(R.id.pages_check)));
        hashMap.put("datePurchased", new FieldBinding((AutoCompleteTextView)findViewById(R.id.datePurchased), (CheckBox)findViewById(R.id.datePurchased_check)));
        hashMap.put("price", new FieldBinding((AutoCompleteTextView)findViewById(R.id.price), (CheckBox)findViewById(R.id.price_check)));
        hashMap.put("shelfNo", new FieldBinding((AutoCompleteTextView)findViewById(R.id.shelfNo), (CheckBox)findViewById(R.id.shelfNo_check)));
        hashMap.put("borrowedBy", new FieldBinding((AutoCompleteTextView)findViewById(R.id.borrowedBy), (CheckBox)findViewById(R.id.borrowedBy_check)));

        // Set date pickers on the AutoCompleteTextView fields that will store dates
        dateBorrowed.setOnClickListener(dateClickListener);
        dueDate.setOnClickListener(dateClickListener);
        FieldBinding fieldBinding = hashMap.get("datePurchased");
        // datePurchased, dateBorrowed and dueDate take their text from the date picker when
        // clicked.
        fieldBinding.getInput().setOnClickListener(dateClickListener);

        // Iterate over the hashmap, and set the onclick listeners of each corresponding field
        final String packName = this.getPackageName(); // For identifier
        for (final Map.Entry entry : hashMap.entrySet()) {

            // Lowercasing gives the string resource name: "yearPublished" becomes
            // "yearpublished". The preference keeps the map's key as it is.
            final String key = ((String)entry.getKey()).toLowerCase();
            // Every key in the map needs a string resource with its lowercase name, or the label
            // lookup below fails.
            final int stringId = getResources().getIdentifier(key, "string", packName);
            FieldBinding f = (FieldBinding)entry.getValue();
            final CheckBox checkBox = f.getCheckBox();
            // A stored preference "custom_<key>" overrides the default label, e.g.
            // "custom_shelfNo" relabels the shelf check box; without one, the string resource is
            // used.
            checkBox.setText(preferences.getString(prefix + entry.getKey(), getResources().getString(stringId)));

            // Show a field when a check box is checked
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox cb = (CheckBox)v;
                    // The entry is captured in the listener, so each check box controls only its
                    // own field.
                    FieldBinding fb = (FieldBinding) entry.getValue();
                    AutoCompleteTextView autoCompleteTextView = fb.getInput();

                    if (cb.isChecked()) {
                        autoCompleteTextView.setVisibility(AutoCompleteTextView.VISIBLE); // Show text box
                        // borrowedBy is the only field that also reveals the borrow date and due
                        // date rows.
                        if (((String)entry.getKey()).equals("borrowedBy")) { // Special case
                            borrowDateRow.setVisibility(TableRow.VISIBLE);
                            dueDateRow.setVisibility(TableRow.VISIBLE);
                        }
                    } else {
                        // INVISIBLE keeps the field's layout space. Clearing means re-checking the
                        // box starts from an empty value.
                        autoCompleteTextView.setVisibility(AutoCompleteTextView.INVISIBLE); // Hide text box
                        autoCompleteTextView.setText("");
                        if (((String)entry.getKey()).equals("borrowedBy")) {// Special case
                            // GONE collapses the borrow rows. The dates are cleared so they are
                            // not written with a later borrowedBy.
                            borrowDateRow.setVisibility(TableRow.GONE);
                            dueDateRow.setVisibility(TableRow.GONE);
                            dateBorrowed.setText("");
                            dueDate.setText("");
                        }
                    }
                }
            });
        }

        // Deal with the reading and favorite fields separately
        final CheckBox fCheckbox = (CheckBox)findViewById(R.id.favorite_check);
        final RadioGroup fRadioGroup = (RadioGroup)findViewById(R.id.favorite);
        fCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox)v).isChecked()) {
                    fRadioGroup.setVisibility(RadioGroup.VISIBLE);
                } else {
                    // Hiding keeps the radio selection. applyBatchUpdate reads it only while the
                    // box is checked.
                    fRadioGroup.setVisibility(RadioGroup.INVISIBLE);
                }
            }
        });
        final CheckBox rCheckbox = (CheckBox)findViewById(R.id.reading_check);
        final RadioGroup rRadioGroup = (RadioGroup)findViewById(R.id.reading);
        rCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox)v).isChecked()) {
                    rRadioGroup.setVisibility(RadioGroup.VISIBLE);
                } else {
                    rRadioGroup.setVisibility(RadioGroup.INVISIBLE);
                }
            }
        });

        progressDialog.dismiss(); // Dismiss progress dialog
    }

    // Display a date picker when the AutoCompleteTextView is clicked
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)v;
            DatePickerFragment dialogFragment = new DatePickerFragment(); // Custom class to make showing a datepicker easier
            Bundle bundle = new Bundle();
            // The field's current text lets the picker open on the date already entered.
            bundle.putString("dateAsText", autoCompleteTextView.getText().toString()); // For setting the default date of the calendar
            dialogFragment.setArguments(bundle);
            dialogFragment.setCallBack(new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar selectedDate = Calendar.getInstance(); //Get an instance of calendar
                    selectedDate.set(year, month, day);
                    // The picker's month is zero-based, as Calendar.set expects. Locale.US keeps
                    // the digits ASCII whatever the device locale.
                    String dateAsText = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDate.getTime());
                    autoCompleteTextView.setText(dateAsText);
                }
            });
            dialogFragment.show(getFragmentManager(), "datePicker"); // Show the dialog
        }
    };

    // Apply the updates to the database
    private void applyBatchUpdate() {

        // View id names map to database columns. borrowedBy is left out because it is written
        // below together with both dates and the loaned flag.
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("writer", "writer");
        hashMap.put("translator", "translator");
        hashMap.put("publisher", "publisher");
        hashMap.put("language", "language");
        hashMap.put("genre", "genre");
        hashMap.put("yearPublished", "yearpublished");
        hashMap.put("pages", "pages");
        hashMap.put("datePurchased", "datepurchased");
        hashMap.put("price", "price");
        hashMap.put("shelfNo", "shelfno");

        ContentValues contentValues = new ContentValues(); // Future values set in the database

        String packName = getPackageName(); // For getting the identifier based on name

        // Autocomplete fields
        for (Map.Entry entry : hashMap.entrySet()) {
            // Each key needs a check box whose view id is the key plus "_check", e.g.
            // "price_check", and an input whose id is the key itself.
            CheckBox check = (CheckBox)findViewById(getResources().getIdentifier(entry.getKey() + "_check", "id", packName));
            if (check.isChecked()) {
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)findViewById(getResources().getIdentifier((String)entry.getKey(), "id", packName));
                // A checked but empty field writes an empty string, so that column is blanked for
                // every selected book.
                contentValues.put((String)entry.getValue(), autoCompleteTextView.getText().toString());
            }
        }

        // Reading and favorite fields
        Map<String, Integer> intValues = new HashMap<>();
        // Radio button labels map to the integer stored in reading and favorite.
        intValues.put("Yes", 1);
        intValues.put("No", 0);
        String fieldValue;
        CheckBox check = (CheckBox)findViewById(R.id.reading_check);
        if (check.isChecked()) {
            RadioGroup rg = (RadioGroup)findViewById(R.id.reading);
            RadioButton rb = (RadioButton)rg.findViewById(rg.getCheckedRadioButtonId()); // Get selected radio button
            // The button text must be exactly "Yes" or "No" to match a key of intValues.
            fieldValue = rb.getText().toString(); // Key name ("Yes" or "No");
            contentValues.put("reading", intValues.get(fieldValue));
        }
        check = (CheckBox)findViewById(R.id.favorite_check);
        if (check.isChecked()) {
            RadioGroup rg = (RadioGroup)findViewById(R.id.favorite);
            RadioButton rb = (RadioButton)rg.findViewById(rg.getCheckedRadioButtonId()); // Get selected radio button
            fieldValue = rb.getText().toString(); // Key name ("Yes" or "No");
            contentValues.put("favorite", intValues.get(fieldValue));
        }

        // Special case: Borrow details
        check = (CheckBox)findViewById(R.id.borrowedBy_check);
        if (check.isChecked()) {
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.borrowedBy);
            contentValues.put("borrowedby", autoCompleteTextView.getText().toString()); // Get borrower
            autoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.dueDate);
            contentValues.put("duedate", autoCompleteTextView.getText().toString()); // Get due date
            autoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.dateBorrowed);
            contentValues.put("dateborrowed", autoCompleteTextView.getText().toString()); // Get date borrowed
            // Checking borrowedBy always marks the books as loaned and writes both dates, even
            // when they are empty.
            contentValues.put("loaned", 1); // Add that this book is now "loaned"
        }

        int totalSelectedIds = selectedIds.size(); // Size of array
        // The ids are passed on as strings, e.g. [3, 17] becomes {"3", "17"}.
        String [] selectedStrings = new String[totalSelectedIds];
        int i;
        for (i=0; i<totalSelectedIds; i++) {
            selectedStrings [i] = selectedIds.get(i).toString(); // Turn integers to strings
        }

        BookDatabase databaseHandler = new BookDatabase(this);
        try {

            int update = databaseHandler.updateBooks(contentValues, selectedStrings); // Update the database here
            Intent browseActivity = new Intent();
            // updateCount is the value returned by updateBooks, not the size of the selection.
            browseActivity.putExtra("updateCount", update); // Pass in the number of books that were updated to the calling activity so that the user knows how many books were successfully updated
            setResult(RESULT_OK, browseActivity); // Tell the calling activity that the operation was a success

        } catch (Exception e) {
            // Any exception during the update reports RESULT_CANCELED with no count.
            setResult(RESULT_CANCELED);// Tell the calling activity that the operation was a failure
        } finally {
            // This runs on success and on failure, so the database is closed and the activity
            // always returns.
            databaseHandler.close(); // Close the database
            finish(); // Head back to the calling activity
        }
    }

    // Inner class for binding form fields and check boxes
    private class FieldBinding {
        /**
         * This pairs a field's input with the check box that shows it and marks it for update.
         */
        private AutoCompleteTextView input;
        private CheckBox checkBox;
        private FieldBinding(AutoCompleteTextView input, CheckBox checkBox) {
            this.input = input;
            this.checkBox = checkBox;
        }
        private AutoCompleteTextView getInput() {
            return input;
        }
        private CheckBox getCheckBox() {
            return checkBox;
        }
    }
}
