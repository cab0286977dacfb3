package com.talbetec.pulltoreflash;

import android.view.View;

/**
 * Gives PullToRefreshBase direct access to the empty view methods.
 */
public interface EmptyViewMethodAccessor {

    /**
     * Sets the empty view directly, bypassing PullToRefreshBase.
     * 
     * @param view - the empty view.
     */
    public void setEmptyViewInternal(View view);

    /**
     * Should call PullToRefreshBase.setEmptyView() which will then automatically call
     * through to setEmptyViewInternal().
     * 
     * @param view - the empty view.
     */
    public void setEmptyView(View view);

}
