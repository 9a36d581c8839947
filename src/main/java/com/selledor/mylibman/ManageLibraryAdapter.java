/*
 * Turns a list of string maps into a sectioned menu, using each map's "key" value to pick the row
 * type. Key "1" builds a non-clickable section header showing "name". Key "0" builds an item with
 * name and "desc", and key "2" builds the same but hides its divider. Any other key gives an item
 * row showing only the name.
 */
package com.selledor.mylibman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

class ManageLibraryAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> list;

    ManageLibraryAdapter(Context context, ArrayList<HashMap<String,String>> list) {
        this.list   =   list;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are valid only while the list order is unchanged.
        return position;
    }
    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi;
        // Rows are inflated fresh on every call and convertView is ignored, so the holder is only
        // a local grouping of views.
        ViewHolder holder = new ViewHolder();

        // Key "1" marks a section header row
        if (list.get(position).get("key").equals("1")) {
            vi = inflater.inflate(R.layout.listrow_manage_library_section, parent, false);
            holder.titleView = (TextView) vi.findViewById(R.id.sectionTitle);
        } else {
            vi = inflater.inflate(R.layout.listrow_manage_library, parent, false);
            holder.titleView = (TextView) vi.findViewById(R.id.itemTitle);
            holder.descView = (TextView) vi.findViewById(R.id.itemDesc);
            holder.dividerView  =   vi.findViewById(R.id.divider);
        }

        HashMap<String, String> map = list.get(position);
        holder.titleView.setText(map.get("name"));
        if (map.get("key").equals("0")) {
            holder.descView.setText(map.get("desc"));

        }
        else if (map.get("key").equals("2")) {
            holder.descView.setText(map.get("desc"));
            holder.dividerView.setVisibility(View.GONE);
        }
        return vi;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report disabled, so the list view does not treat them as selectable or
        // clickable.
        return !list.get(position).get("key").equals("1") && super.isEnabled(position);
    }

    private static class ViewHolder {
        TextView titleView;
        TextView descView;
        View dividerView;
    }
}
