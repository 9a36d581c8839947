/*
 * Binds a list of loaned books to RecyclerView cards showing title, author, borrower, loan date,
 * due date and a cover image. The constructor reads the display labels, the cover-download
 * settings and the API keys once from the default shared preferences, so a later change to those
 * settings only takes effect in a new adapter. onBindViewHolder shows a cover file from CoverCache
 * if one exists. Otherwise it shows a placeholder and, when downloads are enabled and the book has
 * an ISBN, starts an asynchronous fetch from the chosen source through Glide or a Volley lookup.
 * Tapping a card stores the book id in ActivityMain and switches fragments, while the remove
 * button clears the loan in BookDatabase and drops the row from the shared list.
 */
package com.selledor.mylibman;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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

class LoanedBooksAdapter extends RecyclerView.Adapter<LoanedBooksAdapter.LoanedViewHolder> {
    /**
     * The list passed in is stored by reference, not copied, so rows removed here also disappear
     * from the caller's list.
     */
    private ArrayList<BookListItem> books;
    private Context context;
    private RequestQueue requestQueue;
    private CoverCache coverCache;
    /**
     * Taken from prefAsyncCoverDownload, default true. When false, a book with no cover file keeps
     * the placeholder.
     */
    private Boolean asyncCoverDownload;
    /**
     * Chooses the cover source in onBindViewHolder: "0" is Google Books, "1" (the default) is
     * OpenLibrary, and any other value falls to LibraryThing.
     */
    private String coverSource;
    private String libraryThingApiKey;
    private String googleApiKey;
    /**
     * Label prefixes for the three loan lines, keyed borrowedBy, dateBorrowed and dueDate. Each
     * one uses the custom text from preferences if it is set, or else the string resource.
     */
    private HashMap<String, String> labels;

    // Constructor
    LoanedBooksAdapter(Context context, ArrayList<BookListItem> loanedBooks) {
        this.context = context;
        this.books = loanedBooks;
        this.requestQueue = VolleySingleton.getInstance().getRequestQueue();
        coverCache = new CoverCache(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        labels = new HashMap<>();
        labels.put("borrowedBy", prefs.getString("custom_borrowedBy", context.getString(R.string.borrowedby)));
        labels.put("dateBorrowed", prefs.getString("custom_dateBorrowed", context.getString(R.string.dateborrowed)));
        labels.put("dueDate", prefs.getString("custom_dueDate", context.getString(R.string.duedate)));
        this.asyncCoverDownload = prefs.getBoolean("prefAsyncCoverDownload", true);
        this.coverSource = prefs.getString("prefAsyncCoverSource", "1");
        this.libraryThingApiKey = prefs.getString("prefLibraryThingApiKeyPersonal", "");
        // A blank or whitespace-only personal key falls back to the key in the string resources.
        // The Google key below follows the same rule.
        if (libraryThingApiKey.trim().equals("")) {
            this.libraryThingApiKey = context.getResources().getString(R.string.libraryThingApiKey);
        }
        this.googleApiKey = prefs.getString("prefGoogleApiKeyPersonal", "");
        if (googleApiKey.trim().equals("")) {
            this.googleApiKey = context.getResources().getString(R.string.googleApiKey);
        }
    }

    // View Holder
    class LoanedViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        // View Elements
        TextView titleView;
        TextView authorView;
        TextView borrowedByView;
        TextView dateBorrowedView;
        TextView dueDateView;
        ImageView coverView;
        ImageButton removeButton;

        // Constructor
        LoanedViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.bookname);
            authorView = (TextView) itemView.findViewById(R.id.writer);
            borrowedByView = (TextView) itemView.findViewById(R.id.borrowedby);
            dateBorrowedView = (TextView) itemView.findViewById(R.id.dateborrowed);
            dueDateView = (TextView) itemView.findViewById(R.id.duedate);
            removeButton = (ImageButton) itemView.findViewById(R.id.remove);
            // The holder itself handles taps on the remove button in its onClick below, while the
            // card body gets a separate anonymous listener.
            removeButton.setOnClickListener(this);
            coverView = (ImageView) itemView.findViewById(R.id.cover);

