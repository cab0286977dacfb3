/*
 * Shared namespace strings for IQ packets; both fields hold the same value.
 */
package com.talbetec.xmpp.iq;

public class NameSpace {
	public static String QUERY_STRUTS = "talbetec:im:struct";
	public static String QUERY_GROUPS = "talbetec:im:struct";
}
