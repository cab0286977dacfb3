/*
 * Holds a view together with a flag marking it for removal.
 */
package com.talbetec.view;

import android.view.View;

public class ViewOperation {
	View view;
	boolean remove;
	public ViewOperation(View view, boolean remove) {
		this.view = view;
		this.remove = remove;
	}
}
