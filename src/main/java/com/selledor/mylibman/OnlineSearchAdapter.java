/*
 * Shows online search results as numbered rows with title, authors, ISBN and a cover thumbnail
 * loaded by Glide. Rows are recycled through a ViewHolder that looks up its views once when the
 * row is inflated. Whether thumbnails load at all depends on the async cover download preference,
 * which is read once in the constructor.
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

class OnlineSearchAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    private ArrayList<BookInfo> results;
    Context context;
    private Boolean asyncCoverDownload;

    OnlineSearchAdapter(Context ctx, ArrayList<BookInfo> results) {
        this.results    =   results;
        this.context    =   ctx;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(ctx);
        asyncCoverDownload = prefManager.getBoolean("prefAsyncCoverDownload", true);
    }

    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, because BookInfo entries here carry no id of their own.
        return position;
    }
    @Override

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder  holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_onlinebookretrieval, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookInfo book = (BookInfo) getItem(position);
        holder.titleView.setText(book.getTitle());


        // The serial number is one-based, so position 0 shows "#1".
        holder.serialNoView.setText("#" + (1+position));
        holder.writerView.setText(book.getAuthors());
        holder.isbnView.setText(book.getIsbn());

        // Resetting the image clears any cover left from a recycled row, and it is what remains
        // when no URL is present or downloads are turned off.
        holder.thumbView.setImageResource(R.drawable.no_cover);

        String  thumbnailUrl    =   book.getThumbnailUrl();

        // An empty thumbnail URL skips loading. Glide's placeholder and error image are the same
        // no-cover drawable, so a failed load looks the same as having no cover.
        if(!thumbnailUrl.equals("") && asyncCoverDownload) {
            Glide.with(context)
                    .load(thumbnailUrl)
                    .placeholder(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .into(holder.thumbView);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView writerView;
        TextView isbnView;
        TextView serialNoView;
        ImageView thumbView;

        /**
         * Called once per inflated row, so the findViewById lookups are not repeated when the row
         * is recycled.
         */
        ViewHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.title);
            writerView = (TextView) convertView.findViewById(R.id.writer);
            isbnView = (TextView) convertView.findViewById(R.id.onlineIsbn);
            serialNoView = (TextView) convertView.findViewById(R.id.serialNo);
            thumbView = (ImageView) convertView.findViewById(R.id.thumb);
        }
    }
}
