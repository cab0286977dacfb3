/*
 * Implements Smack's PacketExtension interface and carries a single introduce string, exposed
 * through a getter and a setter.
 */
package com.talbetec.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class OrganizationPacket implements PacketExtension {

	private String introduce;

	@Override
	public String getElementName() {
		return null;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		return null;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

}
