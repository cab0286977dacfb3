/*
 * Lists the chat rooms hosted on the connected server's conference services and opens the room
 * screen when one is tapped. initValues asks the base fragment for a connection, and
 * onConnectionFinished stores it and calls initChatRoomList. With a connection held,
 * initChatRoomList goes straight to updateHostRoom. updateHostRoom uses getConferenceServices to
 * find the room services, collects each service's hosted rooms into roominfos, switches between
 * the list and the empty-state text, and hands the list to the adapter. onItemClick reads that
 * same list by position.
 */
package com.talbetec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.adapter.GroupAdapter;
import com.talbetec.base.BaseConnectFragment;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * 群聊组件
 * 
 * */
public class GroupsFragment extends BaseConnectFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener{

	private String TAG = GroupsFragment.class.getSimpleName();
	private View mContentView;
	private ListView group_list;
	private GroupAdapter adapter;
	private TextView no_data;
	
	private XMPPConnection conn = null;
	
	/**
	 * Null until updateHostRoom runs, and rebuilt on each run.
	 */
	private List<HostedRoom> roominfos;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePreferenceUtil share = new SharePreferenceUtil(getActivity(),Config.SHARE_FILE);
		CrittercismTool.initCrittercism(getActivity().getApplicationContext(), share.getId(), share.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root's layout attributes are not applied and
		// the container sets its size.
		mContentView = inflater.inflate(R.layout.group_layout, null);
		
		// Views are found first because bindEvent and the adapter setup use them. initValues comes
		// last because it starts the connection.
		findViews();
		bindEvent();
		initValues();
		
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void findViews() {
		group_list = (ListView) mContentView.findViewById(R.id.group_list);
		no_data = (TextView) mContentView.findViewById(R.id.no_recent_people);
		
		// The list has an adapter from the start, so it can be filled whenever the rooms arrive.
		adapter = new GroupAdapter(getActivity());
		group_list.setAdapter(adapter);
	}

	@Override
	public void initValues() {
		asyncCreateXMPPConnection();
	}

	@Override
	public void bindEvent() {
		group_list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bounds check ignores positions past the loaded rooms.
		if(position<roominfos.size()){
			HostedRoom room = roominfos.get(position);
			
			Intent toChatFun = new Intent(getActivity(), MultiRoomActivity.class);
			// Uses the same "roomId" and "roomName" extra keys that the group info and member
			// pages read.
			toChatFun.putExtra("roomId", room.getJid());
			toChatFun.putExtra("roomName", room.getName());
			startActivity(toChatFun);
		}
	}

	/**
	 * 初始化群聊列表
	 * 
	 * */
	private void initChatRoomList() {
		// A null connection leads to a background task that asks BaseXmpp for one.
		if (conn == null) {
			// 若未登录
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					// Runs off the UI thread. The returned code, 0 or 1, tells onPostExecute
					// whether a connection came back.
					conn = BaseXmpp.getConnection(getActivity());
					if (conn == null) {
						return 0;// 未登录成功
					} else {
						return 1;// 登录成功
					}
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);

					// Runs on the UI thread: code 0 shows the not-connected toast and code 1 loads
					// the rooms.
					switch (result) {
					case 0:// 若未登录
						Toast.makeText(getActivity(),
								R.string.error_login_server_not_connected,
								Toast.LENGTH_SHORT).show();
						break;
					case 1:// 已登录
						updateHostRoom();
						break;
					default:
						break;
					}
				}

			};
		}else{
			// When called from onConnectionFinished, conn has just been set, so this branch is
			// taken.
			updateHostRoom();
		}
	}
	
	private void updateHostRoom(){
		String serviceName;
		// A fresh list on each call keeps repeated loads from duplicating rooms.
		roominfos = new ArrayList<HostedRoom>();
		List<String> services;
		try {
			services = getConferenceServices(conn.getServiceName(),conn);
			// Rooms are appended service by service. For example, services with 3 and 2 rooms give
			// 5 entries, the first service's rooms first.
			for(Object service:services){
				serviceName = (String) service;
				Collection<HostedRoom> rooms = MultiUserChat.getHostedRooms(conn, serviceName);
				for(HostedRoom room : rooms){
					roominfos.add(room);
				}
			}
			
			// An empty result hides the list with INVISIBLE and shows the no-data text in its
			// place.
			if(roominfos.size()<=0){
				group_list.setVisibility(View.INVISIBLE);
				no_data.setVisibility(View.VISIBLE);
			}else{
				group_list.setVisibility(View.VISIBLE);
				no_data.setVisibility(View.INVISIBLE);
			}
			
			adapter.setList(roominfos);
		} catch (Exception e) {
			Log.v(TAG,"Exception in queryGroup =" + e.getMessage());
		}
	}
	
	/**
	 * Asks the server for its discovery items. An item whose id starts with "conference" or
	 * "private" is accepted on its name alone. Any other item is sent an info query and kept only
	 * if it advertises the MUC feature. For example, "conference.host" is taken without a query,
	 * while "pubsub.host" is queried and dropped unless it supports MUC.
	 */
	public List<String> getConferenceServices(String server,XMPPConnection connection) throws Exception {
		List<String> answer = new ArrayList<String>();
		
		ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
		DiscoverItems items = discoManager.discoverItems(server);
		// Look for the conference service among the items
		for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
			DiscoverItems.Item item = it.next();
			
			if(item.getEntityID().startsWith("conference")||item.getEntityID().startsWith("private")){
				answer.add(item.getEntityID());
			}else{
				try {
					DiscoverInfo info = discoManager.discoverInfo(item.getEntityID());
					if (info.containsFeature("http://jabber.org/protocol/muc")) {
						answer.add(item.getEntityID());
					}
				} catch (XMPPException e) {
					Log.v(TAG,"XMPPException getConferenceServices ="+ e.getMessage());
				}
			}
		}
		return answer;
	}
	

	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		// A null connection shows a toast and leaves the room list unloaded.
		if (conn != null) {
			this.conn = conn;
			initChatRoomList();
		} else {
			Toast.makeText(
					getActivity(),
					R.string.error_login_server_not_connected,
					Toast.LENGTH_SHORT).show();
		}
	}

}
