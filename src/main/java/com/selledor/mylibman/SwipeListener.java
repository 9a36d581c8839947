/*
 * Callbacks a touch handler calls when it recognises a horizontal swipe.
 */
package com.selledor.mylibman;

interface SwipeListener {
    void onSwipeRight();
    void onSwipeLeft();
}
