package com.selledor.mylibman;

/** Constants for Shelves */
public final class ShelfConstants {

    // Shelf names
    static final String[] shelfNames = {"favorite", "reading", "loaned", "wishlist"};

    // Flag values
    static final String[] flagValues = {"0", "1"};

}
