/*
 * Lists the occupants of one multi-user chat room, identified by the roomId extra. onCreate
 * requests a connection from the base activity and sets up the list and its adapter.
 * onConnectionFinished stores the connection and calls loadGroupMenbers, which registers a
 * participant listener and then joins the room using the local user name as nickname. Each
 * presence packet schedules showMenbers on the UI thread, where every occupant JID is cut down to
 * its resource part and the adapter's list is replaced. loadMembers sends a discovery info query
 * to the room and prints the identities in the reply.
 */
package com.talbetec.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.adapter.GroupMenberAdapter;
import com.talbetec.base.BaseConnectActivity;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverInfo;

/**
 * 群聊成员查看页面
 * 
 * */
public class GroupMenbers extends BaseConnectActivity implements View.OnClickListener  {
	
	private static String TAG = GroupMenbers.class.getSimpleName();
	private ImageButton fun_back;
	private ImageButton btn_fun_more;
	private TextView view_title;
	private ListView member_list;
	/**
	 * The adapter is both the list's data source and its item-click listener.
	 */
	private GroupMenberAdapter adapter;
	
	private XMPPConnection conn = null;
	
	/**
	 * Holds the occupant JIDs last read. It is empty until loadGroupMenbers succeeds.
	 */
	Iterator<String> occupants;
	
	private String roomId = "";
	private String roomName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(this,Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getApplicationContext(), share.getId(), share.getName());
		setContentView(R.layout.group_member);
		
		asyncCreateXMPPConnection();
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	public void findViews() {
		fun_back = (ImageButton) findViewById(R.id.btn_fun_back);
		btn_fun_more = (ImageButton) findViewById(R.id.btn_fun_next);
		view_title = (TextView) findViewById(R.id.view_title);
		member_list = (ListView) findViewById(R.id.menber_list);
		
		// INVISIBLE rather than GONE keeps the button's space, so the header layout does not
		// shift.
		btn_fun_more.setVisibility(View.INVISIBLE);
	}

	@Override
	public void initValues() {
		view_title.setText(R.string.title_look_group_menbers);
		
		roomId = getIntent().getStringExtra("roomId");
		roomName = getIntent().getStringExtra("roomName");
		
		adapter = new GroupMenberAdapter(this);
		member_list.setAdapter(adapter);
		member_list.setOnItemClickListener(adapter);
	}

	@Override
	public void bindEvent() {
		fun_back.setOnClickListener(this);
	}
	
	private void loadMembers(){
		// Builds a service-discovery info GET addressed to the room JID.
		DiscoverInfo iq = new DiscoverInfo();
		iq.setType(IQ.Type.GET);
		iq.setTo(roomId);
		// The collector, filtered on this request's packet ID, is created before sending so that a
		// fast reply is not missed.
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		conn.sendPacket(iq);
		// Waits up to the configured reply timeout and returns null when no matching packet
		// arrives.
		IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling removes the collector from the connection, so it stops buffering packets.
		collector.cancel();

		// Only a non-error reply of type DiscoverInfo is examined.
		if (response != null && !response.getType().equals(IQ.Type.ERROR) && response instanceof DiscoverInfo) {
			DiscoverInfo discoverInfo = (DiscoverInfo) response;
			
	        Iterator<DiscoverInfo.Identity> identityIt = discoverInfo.getIdentities();  
	        while (identityIt.hasNext()) {
	            DiscoverInfo.Identity identity = identityIt.next();
	            System.out.println("identity name -> " + identity.getName());
	            System.out.println("identity category -> " + identity.getCategory());
	            System.out.println("identity type -> " + identity.getType());
	        }
		}
		System.out.println(response.toXML());
	}
	
	private void loadGroupMenbers(){
		Log.v(TAG, "----loadGroupMenbers----");
		
		// parseName takes the local part of the full user JID for use as the room nickname, e.g.
		// "user1@host/res" gives "user1".
		String userName = StringUtils.parseName(conn.getUser());
		try {
			// Declared final so that the anonymous listener below can capture it.
			final MultiUserChat muc = new MultiUserChat(conn, roomId);
			// Smack takes in the occupants' presences on its own thread, some after join returns,
			// so the list is read again on the UI thread after each one.
			muc.addParticipantListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMenbers(muc);
						}
					});
				}
			});
			// Joining is needed because the occupant list is built from room presence, which only
			// members receive. No history: the open chat's listener would store it again.
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxStanzas(0);
			// Blocks until the room answers or the reply timeout passes, and throws XMPPException
			// on an error or no response.
			muc.join(userName, null, history, SmackConfiguration.getPacketReplyTimeout());
		} catch (XMPPException e) {
			// Failures are only logged, and the list keeps whatever the adapter held.
			Log.v(TAG, "XMPPException "+e.getMessage());
		}
	}

	private void showMenbers(MultiUserChat muc) {
		// The iterator is stored in the field and drained by the loop below, so it is exhausted
		// once this method returns.
		occupants = muc.getOccupants();
		
		List<String> names = new ArrayList<String>();
		while(occupants.hasNext()){
			String name = occupants.next();
			name = (String) name.subSequence(name.indexOf("/")+1, name.length());
			Log.i(TAG, "成员名字;"+name);
			names.add(name);
		}
		// The whole list is replaced on each presence, so repeated packets for one occupant add no
		// duplicates.
		adapter.setList(names);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_fun_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		// A null connection only shows a toast, and the member list stays as initialised.
		if (conn != null) {
			this.conn = conn;
			loadGroupMenbers();
		} else {
			Toast.makeText(
					GroupMenbers.this,
					R.string.error_login_server_not_connected,
					Toast.LENGTH_SHORT).show();
		}
	}

}
