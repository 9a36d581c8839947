/*
 * Binds a list of Shelf entries to checkable rows that show name, description, id, a rating taken
 * from the count, and a cover thumbnail. Checkbox clicks keep a static list of selected ids and
 * report its size to the listener, and getSelectedIds exposes that list to other code. A cover is
 * loaded from its cover-cache file when the file exists. Otherwise the no-cover image is shown
 * and, if enabled, a download is started from Open Library, LibraryThing or a Google Books lookup.
 * Preferences and API keys are read once, in the constructor, so a change takes effect only when a
 * new adapter is built.
 */
package com.selledor.mylibman;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class BookListAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    /**
     * Static, so it is replaced by an empty list each time an adapter is constructed and is read
     * through getSelectedIds without an instance.
     */
    private static ArrayList<Integer> selectedIds;
    private OnSelectionChangedListener listener;
    private Context context;
    private ArrayList<Shelf> books;
    private CoverCache coverCache;
    private RequestQueue requestQueue;
    private Boolean asyncCoverDownload;
    private String coverSource;
    private String libraryThingApiKey;
    private String googleApiKey;

    // Notified whenever the number of checked books changes
    interface OnSelectionChangedListener {
        void onSelectionChanged(int selectionCount);
    }

    BookListAdapter(Context context, ArrayList<Shelf> books, OnSelectionChangedListener listener) {
        // Each new adapter starts with no selection.
        selectedIds = new ArrayList<>();
        this.listener = listener;
        this.books = books;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requestQueue = VolleySingleton.getInstance().getRequestQueue();
        coverCache  = new CoverCache(context);

        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);

        asyncCoverDownload = prefManager.getBoolean("prefAsyncCoverDownload", true);
        coverSource = prefManager.getString("prefAsyncCoverSource", "1");

        // A blank or whitespace-only personal key falls back to the key bundled in string
        // resources. The same rule applies to the Google key below.
        libraryThingApiKey  = prefManager.getString("prefLibraryThingApiKeyPersonal", "");
        if (libraryThingApiKey.trim().equals(""))
            libraryThingApiKey = context.getResources().getString(R.string.libraryThingApiKey);

        googleApiKey  = prefManager.getString("prefGoogleApiKeyPersonal", "");
        if (googleApiKey.trim().equals(""))
            googleApiKey = context.getResources().getString(R.string.googleApiKey);
    }

    static ArrayList<Integer> getSelectedIds() {
        return selectedIds;
    }

    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the shelf's own id rather than the position, so ids stay tied to the book when the
        // list order changes.
        return books.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_booklist, parent, false);
            holder = new ViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.writerView = (TextView) convertView.findViewById(R.id.writer);
            holder.bookIdView = (TextView) convertView.findViewById(R.id.bookid);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);

            // Created once per inflated row and reused on recycling. It reads the book id from the
            // checkbox tag, so it always acts on the book currently bound to the row.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = (int) cb.getTag();

                    if(cb.isChecked()) {
                        selectedIds.add(id);
                    }
                    else {
                        // The Integer cast selects remove(Object), which removes the id value; a
                        // plain int would call remove(int) and remove by index instead.
                        selectedIds.remove((Integer)id);
                    }

                    listener.onSelectionChanged(selectedIds.size());
                }
            });

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Shelf shelf = (Shelf) getItem(position);

        // Rebound on every call, so a recycled row's listener sees this position's id.
        holder.checkBox.setTag(shelf.getId());

        holder.titleView.setText(shelf.getName());
        holder.writerView.setText(shelf.getDescription());
        holder.bookIdView.setText(String.valueOf(shelf.getId()));
        holder.ratingBar.setRating(shelf.getCount());


        // The cache key joins the id and name, so id 12 named "Dune" gives "12_Dune". Renaming a
        // shelf therefore points to a different cover file.
        String  coverFileName   =   shelf.getId() + "_" + shelf.getName();
        File coverFile  =   coverCache.getCoverFile(coverFileName);
        if(coverFile.exists())  {
            loadCoverFile(coverFile, holder.thumbView);
        } else {
            // The placeholder is set first so a recycled row does not keep the previous book's
            // cover while the download runs or if it fails.
            holder.thumbView.setImageResource(R.drawable.no_cover);
            // Downloads only when the preference is on and the code is non-empty, because each URL
            // embeds the code.
            if(asyncCoverDownload && !shelf.getCode().equals("")) {
                // "1" selects Open Library, "0" selects a Google Books volume lookup that yields a
                // thumbnail URL, and any other value falls through to LibraryThing with its
                // developer key.
                switch (coverSource) {
                    case "1":
                        loadCover("http://covers.openlibrary.org/b/isbn/" +  shelf.getCode() + ".jpg?default=false", holder.thumbView, coverFile);
                        break;
                    case "0":
                        String url = "https://www.googleapis.com/books/v1/volumes?q=isbn:" +
                                shelf.getCode() + "&key=" + googleApiKey;
                        fetchGoogleCover(url, holder.thumbView, coverFile);
                        break;
                    default:
                        loadCover("http://covers.librarything.com/devkey/" + libraryThingApiKey + "/medium/isbn/" + shelf.getCode(), holder.thumbView, coverFile);
                        break;
                }
            }
        }

        // Runs last to restore the stored state on recycled rows. setChecked does not fire the
        // click listener, so it never changes selectedIds.
        holder.checkBox.setChecked(selectedIds.contains(shelf.getId()));

        return convertView;
    }

    private void fetchGoogleCover(String bookInfoQuery, final ImageView thumbView, final File coverFile) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, and in that case no request is queued.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Query only if the connection is available
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, bookInfoQuery, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parseResponse(response);
                        }

                        // Uses the thumbnail of the first volume in the response
                        public void parseResponse(JSONObject response) {
                            try {
                                JSONArray items    =   response.getJSONArray("items");
                                JSONObject  volumeObject    =   items.getJSONObject(0);
                                JSONObject imageObject    =   volumeObject.getJSONObject("volumeInfo").getJSONObject("imageLinks");
                                String thumbnailUrl     =   imageObject.getString("thumbnail");
                                loadCover(thumbnailUrl, thumbView, coverFile);
                            } catch (Exception e) {

                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });


            // The tag lets queued requests be cancelled as a group through the request queue's
            // cancelAll.
            jsonObjReq.setTag("VOLLEY_CARD_VIEW");
            requestQueue.add(jsonObjReq);
        }
    }

    /**
     * The bitmap goes to a CoverTarget built with both the cache file and the view. Glide's memory
     * and disk caches are turned off, so each call fetches the URL again.
     */
    private void loadCover(String coverUrl, final ImageView thumbView, final File coverFile) {
        CoverTarget coverTarget = new CoverTarget(coverFile, thumbView);
        Glide.with(context)
                .load(coverUrl)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(coverTarget);
    }

    /**
     * Glide caches are bypassed here too, so a cover file rewritten on disk is read fresh rather
     * than served from a cached copy.
     */
    private void loadCoverFile(File coverFile, final ImageView thumbView) {
        Glide.with(context)
                .load(coverFile)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(thumbView);
    }

    private static class ViewHolder {
        TextView titleView;
        TextView writerView;
        TextView bookIdView;
        RatingBar ratingBar;
        CheckBox checkBox;
        ImageView thumbView;
    }
}
