package com.talbetec.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * One adapter supplies both rows and their section headers. getHeaderId maps each item position to
 * its section, and getHeaderView takes that same item position, not a header index, so any item of
 * a section may be the one asked for its header.
 */
public interface StickyListHeadersAdapter extends ListAdapter {
	/**
     * Get a View that displays the header data at the specified position in the
     * set. You can either create a View manually or inflate it from an XML
     * layout file. When the View is inflated, the parent View (GridView,
     * ListView...) will apply layout parameters defined in the view's layout
     * XML file.
     * <p>
     * See {@link #getView(int, View, ViewGroup)} for more information.
     * 
     * @param position
     *            The position of the item within the adapter's data set of the header item whose view we want.
     * @param convertView
     *            The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using.
     *            If it is not possible to convert this view to display the correct data, this method can create a new view.
     * @param parent
     *            The parent that this view will eventually be attached to
     * @return A View corresponding to the header at the specified position.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Get the header id associated with the specified position in the list.
     * 
     * @param position
     *            The position of the item within the adapter's data set whose header id we want.
     * @return The id of the header at the specified position.
     */
    long getHeaderId(int position);
}
