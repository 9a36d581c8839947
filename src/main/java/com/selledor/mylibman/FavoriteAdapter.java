/*
 * Shows a list of BookListItem entries as cards with name, writer, genre, ISBN, rating and a
 * cover. A cover is first looked for as a file in CoverCache, keyed by book id and name. If that
 * file is missing, a placeholder is shown, and when the download preference allows it and the book
 * has an ISBN, a remote image is requested from the source chosen in preferences. For Google, a
 * JSON lookup through the shared Volley queue comes first, to find the thumbnail URL. Preferences
 * and API keys are read once in the constructor. Tapping a card opens fragment 2 for that book,
 * while the remove button clears the favorite value in BookDatabase and drops the row.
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

import org.json.JSONObject;

class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

    private Context context;
    /**
     * This is the caller's list, not a copy, so removeBook shrinks the caller's list as well.
     */
    private ArrayList<BookListItem> books;
    private RequestQueue requestQueue;
    private CoverCache coverCache;
    /**
     * Defaults to true when the preference has never been stored.
     */
    private Boolean asyncCoverDownload;
    /**
     * "0" selects Google, "1" (the default) selects Open Library, and any other value selects
     * LibraryThing.
     */
    private String coverSource;
    private String libraryThingApiKey;
    private String googleApiKey;

    FavoriteAdapter(Context context, ArrayList<BookListItem> books) {
        this.context = context;
        this.books = books;
        requestQueue = VolleySingleton.getInstance().getRequestQueue();
        coverCache = new CoverCache(context);

        // Get the application settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        asyncCoverDownload = prefs.getBoolean("prefAsyncCoverDownload", true);
        coverSource = prefs.getString("prefAsyncCoverSource", "1");

        // A personal key wins unless it is blank. A value of "  " trims to "", so the key bundled
        // in resources is used instead.
        libraryThingApiKey = prefs.getString("prefLibraryThingApiKeyPersonal", "");
        if (libraryThingApiKey.trim().equals("")) {
            libraryThingApiKey = context.getResources().getString(R.string.libraryThingApiKey);
        }

        googleApiKey = prefs.getString("prefGoogleApiKeyPersonal", "");
        if (googleApiKey.trim().equals("")) {
            googleApiKey = context.getResources().getString(R.string.googleApiKey);
        }
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_mylist_card_favorite, parent, false);
        return new FavoriteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        holder.bookNameView.setText(books.get(position).getBookName());
        holder.writerView.setText(books.get(position).getWriter());
        holder.genreView.setText(books.get(position).getGenre());
        holder.isbnView.setText(books.get(position).getIsbn());
        holder.ratingBar.setRating(books.get(position).getRating());

        // For example, id 42 and name "Dune" give the key "42_Dune". Renaming a book changes the
        // key, so a cover saved under the old name is no longer found.
        String cacheKey = books.get(position).getId() + "_" + books.get(position).getBookName();
        File file = coverCache.getCoverFile(cacheKey);
        if(file.exists()) {
            // Both of Glide's caches are bypassed, so the file is read fresh each time and a
            // rewritten cover shows its new contents.
            Glide.with(context).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.coverView);

        } else {
            // The placeholder goes in first so a recycled holder does not keep the previous book's
            // cover while a download runs or after it fails.
            holder.coverView.setImageResource(R.drawable.no_cover);

            // An empty ISBN skips all three sources, because every URL below is built from it.
            if (asyncCoverDownload && !books.get(position).getIsbn().equals("")) {
                switch(coverSource) {
                    case "0":
                        loadGoogleCover("https://www.googleapis.com/books/v1/volumes?q=isbn:" + books.get(position).getIsbn() + "&key=" + googleApiKey, holder.coverView, file);
                        break;
                    case "1":
                        // default=false asks Open Library not to serve its generic image, so a
                        // missing cover ends as a failed load and the placeholder stays.
                        loadCover("http://covers.openlibrary.org/b/isbn/" + books.get(position).getIsbn() + ".jpg?default=false", holder.coverView, file);
                        break;
                    default:
                        loadCover("http://covers.librarything.com/devkey/" + libraryThingApiKey + "/medium/isbn/" + books.get(position).getIsbn(), holder.coverView, file);
                }
            }
        }
    }

    /**
     * Sends the request only if a network is connected or connecting. With no network, nothing
     * happens and the placeholder remains.
     */
    private void loadGoogleCover(String url, final ImageView imageView, final File file) {
        // Check network connection
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // Creating volley request obj
            JsonObjectRequest coverRequest = new JsonObjectRequest(Request.Method.GET,
                    url, null,
                    new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            parseCover(response);
                        }

                        public void parseCover(JSONObject jsonResponse) {
                            try {
                                // Takes the first item's volumeInfo.imageLinks.thumbnail. If any
                                // step is absent, such as a response with no items or a volume
                                // with no imageLinks, a JSONException lands in the empty catch and
                                // the placeholder stays.
                                String url = jsonResponse.getJSONArray("items").getJSONObject(0).getJSONObject("volumeInfo").getJSONObject("imageLinks").getString("thumbnail");
                                loadCover(url, imageView, file);
                            } catch (Exception ex) {
                            }
                        }
                    }, new Response.ErrorListener() {
                // Request errors are dropped, so the placeholder stays.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Add the request to the RequestQueue.
            coverRequest.setTag("VOLLEY_CARD_VIEW");
            // The tag lets all requests made here be cancelled as a group through the queue.
            requestQueue.add(coverRequest);
        }
    }

    /**
     * Loads the URL as a bitmap with caching off and passes it to a CoverTarget, which is given
     * both the destination file and the view.
     */
    private void loadCover(String url, ImageView view, File file) {
        CoverTarget target = new CoverTarget(file, view);
        Glide.with(context)
                .load(url).asBitmap()
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(target);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Removing from the list before notifyItemRemoved keeps getItemCount in step with the
     * animation. Later rows shift down by one position.
     */
    private void removeBook(int position) {
        books.remove(position);
        notifyItemRemoved(position);
    }

    class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView bookNameView;
        TextView writerView;
        ImageView coverView;
        TextView genreView;
        TextView isbnView;
        RatingBar ratingBar;
        ImageButton removeButton;

        FavoriteViewHolder(View itemView) {
            super(itemView);

            bookNameView = (TextView) itemView.findViewById(R.id.bookname);
            writerView = (TextView) itemView.findViewById(R.id.writer);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            genreView = (TextView) itemView.findViewById(R.id.genre);
            isbnView = (TextView) itemView.findViewById(R.id.isbn);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating);
            removeButton = (ImageButton)itemView.findViewById(R.id.remove);

            removeButton.setOnClickListener(this);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current adapter position is used because removals shift rows after
                    // binding.
                    int pos = getAdapterPosition();
                    // A row that is being removed has no position.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // currentId is set before the fragment switch. The cast means the adapter
                    // works only when its context is an ActivityMain.
                    ActivityMain.currentId = books.get(pos).getId();
                    ((ActivityMain) context).selectFragment(2, null);
                }
            });
        }


        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // A second tap while the card is being removed finds no position.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }

            // Only the favorite value is written, as 0. Other stored values for the book are left
            // untouched.
            ContentValues myContentValues = new ContentValues();
            myContentValues.put("favorite", 0);
            // A database object is opened and closed for each tap.
            BookDatabase bookDatabase = new BookDatabase(context);
            bookDatabase.updateBookValues(myContentValues, books.get(pos).getId());
            bookDatabase.close();

            // pos is read before the database call and reused here, so the row removed is the one
            // that was updated.
            removeBook(pos);
        }
    }
}
