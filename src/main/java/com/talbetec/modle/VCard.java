package com.talbetec.modle;

/**
 * The smackx vCard (XEP-0054): new VCard() and load(connection, user).
 */
public class VCard extends org.jivesoftware.smackx.packet.VCard {
}
