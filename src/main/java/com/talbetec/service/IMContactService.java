/*
 * Tracks the contact list and subscription requests over the XMPP connection. Each start command
 * requests a connection. When a connection is reported, the service attaches the roster listener,
 * initializes ContacterManager, then adds a listener for incoming subscribe presences. Roster
 * callbacks refresh cached users in ContacterManager.contacters and send global broadcasts
 * (presence.changed, roster.updated, roster.deleted, roster.added) carrying a yun_user extra.
 * Subscribe requests are either answered automatically or broadcast with a notification, depending
 * on the roster's default subscription mode.
 */
package com.talbetec.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talbetec.R;
import com.talbetec.base.BaseConnectService;
import com.talbetec.chat.manager.ContacterManager;
import com.talbetec.modle.UserEntity;
import com.talbetec.tool.LogUtils;
import com.talbetec.ui.RecentPeople;

import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class IMContactService extends BaseConnectService {

	private Roster roster = null;
	private XMPPConnection conn = null;
	private static final String TAG =LogUtils.makeLogTag(IMContactService.class);
	private static int ADD_FRIEND=0;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	@Override
	public void onCreate() {
		Log.i(TAG, "IMContactService-->onCreate");
		super.onCreate();
		mNotificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder=new NotificationCompat.Builder(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "IMContactService-->onBind");
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "IMContactService-->onStartCommand");
		// Runs on every start command, unlike IMChatService, which requests the connection once in
		// onCreate.
		asyncCreateXMPPConnection();
		return super.onStartCommand(intent, flags, startId);
	}
	private void init(){
		initRoster();
	}

	private PacketListener subscriptionPacketListener = new PacketListener(){

		@Override
		public void processPacket(Packet packet) {
			Log.i(TAG, "IMContactService-->processPacket");




			Log.i(TAG, "SubscriptionMode ="+Roster.getDefaultSubscriptionMode());
			// In accept_all mode the request is answered with a subscribe sent back to the
			// requester, asking for the reverse subscription. Otherwise the full sender address is
			// broadcast under presence.subscribe.from and a notification is shown.
			if (Roster.getDefaultSubscriptionMode()
					.equals(Roster.SubscriptionMode.accept_all)) {
				 // 自动接受模式下,向对方回发订阅请求
				Presence response = new Presence(Presence.Type.subscribe);
				response.setTo(packet.getFrom());
				conn.sendPacket(response);
			}
			else {
				Intent intent=new Intent();
				intent.setAction("presence.subscribe");
				intent.putExtra("presence.subscribe.from", packet.getFrom());
				sendBroadcast(intent);
				showNotification(packet.getFrom());
			}

		}

	};

	private void addSubscriptionListener() {
	// 该过滤器只接受订阅请求
	PacketFilter filter = new PacketFilter() {
			public boolean accept(Packet packet) {
				// Only subscribe presences pass; unsubscribe, subscribed and availability
				// presences are ignored.
				return packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe;
			}
		};
		conn.addPacketListener(subscriptionPacketListener, filter);



	}
	private void initRoster() {
		roster=conn.getRoster();
		// Removing the listener first keeps it registered only once if initRoster runs again for a
		// new connection.
		roster.removeRosterListener(rosterListener);
		roster.addRosterListener(rosterListener);
		// ContacterManager is initialized after the listener is attached; the callbacks below read
		// its contacters map.
		ContacterManager.init(conn);
	}

	private RosterListener rosterListener = new RosterListener() {

		@Override
		public void presenceChanged(Presence presence) {
			Log.i(TAG, "IMContactService-->presenceChanged");
			Intent intent=new Intent();
			intent.setAction("presence.changed");
			// Presence comes from a full address; parseBareAddress turns user@server/phone into
			// user@server, which is the roster and cache key.
			String subscriber = StringUtils.parseBareAddress(presence.getFrom());
			RosterEntry entry = roster.getEntry(subscriber);
			// Only contacts that are already cached are refreshed. The extra carries the cached
			// user from before the update; for unknown senders the broadcast goes out without
			// yun_user.
			if (ContacterManager.contacters.containsKey(subscriber)) {
				intent.putExtra("yun_user", ContacterManager.contacters.get(subscriber));
				ContacterManager.contacters.remove(subscriber);
				ContacterManager.contacters.put(subscriber, ContacterManager.transEntryToUser(entry,roster));
			}
			sendBroadcast(intent);


		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {


			Log.i(TAG, "IMContactService-->entriesUpdated");
			// Sends one broadcast per address. As in presenceChanged, the extra is the old cached
			// user, and addresses that are not cached are not added to the cache.
			for (String address : addresses) {
				Intent intent=new Intent();
				intent.setAction("roster.updated");
				RosterEntry userEntry = roster.getEntry(address);
				UserEntity user = ContacterManager.transEntryToUser(userEntry,roster);
				if (ContacterManager.contacters.get(address)!=null) {
					intent.putExtra("yun_user", ContacterManager.contacters.get(address));
					ContacterManager.contacters.remove(address);
					ContacterManager.contacters.put(address, user);
				}
				sendBroadcast(intent);
			}
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			Log.i(TAG, "IMContactService-->entriesDeleted");
			for (String address : addresses) {
				Intent intent=new Intent();
				intent.setAction("roster.deleted");
				UserEntity user=null;
				// Unknown addresses still produce a broadcast, with a null yun_user.
				if (ContacterManager.contacters.containsKey(address)) {
					user=ContacterManager.contacters.get(address);
					ContacterManager.contacters.remove(address);
				}
				 intent.putExtra("yun_user", user);
		            sendBroadcast(intent);
			}
		}

		@Override
		public void entriesAdded(Collection<String> addresses) {
			Log.i(TAG, "IMContactService-->entriesAdded");
			Log.i(TAG, "IMContactService-->entriesAdded addresses="+addresses);
			// New entries are converted and broadcast but not put into contacters.
			for (String address : addresses) {
				Intent intent=new Intent();
				intent.setAction("roster.added");
				Log.v(TAG, "userEntry ="+address);
				RosterEntry userEntry = roster.getEntry(address);
				Log.v(TAG, "userEntry ="+userEntry);
				UserEntity user = ContacterManager.transEntryToUser(userEntry,roster);
				intent.putExtra("yun_user", user);
				sendBroadcast(intent);
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.i(TAG, "IMContactService-->onDestroy");
		// conn stays null if no connection was ever reported, so the listener is removed only when
		// one was actually registered.
		if (conn != null) {
			conn.removePacketListener(subscriptionPacketListener);
		}
		ContacterManager.destroy();
		super.onDestroy();
	}

	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		if (conn!=null) {
			this.conn=conn;
			// Roster setup runs before the subscription listener is added.
			init();
			addSubscriptionListener();
		}
		
	}
	
	/**
	 * Posts under R.id.notification, the same id IMChatService uses, so a friend request and a
	 * chat notification replace each other. parseName gives the local part: user@server/pc becomes
	 * user. Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras the
	 * latest request overwrites.
	 */
	private void showNotification(String from) {
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        mBuilder.setSmallIcon(R.drawable.notifcation_message);
        mBuilder.setContentTitle(getString(R.string.validation_message));
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.drawable.yun_icon));
        mBuilder.setContentText(StringUtils.parseName(from)
                +getString(R.string.add_friend_request));
        Intent resultIntent = new Intent(this, RecentPeople.class);
        resultIntent.putExtra("userId", from);
		resultIntent.putExtra("userName", StringUtils.parseName(from));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(R.id.notification, mBuilder.getNotification());
    }

}
