package com.selledor.mylibman;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import org.json.JSONObject;

/**
 * Adapter for RecyclerView holding Wishlist
 */
class WishlistAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<BookListItem> books;
    private RequestQueue requestQueue;
    private CoordinatorLayout coordinatorLayout;

    // Cover variables
    private Boolean coverDownloadEnabled;
    private String coverSource;
    private String libraryThingKey;
    private String googleApiKey;

    // Cover cache
    private CoverCache coverCache;

    // Card labels
    private HashMap<String, String> labels;

    /**
     * ViewHolder which holds view for individual Card View
     */
    class WishlistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // Card Views
        TextView bookNameView;
        TextView  writerView;
        TextView genreView;
        TextView isbnView;
        ImageButton addToLibraryButton, deleteButton;
        ImageView coverView;

        /**
         * Both buttons share this holder's onClick, which routes by view id.
         */
        WishlistViewHolder(View cardView) {
            super(cardView);

            // Initialize views
            bookNameView = (TextView) cardView.findViewById(R.id.bookname);
            writerView = (TextView) cardView.findViewById(R.id.writer);
            coverView = (ImageView) cardView.findViewById(R.id.cover);
            genreView = (TextView) cardView.findViewById(R.id.genre);
            isbnView = (TextView) cardView.findViewById(R.id.isbn);
            addToLibraryButton = (ImageButton) cardView.findViewById(R.id.addToLibrary);
            addToLibraryButton.setOnClickListener(this);
            deleteButton = (ImageButton) cardView.findViewById(R.id.deleteFromWishlist);
            deleteButton.setOnClickListener(this);

            // ClickListener for single card view
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Get position of current view
                    int position = getAdapterPosition();
                    // A card that is being removed has no position.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Build dialog view
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // No parent is passed because this view becomes the dialog's content, not part
                    // of the list.
                    View dialogView = inflater.inflate(R.layout.alert_dialog_mylist_wishlist, null);
                    createEditDialog(dialogView, position).show();

                }
            });

        }

        @Override
        public void onClick(View view) {

            int viewId = view.getId();
            int position = getAdapterPosition();
            // A second tap while the card is being removed finds no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The delete button passes 0, which only opens a confirmation dialog. The add button
            // passes 2, which moves the book at once without asking.
            if (viewId == R.id.deleteFromWishlist) {
                handleCardAction(position, 0);
            } else if (viewId == R.id.addToLibrary) {
                handleCardAction(position, 2);
            }

        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindCardView((WishlistViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateCardHolder(viewGroup, viewType);
    }

    /**
     * Constructor to initialize ArrayList and preferences
     * @param context Activity Context
     * @param books ArrayList of BookListItem Objects
     */
    WishlistAdapter(Context context, ArrayList<BookListItem> books) {

        this.context = context;
        this.books = books;

        // get main activity to get coordinatorLayout
        ActivityMain mainActivity = (ActivityMain) context;
        // The context must be an ActivityMain. This cast and the one in the move action fail for
        // any other context.
        coordinatorLayout = (CoordinatorLayout) mainActivity.findViewById(R.id.coordinatorLayout);

        requestQueue = VolleySingleton.getInstance().getRequestQueue();

        coverCache = new CoverCache(context);

        // Get preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Field captions come from the user's custom preference text and fall back to the built-in
        // strings. Only the edit dialog uses them.
        labels = new HashMap<>();

        // Initialize labels
        labels.put("bookName", preferences.getString("custom_bookName", context.getString(R.string.bookname)));
        labels.put("writer", preferences.getString("custom_writer", context.getString(R.string.writer)));
        labels.put("genre", preferences.getString("custom_genre", context.getString(R.string.genre)));

        // Cover settings
        coverDownloadEnabled = preferences.getBoolean("prefAsyncCoverDownload", true);
        // "0" selects Google Books, "1" (the default) selects Open Library, and any other value
        // selects LibraryThing.
        coverSource = preferences.getString("prefAsyncCoverSource", "1");
        libraryThingKey = preferences.getString("prefLibraryThingApiKeyPersonal", "");
        // A personal key that is empty or only whitespace falls back to the bundled key. The
        // Google key below follows the same rule.
        if (libraryThingKey.trim().equals("")) {
            libraryThingKey = context.getResources().getString(R.string.libraryThingApiKey);
        }

        googleApiKey = preferences.getString("prefGoogleApiKeyPersonal", "");
        if (googleApiKey.trim().equals("")) {
            googleApiKey = context.getResources().getString(R.string.googleApiKey);
        }

    }

    /**
     * Handle actions by buttons in CardView
     * @param position Position of current view in RecyclerView
     * @param action Action to perform: 2 moves the book to the library, anything else asks to delete it
     */
    private void handleCardAction(final int position, int action) {

        if (action == 2) {

            // Add item to library
            HashMap<String, String> values = new HashMap<>();
            // Only name, writer, genre and ISBN are carried over. The library row gets its own id,
            // and that id is appended to the snackbar text.
            values.put("bookname", books.get(position).getBookName());
            values.put("writer", books.get(position).getWriter());
            values.put("genre", books.get(position).getGenre());
            values.put("isbn", books.get(position).getIsbn());

            Book book = new Book(values);

            // Add book to Library
            BookDatabase bookDatabase = new BookDatabase(context);
            long id = bookDatabase.insertBook(book);
            // Delete book from wishlist
            bookDatabase.deleteWishlistItem(books.get(position).getId());
            // Close database
            bookDatabase.close();

            // The list entry is removed only after both database changes, and the book count is
            // refreshed afterwards.
            removeItem(position);
            // Refresh book count
            ActivityMain activityMain = (ActivityMain) context;
            activityMain.refreshBookCount();
            // Display Snackbar
            Snackbar.make(coordinatorLayout, context.getString(R.string.book_moved_from_wish_list_to_library) + id, Snackbar.LENGTH_LONG).show();

        } else {

            // Show Alert Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.confirm_deletion));
            builder.setMessage(context.getResources().getString(R.string.are_you_sure_to_delete_this));
            // Yes: Delete Item
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Initialize database
                    BookDatabase bookDatabase = new BookDatabase(context);
                    // The cover label is read from the wishlist row, so this must run before
                    // deleteWishlistItem removes that row.
                    int id = books.get(position).getId();
                    String label = bookDatabase.getItemLabel(id, "wishlist");
                    // Delete cover from cache
                    File file = coverCache.getCoverFile(label);
                    // If the cover file cannot be deleted, only a snackbar is shown. The row and
                    // list entry are still removed.
                    if (file.exists()) {
                        boolean successful = file.delete();
                        if (!successful) {
                            Snackbar.make(coordinatorLayout, context.getResources().getString(R.string.could_not_delete_the_cover), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Delete from database
                    bookDatabase.deleteWishlistItem(id);
                    // Close database
                    bookDatabase.close();
                    // Remove item form ArrayList
                    removeItem(position);

                }
            });
            // No: Cancel dialog
            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.cancel();

                }
            });
            builder.show();

        }

    }

    /**
     * Remove item from ArrayList
     * @param position position to remove
     */
    private void removeItem(int position) {

        // getItemCount() returns books.size(), so removing here keeps the reported count in step with the
        // list.
        books.remove(position);
        notifyItemRemoved(position);

    }

    public WishlistViewHolder inflateCardHolder(ViewGroup viewGroup, int viewType) {

        // Inflate the custom layout
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View cardView = inflater.inflate(R.layout.fragment_mylist_card_wishlist, viewGroup, false);

        // Return a new layout holder instance
        return new WishlistViewHolder(cardView);

    }

    /**
     * Fill the text fields, then show the cached cover, or start a download when none is cached.
     */
    public void bindCardView(WishlistViewHolder viewHolder, final int position) {

        // Get the data model based on position
        viewHolder.bookNameView.setText(books.get(position).getBookName());
        viewHolder.writerView.setText(books.get(position).getWriter());
        viewHolder.genreView.setText(books.get(position).getGenre());
        viewHolder.isbnView.setText(books.get(position).getIsbn());

        // Load Cover
        String label = books.get(position).getId() + "_" + books.get(position).getBookName();
        File file = coverCache.getCoverFile(label);
        if (file.exists()) {
            // Load cover from cache
            Glide
                .with(context)
                .load(file)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(viewHolder.coverView);
        } else {
            // The placeholder is set before any download starts, so a reused holder never keeps
            // the previous card's cover while the request runs.
            viewHolder.coverView.setImageResource(R.drawable.no_cover);
            // Check if async cover download is enabled
            if (coverDownloadEnabled && !books.get(position).getIsbn().equals("")) {
                switch (coverSource) {
                    case "0":
                        // Build Google cover URL
                        String url = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + books.get(position).getIsbn() + "&key=" + googleApiKey;
                        fetchGoogleCover(url, viewHolder.coverView, file);
                        break;
                    case "1":
                        // Build OpenLibrary cover URL
                        url = "http://covers.openlibrary.org/b/isbn/" + books.get(position).getIsbn() + ".jpg?default=false";
                        loadCoverImage(url, viewHolder.coverView, file);
                        break;
                    default:
                        // Build LibraryThing url
                        url = "http://covers.librarything.com/devkey/" + libraryThingKey + "/medium/isbn/" + books.get(position).getIsbn();
                        loadCoverImage(url, viewHolder.coverView, file);
                }
            }
        }

    }

    /**
     * Fetch Book Cover from Google
     * @param url Google Cover url
     * @param coverView The ImageView where cover to be displayed
     * @param file Cover destination to cache it
     */
    private void fetchGoogleCover(String url, final ImageView coverView, final File file) {

        // Check network
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // When offline, nothing is queued and the placeholder stays. A later bind tries again
        // because no cache file exists yet.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

            // Initialize Volley Request
            JsonObjectRequest coverRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        // Only the first search hit is used. A response without items, volumeInfo
                        // or imageLinks throws here, and the card keeps its placeholder.
                        JSONObject imageLinks = response.getJSONArray("items")
                            .getJSONObject(0)
                            .getJSONObject("volumeInfo")
                            .getJSONObject("imageLinks");

                        String coverUrl = imageLinks.getString("thumbnail");
                        // Load cover Image
                        loadCoverImage(coverUrl, coverView, file);

                    } catch (Exception e) {
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Add request to queue
            coverRequest.setTag("VOLLEY_CARD_VIEW");
            // The tag lets all card cover requests be cancelled together through the queue.
            requestQueue.add(coverRequest);

        }

    }

    /**
     * Load cover image
     * @param url Cover URL
     * @param coverView ImageView to display cover
     * @param file File to cache cover
     */
    private void loadCoverImage(String url, ImageView coverView, File file) {

        CoverTarget target = new CoverTarget(file, coverView);
        Glide
            .with(context)
            .load(url)
            .asBitmap()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(target);

    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Create Edit Dialog to update database values
     * @param dialogView Alert Dialog View
     * @param position Position of Current View
     * @return Dialog Object
     */
    private Dialog createEditDialog(final View dialogView, final int position) {

        // The id is captured now and used by the Update handler, together with the captured
        // position.
        final int id = books.get(position).getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Retrieve book details
        BookDatabase bookDatabase = new BookDatabase(context);
        // Dialog fields are filled from the stored row, not from the in-memory BookListItem. The database
        // is closed before the dialog is shown.
        HashMap<String, String> bookDetails = bookDatabase.getBookDetails(id, "wishlist");
        bookDatabase.close();
        // Set text to textViews form database
        ((TextView) dialogView.findViewById(R.id.lab_bookName)).setText(labels.get("bookName"));
        ((TextView) dialogView.findViewById(R.id.lab_writer)).setText(labels.get("writer"));
        ((TextView) dialogView.findViewById(R.id.lab_genre)).setText(labels.get("genre"));
        ((EditText) dialogView.findViewById(R.id.bookname)).setText(bookDetails.get("bookname"));
        ((EditText) dialogView.findViewById(R.id.writer)).setText(bookDetails.get("writer"));
        ((EditText) dialogView.findViewById(R.id.genre)).setText(bookDetails.get("genre"));
        ((EditText) dialogView.findViewById(R.id.isbn)).setText(bookDetails.get("isbn"));

        builder.setView(dialogView).setTitle(context.getResources().getString(R.string.update))
            .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            })
            .setPositiveButton(context.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Retrieve values from EditText
                    ContentValues contentValues = new ContentValues();

                    // Each edited value goes into both the in-memory BookListItem and the row update, so
                    // the card shows the edit without reloading the list.
                    String bookName = ((EditText) dialogView.findViewById(R.id.bookname)).getText().toString();
                    contentValues.put("bookname", bookName);
                    books.get(position).setBookName(bookName);
                    String writer = ((EditText) dialogView.findViewById(R.id.writer)).getText().toString();
                    contentValues.put("writer", writer);
                    books.get(position).setWriter(writer);
                    String genre = ((EditText) dialogView.findViewById(R.id.genre)).getText().toString();
                    contentValues.put("genre", genre);
                    books.get(position).setGenre(genre);
                    String isbn = ((EditText) dialogView.findViewById(R.id.isbn)).getText().toString();
                    contentValues.put("isbn", isbn);
                    books.get(position).setIsbn(isbn);

                    BookDatabase bookDatabase = new BookDatabase(context);
                    bookDatabase.updateWishlistItem(contentValues, id);
                    bookDatabase.close();

                    // Refresh recyclerView
                    notifyDataSetChanged();

                }
            });

        return builder.create();

    }

}
