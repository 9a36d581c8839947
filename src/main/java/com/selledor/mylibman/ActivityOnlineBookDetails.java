/*
 * Shows the full details of one book from an online search and lets the user copy them into the
 * local library, into an existing record, or onto the wish list. onCreate reads the detail URL,
 * the source and the record id from the launching intent. When a BookSearch for that source is
 * ready, fetchBookDetails sends a tagged Volley GET whose parsed response becomes bookInfo, which
 * populateBookViews draws. The three menu actions all read bookInfo, and each falls back to
 * populateBookViews while it is still null. Cancelling the progress dialog or destroying the
 * activity drops the pending request by its tag.
 */
package com.selledor.mylibman;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class ActivityOnlineBookDetails extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity and is overwritten by each
     * onCreate; a value of 0 or less means there is no local record to edit.
     */
    private static int currentBookId;
    private String thumbnailUrl = "";
    /**
     * Stays null until a fetch returns at least one result; the menu actions check it before
     * reading any field.
     */
    private BookInfo bookInfo = null;
    private RequestQueue requestQueue;
    private ProgressDialog progressDialog;
    private View coordinatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlinebooksdetails);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        requestQueue = VolleySingleton.getInstance().getRequestQueue();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        // Cancelling the dialog, for example with the back button, drops the pending detail
        // request; the tag string must match the one set in fetchBookDetails or nothing is
        // cancelled.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface bar) {
                if (requestQueue != null) {
                    requestQueue.cancelAll("VOLLEY_ONLINE_BOOK_DETAILS");
                }
            }
        });
        Intent intentInfo = getIntent();
        String selfLink = null;
        String onlineBookSource = "-1";
        this.thumbnailUrl = intentInfo.getStringExtra("thumbnail");
        selfLink = intentInfo.getStringExtra("selfLink");
        // A missing or non-numeric currId makes parseInt throw, and the catch then also resets the
        // source to "-1", so the screen shows the error message instead of fetching.
        try {
            onlineBookSource = intentInfo.getStringExtra("onlineBookSource");
            currentBookId = Integer.parseInt(intentInfo.getStringExtra("currId"));
        } catch (Exception e) {
            currentBookId = 0;
            onlineBookSource = "-1";
        }
        coordinatorView = findViewById(R.id.coordinatorLayout);
        // Empty query fields are passed because this search is only used to check the source here
        // and to parse the detail response in fetchBookDetails.
        final BookSearch bookSearch = new BookSearch(this, "", "", "", onlineBookSource);
        bookSearch.setDetailed(true);
        // "-1" marks a source that was missing or discarded by the catch above.
        if (onlineBookSource.equals("-1")) {
            Snackbar
                    .make(coordinatorView, getResources().getString(R.string.unexpected_error), Snackbar.LENGTH_LONG)
                    .show();
        } else if (bookSearch.isReady()) {
            fetchBookDetails(selfLink, bookSearch);
        } else {
            Snackbar
                    .make(coordinatorView, bookSearch.getErrorMessage(), Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, a response arriving after the activity is gone would still run callbacks
        // that touch its views and progress dialog.
        if (requestQueue != null) {
            requestQueue.cancelAll("VOLLEY_ONLINE_BOOK_DETAILS");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_online_books_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Each handled menu id returns true to mark the event as consumed; any other id, such as
        // the home-as-up arrow, goes to the superclass.
        switch (item.getItemId()) {
            case R.id.addToLibrary:
                showAddToLibraryDialog();
                result = true;
                break;
            case R.id.editCurrentRecord:
                showEditRecordDialog();
                result = true;
                break;
            case R.id.addToWishList:
                addToWishList();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void showAddToLibraryDialog() {
        // Before the details have loaded, or when the fetch failed, there is nothing to add.
        if (bookInfo == null) {
            populateBookViews();
            return;
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.confirm_addition));
        alertDialog.setMessage(getResources().getString(R.string.are_you_sure_to_add_this_to_the_library));
        alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The title is always copied, while each other field is copied only when it is listed in
        // the prefOnlineBookInfoFields preference; a missing preference (null) means every field
        // is copied.
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Book newBook = new Book();
                newBook.setBookName(bookInfo.getTitle()); //Booktitle
                newBook.setPrintName(bookInfo.getTitle()); //Booktitle
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityOnlineBookDetails.this);
                Set<String> prefFields = sp.getStringSet("prefOnlineBookInfoFields", null);
                if (prefFields == null || prefFields.contains("writer")) {
                    newBook.setWriter(bookInfo.getAuthors()); //Authornames
                }
                if (prefFields == null || prefFields.contains("language")) {
                    newBook.setLanguage(bookInfo.getLanguage()); //Language
                }
                if (prefFields == null || prefFields.contains("publisher")) {
                    newBook.setPublisher(bookInfo.getPublisher()); //Publisher
                }
                if (prefFields == null || prefFields.contains("isbn")) {
                    newBook.setIsbn(bookInfo.getIsbn()); //isbn
                }
                if (prefFields == null || prefFields.contains("yearpublished")) {
                    // BookInfo already holds the year as a number ("2004-08-01" gave 2004); an
                    // unset year is 0 and is copied as 0.
                    try {
                        newBook.setYearPublished(Integer.parseInt(String.valueOf(bookInfo.getPublishYear()).split("-")[0])); // Published Year
                    } catch (Exception e) {
                        //Do Nothing
                    }
                }
                if (prefFields == null || prefFields.contains("pages")) {
                    try {
                        // If the page count fails to parse, pages are simply left unset on the new
                        // book and the insert still goes ahead.
                        newBook.setPages(Integer.parseInt(String.valueOf(bookInfo.getPageCount()))); //pages
                    } catch (Exception e) {
                        //Do Nothing
                    }
                }
                if (prefFields == null || prefFields.contains("rating")) {
                    try {
                        // The cast drops the fraction, so a rating of 3.7 is stored as 3.
                        newBook.setRating((int) bookInfo.getRating()); //rating
                    } catch (Exception e) {
                        //Do Nothing
                    }
                }

                BookDatabase booksDatabase = new BookDatabase(ActivityOnlineBookDetails.this);
                // The id returned by insertBook is shown in the confirmation message.
                long newId = booksDatabase.insertBook(newBook);
                booksDatabase.close();
                showSnackbar(getResources().getString(R.string.new_record_added_with_id_x) + newId, getResources().getString(R.string.return_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Tells the activity that started this one that a record was added; this screen
                // stays open until the Return action is tapped.
                setResult(Activity.RESULT_OK);
            }
        });
        alertDialog.show();
    }

    /**
     * The action button is added only when a listener is given, so passing null for both shows a
     * plain message.
     */
    public void showSnackbar(String message, String action, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(coordinatorView, message, Snackbar.LENGTH_LONG);
        if (listener != null) {
            snackbar.setAction(action, listener);
        }
        snackbar.show();
    }

    /**
     * Works like showAddToLibraryDialog, but overwrites the existing record currentBookId with the
     * same preference-filtered fields, held in ContentValues keyed by column name. With no record
     * id, it only tells the user to add the book first.
     */
    public void showEditRecordDialog() {
        if (bookInfo == null) {
            populateBookViews();
            return;
        }
        if (currentBookId > 0) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.confirm_edit));
            alertDialog.setMessage(getResources().getString(R.string.are_you_sure_to_update_current_record));
            alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ContentValues cv = new ContentValues();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityOnlineBookDetails.this);
                    Set<String> prefFields = sp.getStringSet("prefOnlineBookInfoFields", null);
                    cv.put("bookname", bookInfo.getTitle()); //Booktitle
                    cv.put("printname", bookInfo.getTitle()); //Booktitle
                    if (prefFields == null || prefFields.contains("writer")) {
                        cv.put("writer", bookInfo.getAuthors()); //Authornames
                    }
                    if (prefFields == null || prefFields.contains("language")) {
                        cv.put("language", bookInfo.getLanguage()); //Language
                    }
                    if (prefFields == null || prefFields.contains("publisher")) {
                        cv.put("publisher", bookInfo.getPublisher()); //Publisher
                    }
                    if (prefFields == null || prefFields.contains("isbn")) {
                        cv.put("isbn", bookInfo.getIsbn()); //isbn
                    }
                    if (prefFields == null || prefFields.contains("yearpublished")) {
                        try {
                            cv.put("yearpublished", Integer.parseInt(String.valueOf(bookInfo.getPublishYear()).split("-")[0])); // Published Year
                        } catch (Exception e) {
                            //Do Nothing
                        }
                    }
                    if (prefFields == null || prefFields.contains("pages")) {
                        try {
                            cv.put("pages", Integer.parseInt(String.valueOf(bookInfo.getPageCount()))); //pages
                        } catch (Exception e) {
                            //Do Nothing
                        }
                    }
                    if (prefFields == null || prefFields.contains("rating")) {
                        try {
                            cv.put("rating", (int) bookInfo.getRating()); //rating
                        } catch (Exception e) {
                            //Do Nothing
                        }
                    }
                    BookDatabase booksDatabase = new BookDatabase(ActivityOnlineBookDetails.this);
                    CoverCache coverCache = new CoverCache(ActivityOnlineBookDetails.this);
                    // The cover file is resolved before updateBookValues runs, so it is taken from
                    // the record as it stood before the new values are written.
                    File cover = coverCache.getCoverFile(booksDatabase.getItemLabel(currentBookId, "booklist"));
                    booksDatabase.updateBookValues(cv, currentBookId);
                    String extraPhrase = "";
                    // The old cover is removed so that it is not shown with the updated details; a
                    // failed delete does not undo the update, it only appends a note to the
                    // message.
                    if (cover.exists()) {
                        if (!cover.delete()) {
                            extraPhrase = ". " + getResources().getString(R.string.could_not_delete_the_old_cover);
                        }
                    }
                    booksDatabase.close();
                    showSnackbar(getResources().getString(R.string.current_record_updated) + currentBookId + extraPhrase, getResources().getString(R.string.return_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            });
            alertDialog.show();
        } else {
            showSnackbar(getResources().getString(R.string.no_book_found_add_first), null, null);
        }
    }

    /**
     * Unlike the library actions, this ignores the field preference and always stores the title,
     * authors, categories (as genre) and ISBN.
     */
    public void addToWishList() {
        if (bookInfo == null) {
            populateBookViews();
            return;
        }
        HashMap<String, String> wishListItems = new HashMap<String, String>();
        wishListItems.put("bookname", bookInfo.getTitle());
        wishListItems.put("writer", bookInfo.getAuthors());
        wishListItems.put("genre", bookInfo.getCategories());
        wishListItems.put("isbn", bookInfo.getIsbn());
        BookDatabase booksDatabase = new BookDatabase(this);
        booksDatabase.insertWishlistItem(wishListItems);
        booksDatabase.close();
        Snackbar
                .make(coordinatorView, getResources().getString(R.string.added_to_wish_list), Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Each call shows the progress dialog and queues a new tagged request. The Retry actions call
     * it again with the same url and search, so a retry repeats the original request exactly.
     */
    public void fetchBookDetails(final String url, final BookSearch search) {
        progressDialog.show();
        JsonObjectRequest jsObjRequest = new
                JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<BookInfo> parsedInfo = search.parseResults(response);
                            // An empty result list leaves bookInfo unchanged (null on the first
                            // fetch), and populateBookViews then shows the no-data message.
                            if (parsedInfo.size() > 0) {
                                bookInfo = parsedInfo.get(0);
                            }
                            populateBookViews();
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            showSnackbar(getResources().getString(R.string.unable_to_retrieve_data), getResources().getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fetchBookDetails(url, search);
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures arrive through this listener instead of the catch
                // above; both paths dismiss the dialog before showing Retry.
                progressDialog.dismiss();
                showSnackbar(getResources().getString(R.string.some_unusual_thing_happened), getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchBookDetails(url, search);
                    }
                });
            }
        });
        jsObjRequest.setTag("VOLLEY_ONLINE_BOOK_DETAILS");
        requestQueue.add(jsObjRequest);
    }

    /**
     * Fills every detail view from bookInfo. While bookInfo is null it instead shows a message
     * whose Return action closes the screen, and the menu actions rely on that branch for their
     * feedback.
     */
    protected void populateBookViews() {
        if (bookInfo != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to true, so covers are downloaded unless the user has turned the preference
            // off.
            Boolean downloadCover = sp.getBoolean("prefAsyncCoverDownload", true);
            ((TextView) findViewById(R.id.title)).setText(bookInfo.getTitle());
            ((TextView) findViewById(R.id.authors)).setText(bookInfo.getAuthors());
            ((TextView) findViewById(R.id.publisher)).setText(bookInfo.getPublisher());
            ((TextView) findViewById(R.id.isbn)).setText(bookInfo.getIsbn());
            ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(bookInfo.getDescription()));
            ((TextView) findViewById(R.id.pages)).setText(String.valueOf(bookInfo.getPageCount()));
            ((TextView) findViewById(R.id.datepublished)).setText(String.valueOf(bookInfo.getPublishYear()));
            ((RatingBar) findViewById(R.id.ratingbar)).setRating(bookInfo.getRating());
            ((TextView) findViewById(R.id.ratingsCount)).setText(String.format(getResources().getString(R.string.by_x_people), bookInfo.getRatingsCount()));
            ((TextView) findViewById(R.id.language)).setText(bookInfo.getLanguage());
            ImageView imageView = (ImageView) findViewById(R.id.cover);
            // The default cover is set first, so it remains when there is no URL, when downloads
            // are off, or when Glide fails.
            imageView.setImageResource(R.drawable.no_cover);
            if (!thumbnailUrl.equals("") && downloadCover) {
                Glide.with(this)
                        .load(thumbnailUrl)
                        .placeholder(R.drawable.no_cover)
                        .error(R.drawable.no_cover)
                        .into(imageView);
            }
            Button setLink = (Button) findViewById(R.id.bookLink);
            final String link = bookInfo.getPreviewLink();
            // The preview button is shown only when a link exists and is hidden otherwise.
            if (!link.equals("")) {
                setLink.setVisibility(View.VISIBLE);
                setLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception from starting the viewer, for example when no app handles
                        // the link, is ignored and the screen stays as it is.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(i);
                        } catch (Exception e) {
                           //do nothing
                        }
                    }
                });
            } else {
                setLink.setVisibility(View.GONE);
            }
        } else {
            showSnackbar(getResources().getString(R.string.the_book_link_returned_no_data), getResources().getString(R.string.return_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

}
