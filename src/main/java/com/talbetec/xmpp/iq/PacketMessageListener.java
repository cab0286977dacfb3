/*
 * Smack packet listener that logs the XML of each packet delivered to it at verbose level.
 */
package com.talbetec.xmpp.iq;

import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class PacketMessageListener implements PacketListener  {  
    @Override  
    public void processPacket(Packet packet) {  
        Log.v("PacketMessageListener", "Packet:" + packet.toXML());  
    }  
  
}
