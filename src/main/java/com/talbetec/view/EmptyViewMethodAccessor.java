/*
 * Declares the two empty-view setters that implementing views must provide.
 */
package com.talbetec.view;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);

}