            // If the list item is clicked, select the book and switch fragments
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Find out which entry was clicked
                    int position = getAdapterPosition();
                    // A row that is being removed has no position.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Remember the selected book in ActivityMain
                    ActivityMain.currentId = books.get(position).getId();
                    ((ActivityMain) context).selectFragment(2, null);
                }
            });
        }

        // Mark the book as returned and remove it from the list
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A second tap while the card is being removed finds no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Clearing a loan sets loaned to 0, sets the borrower to the literal "NONE" and sets
            // both dates to empty strings. The row is written before removeItem runs, so position
            // still points at the book being returned.
            ContentValues values = new ContentValues();
            values.put("loaned", 0);
            values.put("borrowedby", "NONE");
            values.put("dateborrowed", "");
            values.put("duedate", "");
            BookDatabase db = new BookDatabase(context);
            db.updateBookValues(values, books.get(position).getId());
            db.close();
            removeItem(position);
        }
    }

    /**
     * The entry is removed from the list before RecyclerView is notified, so only that row
     * animates out and later rows shift up. For example, removing position 2 of 5 leaves 4 items.
     */
    private void removeItem(int position) {
        books.remove(position);
        notifyItemRemoved(position);
    }

    // Methods
    @Override
    public LoanedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_mylist_card_loaned, parent, false);
        return new LoanedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LoanedViewHolder holder, int position) {
        holder.titleView.setText(books.get(position).getBookName());
        holder.authorView.setText(books.get(position).getWriter());
        holder.borrowedByView.setText(labels.get("borrowedBy") + ": " + books.get(position).getBorrowedBy());
        holder.dateBorrowedView.setText(labels.get("dateBorrowed") + ": " + books.get(position).getDateBorrowed());
        holder.dueDateView.setText(labels.get("dueDate") + ": " + books.get(position).getDueDate());

        // Cover files are keyed by id and title, for example id 7 and title "Dune" give "7_Dune".
        // Renaming a book therefore finds no file and starts a new download.
        String coverName = books.get(position).getId() + "_" + books.get(position).getBookName();
        File cover = coverCache.getCoverFile(coverName);

        if (cover.exists()) {
            // Glide's memory and disk caches are skipped, so each bind reads the file as it is on
            // disk now.
            Glide.with(context).load(cover).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.coverView);
        } else {
            // The placeholder is set first so that a recycled holder never keeps another book's
            // cover while a download runs.
            holder.coverView.setImageResource(R.drawable.no_cover);
            // Try to fetch cover, only apply if there exists an isbn
            if (asyncCoverDownload && !books.get(position).getIsbn().equals("")) {
                // Test which source was chosen in the settings
                switch (coverSource) {
                    case "0": // Google Books
                        // Google Books takes two steps: this search URL returns JSON, and
                        // fetchGoogleCover then loads the thumbnail URL it finds there.
                        String url = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + books.get(position).getIsbn() + "&key=" + googleApiKey;
                        fetchGoogleCover(url, holder.coverView, cover);
                        break;
                    case "1": // OpenLibrary
                        // With default=false, OpenLibrary answers with an error instead of a blank
                        // image when it has no cover, so the load fails and the placeholder stays.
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
        // Without an active or connecting network, no request is queued and the card keeps its
        // placeholder.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            JsonObjectRequest googleRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A missing key or an empty items array throws into the empty catch. For
                    // example, a search with no match has no items field, so the card keeps its
                    // placeholder.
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
            // The tag groups these requests so that RequestQueue.cancelAll can cancel them
            // together.
            googleRequest.setTag("VOLLEY_CARD_VIEW");
            requestQueue.add(googleRequest);
        }
    }

    /**
     * Loads the remote image as a Bitmap into a CoverTarget that holds both the cover file and the
     * card's ImageView. Glide's caches are off, so a repeat bind depends on the file check in
     * onBindViewHolder.
     */
    private void loadCover(String coverUrl, ImageView view, File cover) {
        CoverTarget target = new CoverTarget(cover, view);
        Glide.with(context).load(coverUrl).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(target);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so the count drops by one as soon as removeItem runs.
        return books.size();
    }
}
