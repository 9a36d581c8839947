/*
 * Binds books that are being read or are finished to RecyclerView cards showing title, author,
 * genre, ISBN, rating and a percentage progress bar, with the same preference-driven cover lookup
 * as the loaned list. listMode selects the list this adapter serves and decides whether an edit
 * removes the row. Tapping a card builds an edit dialog from fresh BookDatabase values. Its Update
 * button writes rating, comment, progress and the reading flag, recomputes the in-memory
 * percentage and drops the row if the book moved to the other list. Its Remove button resets
 * progress and reading to 0 and drops the row, and both buttons then rebind everything with
 * notifyDataSetChanged.
 */
package com.selledor.mylibman;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class ReadingBooksAdapter extends RecyclerView.Adapter<ReadingBooksAdapter.ReadingViewHolder> {
    /**
     * Held by reference, not copied, so the removals in the dialog buttons also change the
     * caller's list.
     */
    private ArrayList<BookListItem> books;
    private Context context;
    private int listMode; // 0 for books in progress, 1 for finished books
    private RequestQueue requestQueue;
    private CoverCache coverCache;
    private Boolean asyncCoverDownload;
    private String coverSource;
    private String libraryThingApiKey;
    private String googleApiKey;

    // Constructor
    ReadingBooksAdapter(Context context, ArrayList<BookListItem> readingBooks, int listMode) {
        this.context = context;
        this.books = readingBooks;
        // Only the Update handler reads this mode, to decide whether the edited book still belongs
        // in this list.
        this.listMode = listMode;
        this.requestQueue = VolleySingleton.getInstance().getRequestQueue();
        coverCache = new CoverCache(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These cover settings are read once, here, using the same keys and defaults as the loaned
        // list.
        this.asyncCoverDownload = prefs.getBoolean("prefAsyncCoverDownload", true);
        this.coverSource = prefs.getString("prefAsyncCoverSource", "1");
        this.libraryThingApiKey = prefs.getString("prefLibraryThingApiKeyPersonal", "");
        // A blank personal key falls back to the key in the string resources, and the Google key
        // below follows the same rule.
        if (libraryThingApiKey.trim().equals("")) {
            this.libraryThingApiKey = context.getResources().getString(R.string.libraryThingApiKey);
        }
        this.googleApiKey = prefs.getString("prefGoogleApiKeyPersonal", "");
        if (googleApiKey.trim().equals("")) {
            this.googleApiKey = context.getResources().getString(R.string.googleApiKey);
        }
    }

    // View Holder
    class ReadingViewHolder extends RecyclerView.ViewHolder {
        // View Elements
        TextView titleView;
        TextView authorView;
        TextView genreView;
        TextView isbnView;
        ImageView coverView;
        RatingBar ratingBar;
        ProgressBar progressBar;
        TextView progressText;

        // Constructor
        ReadingViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.bookname);
            authorView = (TextView) itemView.findViewById(R.id.writer);
            genreView = (TextView) itemView.findViewById(R.id.genre);
            isbnView = (TextView) itemView.findViewById(R.id.isbn);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            progressText = (TextView) itemView.findViewById(R.id.progresstext);
            coverView = (ImageView) itemView.findViewById(R.id.cover);

            // If the list item is clicked, open the edit dialog
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Find out which entry was clicked
                    int position = getAdapterPosition();
                    // Build dialog
                    View alertView = LayoutInflater.from(context)
                            .inflate(R.layout.alert_dialog_mylist_reading, null);
                    // The dialog is rebuilt on every click, so it shows the current database
                    // values, not the cached BookListItem fields.
                    Dialog alert = buildEditDialog(alertView, position);
                    // Show dialog
                    alert.show();
                }
            });


        }
    }

    // Methods
    @Override
    public ReadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card layout must contain every id that ReadingViewHolder looks up, or its
        // constructor gets null views.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_mylist_card_reading, parent, false);
        return new ReadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReadingViewHolder holder, int position) {
        holder.titleView.setText(books.get(position).getBookName());
        holder.authorView.setText(books.get(position).getWriter());
        holder.genreView.setText(books.get(position).getGenre());
        holder.isbnView.setText(books.get(position).getIsbn());
        holder.ratingBar.setRating(books.get(position).getRating());
        // BookListItem progress is a percentage from 0 to 100, not a page count.
        holder.progressBar.setProgress(books.get(position).getProgressPercent());
        // The x_percent resource is used as a format pattern with the integer percentage as its
        // only argument, so that string needs a matching integer placeholder.
        holder.progressText.setText(String.format(context.getResources().getString(R.string.x_percent), books.get(position).getProgressPercent()));

        // Cover files use the same id-and-title key as the loaned list, so both adapters find and
        // save the same file for a book.
        String coverName = books.get(position).getId() + "_" + books.get(position).getBookName();
        File cover = coverCache.getCoverFile(coverName);

        if (cover.exists()) {
            // Caches are skipped so a rewritten cover file under the same name shows up on the
            // next bind.
            Glide.with(context).load(cover).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.coverView);
        } else {
            // The placeholder is set before any download so that a recycled card does not show an
            // earlier book's cover.
            holder.coverView.setImageResource(R.drawable.no_cover);
            // Try to fetch cover, only apply if there exists an isbn
            if (asyncCoverDownload && !books.get(position).getIsbn().equals("")) {
                // Test which source was chosen in the settings
                switch (coverSource) {
                    case "0": // Google Books
                        // The first Google Books request fetches JSON only, and the image is
                        // loaded later from the thumbnail URL found in it.
                        String url = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + books.get(position).getIsbn() + "&key=" + googleApiKey;
                        fetchGoogleCover(url, holder.coverView, cover);
                        break;
                    case "1": // OpenLibrary
                        // default=false makes OpenLibrary fail when it has no cover, which leaves
                        // the placeholder in place.
                        String openLibraryUrl = "http://covers.openlibrary.org/b/isbn/" + books.get(position).getIsbn() + ".jpg?default=false";
                        loadCover(openLibraryUrl, holder.coverView, cover);
                        break;
                    default: // LibraryThing
                        String libraryThingUrl = "http://covers.librarything.com/devkey/" + libraryThingApiKey + "/medium/isbn/" + books.get(position).getIsbn();
                        loadCover(libraryThingUrl, holder.coverView, cover);
                }

            }
        }
    }

    // Get the url of the Google Books cover and load it asynchronously
    private void fetchGoogleCover(String url, final ImageView imageView, final File cover) {
        // Nothing is requested without an active or connecting network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            JsonObjectRequest googleRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Any missing field throws into the empty catch, so a lookup with no result
                    // simply leaves the placeholder.
                    try {
                        // Get the array of book objects
                        JSONArray items = response.getJSONArray("items");
                        // Grab only the first one because the search was done by ISBN
                        JSONObject item = items.getJSONObject(0);
                        JSONObject volumeInfo = item.getJSONObject("volumeInfo");
                        JSONObject imageLinks = volumeInfo.getJSONObject("imageLinks");
                        String coverUrl = imageLinks.getString("thumbnail");
                        loadCover(coverUrl, imageView, cover);
                    } catch (Exception e) {
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // Shares its tag with the loaned list's requests, so RequestQueue.cancelAll with this
            // tag cancels both kinds.
            googleRequest.setTag("VOLLEY_CARD_VIEW");
            requestQueue.add(googleRequest);
        }
    }

    /**
     * Hands the bitmap to a CoverTarget built from the destination file and the card's ImageView.
     */
    private void loadCover(String coverUrl, ImageView view, File cover) {
        CoverTarget target = new CoverTarget(cover, view);
        Glide.with(context).load(coverUrl).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(target);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, which shrinks as soon as a dialog button removes an entry.
        return books.size();
    }

    // Build the edit dialog
    private Dialog buildEditDialog(final View dialogView, final int position) {
        // Get the book's ID
        final int bookId = books.get(position).getId();

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);

        // Get current values and set them as default value for custom dialog text fields
        BookDatabase db = new BookDatabase(context);
        // The code below needs the keys pages, progress, reading, rating, comment and bookname.
        // The first four must hold integer strings, or Integer.parseInt throws before the dialog
        // exists.
        final HashMap<String, String> details = db.getBookDetails(bookId, "reading");
        db.close();

        // Convert some strings to integer
        final int pages = Integer.parseInt(details.get("pages"));
        int progress = Integer.parseInt(details.get("progress"));
        int reading = Integer.parseInt(details.get("reading"));

        EditText progressText = (EditText) dialogView.findViewById(R.id.progress);
        progressText.setText(details.get("progress"));

        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.finished);

        // Check if book is finished and hide the edit field
        if (progress >= pages && reading == 1) {
            checkBox.setChecked(true);
            TextView progressLabel = (TextView) dialogView.findViewById(R.id.lab_progress);
            progressText.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
        }

        RatingBar ratingbar = (RatingBar) dialogView.findViewById(R.id.rating);
        // The stored rating is an integer, so the bar always opens on whole stars.
        ratingbar.setRating(Integer.parseInt(details.get("rating")));

        EditText commentText = (EditText) dialogView.findViewById(R.id.comment);
        commentText.setText(details.get("comment"));

        // If the checkbox status changed, check it's status
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                EditText progressText = (EditText) dialogView.findViewById(R.id.progress);
                TextView progressLabel = (TextView) dialogView.findViewById(R.id.lab_progress);

                if (cb.isChecked()) {
                    progressText.setVisibility(View.INVISIBLE);
                    progressLabel.setVisibility(View.INVISIBLE);
                } else {
                    progressText.setVisibility(View.VISIBLE);
                    progressLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        builder.setView(dialogView)
                .setTitle(details.get("bookname"))

                // Cancel button
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel writes nothing to the database or the list.
                        dialog.cancel();
                    }
                })

                // Update button
                .setPositiveButton(context.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Keep a reference, the item may be removed from the list below
                        BookListItem book = books.get(position);

                        // Get updated values
                        ContentValues values = new ContentValues();

                        RatingBar ratingbar = (RatingBar) dialogView.findViewById(R.id.rating);
                        // The bar's float is cut to an int, so 3.5 stars becomes "3", and the same
                        // value goes to both the database and the list item.
                        String rating = Integer.toString((int) ratingbar.getRating());
                        values.put("rating", rating);
                        books.get(position).setRating(Integer.parseInt(rating));

                        EditText commentText = (EditText) dialogView.findViewById(R.id.comment);
                        String comment = commentText.getText().toString();
                        values.put("comment", comment);

                        String progress;

                        // The checkbox state, not the typed number, decides between the two
                        // branches, so a typed page count is ignored when the box is checked.
                        Boolean checked = ((CheckBox) dialogView.findViewById(R.id.finished)).isChecked();
                        // Test if checkbox has been checked
                        if (checked) {
                            progress = details.get("pages");
                            // A finished book stores its page count as its progress, for example
                            // 320 for a 320-page book, which makes the finished test above true
                            // the next time.
                            values.put("progress", pages);
                            values.put("reading", "1");
                            // The in-progress list (mode 0) drops a book that has just been
                            // finished, and the finished list keeps it.
                            if (listMode == 0) {
                                // Remove item from first dataset
                                books.remove(position);
                            }
                        } else {
                            // An empty or non-numeric entry is stored as 0 pages read, so it
                            // parses for the percentage below.
                            progress = ((EditText) dialogView.findViewById(R.id.progress)).getText().toString();
                            try {
                                // Parsing and printing again also normalises the text, so "007" is
                                // stored as "7".
                                progress = Integer.toString(Integer.parseInt(progress));
                            } catch (NumberFormatException e) {
                                progress = "0";
                            }
                            values.put("progress", progress);
                            // reading stays "1" when the box is unchecked, so the book is still
                            // being read but no longer finished, and only the finished list (mode
                            // 1) drops it.
                            values.put("reading", "1");
                            if (listMode == 1) {
                                // Remove item from second dataset
                                books.remove(position);
                            }
                        }
                        // Update in-memory dataset
                        if (checked) {
                            book.setProgressPercent(100);
                        } else {
                            if (pages > 0) {
                                // Integer division rounds down. For example, 150 of 300 pages
                                // gives 50, 1 of 3 gives 33, and 450 of 300 gives 150, which the
                                // next line caps at 100.
                                int progressInPercent = Integer.parseInt(progress) * 100 / pages;
                                progressInPercent = progressInPercent > 100 ? 100 : progressInPercent;
                                book.setProgressPercent(progressInPercent);
                            } else {
                                // With zero pages there is no division, and the card shows 0%.
                                book.setProgressPercent(0);
                            }
                        }

                        // Update value in database
                        BookDatabase db = new BookDatabase(context);
                        // The write uses bookId rather than position, because position may already
                        // point at a different book after the removal above.
                        db.updateBookValues(values, bookId);
                        // A full rebind follows because the row may have been removed or only
                        // changed, and every position after a removed row moves down by one.
                        db.close();

                        // Notify adapter of data change
                        notifyDataSetChanged();
                    }
                })

                // Add Neutral Button
                .setNeutralButton(context.getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Get updated values
                        ContentValues values = new ContentValues();

                        // Remove resets only progress and reading, and keeps the rating and
                        // comment in the database.
                        values.put("progress", 0);
                        values.put("reading", 0);

                        // Remove item from in-memory dataset
                        books.remove(position);

                        // Update value in database
                        BookDatabase db = new BookDatabase(context);
                        // As with Update, the write is keyed by the captured bookId rather than by
                        // the list position.
                        db.updateBookValues(values, bookId);
                        db.close();

                        // Notify adapter of data change
                        notifyDataSetChanged();
                    }
                });

        // The dialog is returned unshown, and the card's click listener calls show on it.
        return builder.create();
    }
}
