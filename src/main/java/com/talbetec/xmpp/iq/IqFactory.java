/*
 * Builds a Smack IQ request whose type is always SET and whose child element is a fixed, empty
 * query element in the talbetec:im:struct namespace, alongside two settable string properties.
 */
package com.talbetec.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

public class IqFactory extends IQ {

	private String nameSpace;

	private String introduce;

	/**
	 * Only nameSpace is set here; introduce stays null until setIntroduce is called.
	 */
	public IqFactory(String name) {
		this.nameSpace = name;
	};

	@Override
	public Type getType() {
		return IQ.Type.SET;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns='talbetec:im:struct'></query>";
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
}
