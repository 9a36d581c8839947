/*
 * Holds one drawer row. Title, icon and view type are fixed at construction, while
 * ActivityMain.selectFragment and refreshBookCount change the selected flag and counter and then
 * call notifyDataSetChanged.
 */
package com.selledor.mylibman;

/**
 * A drawer row. View type: 0 header, 1 section title, 2 item, 3 item with a counter.
 */
class NavDrawerItem {
    private String title;
    private int icon;
    /**
     * Starts at 0; ActivityMain sets it on rows of view type 3.
     */
    private int counter;
    private boolean selected;
    private int viewType;

    NavDrawerItem(String title, int icon, int viewType) {
        this.title = title;
        this.icon = icon;
        this.viewType = viewType;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getCounter() {
        return counter;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getViewType() {
        return viewType;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
