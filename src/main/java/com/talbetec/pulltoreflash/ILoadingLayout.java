/*
 * Declares the setters a pull-to-refresh loading indicator offers for its last-updated, pull,
 * release and refreshing labels, its drawable and its text typeface.
 */
package com.talbetec.pulltoreflash;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setLastUpdatedLabel(CharSequence label);

	public void setLoadingDrawable(Drawable drawable);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	void setTextTypeface(Typeface tf);

}
