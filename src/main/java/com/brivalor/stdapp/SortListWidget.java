/*
 * Gives the shared sort-choice list this app's layouts; the base SortViewHolder still binds its
 * rows.
 */
package com.brivalor.stdapp;

/**
 * Sort choices of the station browser.
 */
public class SortListWidget extends com.brivalor.tritonapp.SortListWidget {

    @Override
    protected int getLayout() {
        return R.layout.stdapp_sortlist;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_sortlist_item;
    }
}
