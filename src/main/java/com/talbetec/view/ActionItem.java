/*
 * Immutable value whose three fields are fixed in the constructor; QuickAction builds an item view
 * from the title and icon, leaving out whichever is null.
 */
package com.talbetec.view;

import android.graphics.drawable.Drawable;

/**
 * One item of a QuickAction: the id reported on click, its title and its icon.
 */
public class ActionItem {

	private int actionId;
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
