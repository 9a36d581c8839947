/*
 * Drives the navigation drawer list, where each NavDrawerItem's view type picks its layout. Type 0
 * is a header, 1 is a section title with a divider, 2 and above are clickable entries, and 3 is an
 * entry that also shows a counter. Clicking an entry at a position other than selectedPosition
 * calls ActivityMain.selectFragment with that position, so list positions serve as fragment
 * numbers. Row highlighting follows each item's isSelected flag at bind time, not
 * selectedPosition.
 */
package com.selledor.mylibman;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.NavDrawerViewHolder> {

    private Context context;
    private ArrayList<NavDrawerItem> items;
    /**
     * Static, so it is shared by every adapter instance, and each new adapter overwrites it with
     * its initial position.
     */
    static int selectedPosition;

    NavDrawerAdapter(Context context, ArrayList<NavDrawerItem> items, int initialPosition) {
        this.context = context;
        this.items = items;
        NavDrawerAdapter.selectedPosition = initialPosition;
    }

    class NavDrawerViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        TextView counterView;
        TextView sectionTitleView;
        View dividerView;
        int viewType;

        NavDrawerViewHolder(View itemView, int type) {
            super(itemView);
            viewType = type;
            // Types 2 and up share one layout. Only type 3 looks up the counter, so counterView
            // stays null for other entry types.
            if (viewType >= 2) {
                titleView = (TextView) itemView.findViewById(R.id.title);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                if (viewType == 3) {
                    counterView = (TextView) itemView.findViewById(R.id.counter);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        // A tap on the position held in selectedPosition does nothing.
                        // selectedPosition itself is not updated here.
                        if (pos != selectedPosition) {
                            ((ActivityMain) context).selectFragment(pos, null);
                        }
                    }
                });
            } else if (viewType == 1) {
                // A header (type 0) finds no views, and onBindViewHolder binds nothing for it.
                sectionTitleView = (TextView) itemView.findViewById(R.id.sectiontitle);
                dividerView = (View) itemView.findViewById(R.id.divider);

            }
        }
    }

    @Override
    public NavDrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a negative view type, since no branch below matches it.
        NavDrawerViewHolder viewHolder = null;

        if (viewType >= 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navdrawer_item, parent, false);
            viewHolder = new NavDrawerViewHolder(v, viewType);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navdrawer_section, parent, false);
            viewHolder = new NavDrawerViewHolder(v, viewType);
        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navdrawer_header, parent, false);
            viewHolder = new NavDrawerViewHolder(v, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NavDrawerViewHolder holder, int position) {
        if (holder.viewType >= 2) {
            holder.titleView.setText(items.get(position).getTitle());
            holder.iconView.setImageResource(items.get(position).getIcon());

            if (holder.viewType == 3) {
                // Locale.US keeps the digits ASCII whatever the device locale is, so 12 always
                // shows as "12".
                holder.counterView.setText(String.format(Locale.US, "%d", items.get(position).getCounter()));
                // Show the counter box; only rows of this type have counters
                holder.counterView.setVisibility(View.VISIBLE);
            }

            // Both branches are needed: without resetView, a recycled row would keep another row's
            // highlight.
            if (items.get(position).isSelected()) {
                highlightView(holder.itemView);
            } else {
                resetView(holder.itemView);
            }
        } else if (holder.viewType == 1) {
            holder.sectionTitleView.setText(items.get(position).getTitle());
            // A section row at position 1 hides its divider, while sections elsewhere show it.
            if (position == 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                // A recycled first section row still has its divider hidden.
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Uses the selected background, and tints both the title text and the icon with the same
     * selected-text colour.
     */
    private void highlightView(View clickedView) {
        if (clickedView != null) {
            clickedView.setBackgroundColor(ContextCompat.getColor(context, R.color.navdrawer_item_selected_bg));
            TextView titleView = (TextView) clickedView.findViewById(R.id.title);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.navdrawer_item_selected_text));
            ImageView iconView = (ImageView) clickedView.findViewById(R.id.icon);
            iconView.setColorFilter(ContextCompat.getColor(context, R.color.navdrawer_item_selected_text), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Restores the selector background and colour state list, and tints the icon a fixed opaque
     * grey. This undoes everything highlightView changes.
     */
    private void resetView(View clickedView) {
        if (clickedView != null) {
            clickedView.setBackgroundResource(R.drawable.list_selector_nav_drawer);
            TextView titleView = (TextView) clickedView.findViewById(R.id.title);
            titleView.setTextColor(ContextCompat.getColorStateList(context, R.color.list_selector_nav_drawer_text));
            ImageView iconView = (ImageView) clickedView.findViewById(R.id.icon);
            iconView.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
        }
    }
}
