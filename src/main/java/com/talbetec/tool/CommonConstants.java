/*
 * Fixed string keys for the user's id and name and for the chosen interest class and concern area
 * ids and names.
 */
package com.talbetec.tool;

public class CommonConstants {
	public static final String INTEREST_CLASS_ID = "interest_class_id";
	public static final String INTEREST_CLASS_NAME = "interest_class_name";
	public static final String CONCERN_AREAS_ID = "concern_areas_id";
	public static final String CONCERN_AREAS_NAME = "concern_areas_name";
	public static final String USER_ID = "userId";
	public static final String USER_NAME = "userName";
}
