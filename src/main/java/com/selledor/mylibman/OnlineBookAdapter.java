/*
 * Fills a ListView with BookInfo results, one row per item showing title, source, authors, ISBN
 * and a thumbnail. Rows are recycled through a holder kept in each row view's tag. On every bind
 * the thumbnail resets to the no-cover image, then loads through Glide only when the item has a
 * URL and the download preference, read once at construction, is on.
 */
package com.selledor.mylibman;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

class OnlineBookAdapter extends BaseAdapter {
    private ArrayList<BookInfo> items;
    Context context;
    /**
     * Static, so all instances share it and each constructor reassigns it.
     */
    private static LayoutInflater inflater = null;
    private Boolean asyncCoverDownload;

    OnlineBookAdapter(Context context, ArrayList<BookInfo> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get the application settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        asyncCoverDownload = prefs.getBoolean("prefAsyncCoverDownload", true);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OnlineBookViewHolder holder;
        // Inflating and looking up views happens only for new rows. Recycled rows reuse the holder
        // from their tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_online_book_retrieval_alert, parent, false);
            holder = new OnlineBookViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OnlineBookViewHolder) convertView.getTag();
        }

        // Getting item from the ArrayList at its appropriate position
        BookInfo bookInfo = (BookInfo) getItem(position);

        // Title
        holder.titleView.setText(bookInfo.getTitle());

        // Source
        holder.sourceView.setText(bookInfo.getSource());

        // Writer
        holder.writerView.setText(bookInfo.getAuthors());

        // ISBN
        holder.isbnView.setText(bookInfo.getIsbn());

        // Set a no cover image before loading
        holder.thumbView.setImageResource(R.drawable.no_cover);

        // Thumb
        String url = bookInfo.getThumbnailUrl();
        // An empty URL skips the network. The placeholder and error image keep the no-cover
        // picture during a load and after a failed one.
        if (!url.equals("") && asyncCoverDownload) {
            Glide.with(context)
                    .load(url)
                    .placeholder(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .into(holder.thumbView);
        }

        // Returning the view containing ListView items
        return convertView;
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row.
     */
    private static class OnlineBookViewHolder {
        TextView titleView;
        TextView writerView;
        TextView isbnView;
        TextView sourceView;
        ImageView thumbView;

        OnlineBookViewHolder(View v) {
            titleView = (TextView) v.findViewById(R.id.title);
            writerView = (TextView) v.findViewById(R.id.writer);
            isbnView = (TextView) v.findViewById(R.id.onlineIsbn);
            sourceView = (TextView) v.findViewById(R.id.bookSource);
            thumbView = (ImageView) v.findViewById(R.id.thumb);
        }
    }
}
