/*
 * An in-band registration request for Smack. The setters store optional fields, and
 * getChildElementXML writes each non-null field, XML-escaped, as a child of the jabber:iq:register
 * query, followed by any packet extensions.
 */
package com.talbetec.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 注册（jabber:iq:register），带真实姓名和角色
 */
public class MyRegistration extends IQ {
	private String username;
	private String password;
	private String name;
	private String role;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"jabber:iq:register\">");
		// Null fields are left out entirely, so the server sees only what was set; an empty string
		// still yields an empty element.
		if (username != null) {
			buf.append("<username>").append(StringUtils.escapeForXML(username)).append("</username>");
		}
		if (password != null) {
			buf.append("<password>").append(StringUtils.escapeForXML(password)).append("</password>");
		}
		if (name != null) {
			buf.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
		}
		if (role != null) {
			buf.append("<role>").append(StringUtils.escapeForXML(role)).append("</role>");
		}
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}
}
