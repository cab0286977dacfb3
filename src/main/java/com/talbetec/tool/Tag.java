package com.talbetec.tool;

/**
 * TAG is the string "com.talbetec.tool", set when the interface loads.
 */
public interface Tag {
	// Log tag: the name of this package.
	public static final String TAG = Tag.class.getPackage().getName();
}
