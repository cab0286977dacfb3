/*
 * Keeps an XMPP chat session running in the background. Once the base service reports a
 * connection, it registers a message listener, a roster-exchange listener and a file-transfer
 * listener, then announces available presence. Listener callbacks arrive off the main thread and
 * are posted to the handler. The handler turns text messages into messageMap entries,
 * notifications and stored history, and accepts file transfers into the receive folder. A timer
 * polls each transfer until it ends, then stores the file as an image or voice message and
 * broadcasts it locally. messageMap and MChatManager's collections are static state shared with
 * the rest of the app.
 */
package com.talbetec.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.talbetec.R;
import com.talbetec.base.BaseConnectService;
import com.talbetec.chat.manager.MChatManager;
import com.talbetec.db.MessageSQLService;
import com.talbetec.modle.MessageEntity;
import com.talbetec.tool.ClippingPicture;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.SingleChatActivity;
import com.talbetec.ui.TalbeTecIm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.RemoteRosterEntry;
import org.jivesoftware.smackx.RosterExchangeListener;
import org.jivesoftware.smackx.RosterExchangeManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * 文件接收为:Config.TALKSOUND_FILE
 */
public class IMChatService extends BaseConnectService {
	private static final String TAG =LogUtils.makeLogTag(IMChatService.class);
	private FileTransferManager fileTransferManager = null;
	private Context mContext = this;
	private XMPPConnection conn = null;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private static final int MSG_TYPE_RECEIVED = 1;
	private static final int FILE_TYPE_RECEIVED = 2;
	/**
	 * Unread text messages grouped by bare sender address. doMessageReceiced creates it lazily,
	 * and this class never clears it; it is public and static so other components can read it.
	 */
	public static HashMap<String, ArrayList<MessageEntity>> messageMap;
	private SharePreferenceUtil share;
	/**
	 * The last file message stored by a transfer timer; each transfer writes it from its own timer
	 * thread.
	 */
	private MessageEntity detailEntity;
	private TalbeTecIm application;
	@Override
	public void onCreate() {
		super.onCreate();
		// Supplies the user id, the display name and the group-chat flag that are read when
		// messages arrive.
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		application = (TalbeTecIm) getApplication();
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder=new NotificationCompat.Builder(this);
		// The connection is requested here, not in onStartCommand as IMContactService does, so it
		// is requested once per service instance.
		asyncCreateXMPPConnection();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "IMChatService-->onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "IMChatService-->onBind");
		return null;
	}






	/**
	 * Needs conn to be set and is called from onConnectionFinished. It replaces MChatManager's
	 * chatThreads and message_pool with empty collections, discarding any left from an earlier
	 * connection.
	 */
	private void initChatManager() {
		addPacketListener();
		addRosterExchangeListener();
	fileTransferManager = new FileTransferManager(conn);
	fileTransferManager.addFileTransferListener(new RecFileTransferListener());
		MChatManager.chatThreads = new HashMap<>();
		MChatManager.message_pool = new ArrayList<>();
		// 监听器加好后才上线：服务器这时送出离线期间收到的消息
		conn.sendPacket(new Presence(Presence.Type.available));
	}

	/**
	 * 处理好友交换请求,把收到的条目加入花名册
	 */
				private void addRosterExchangeListener() {
					RosterExchangeManager rem = new RosterExchangeManager(conn);
					final Roster roster = conn.getRoster();
					RosterExchangeListener rosterExchangeListener = new RosterExchangeListener() {
						// Each offered entry is added to the roster; if one entry fails, the error
						// is logged and the loop moves on to the next.
						public void entriesReceived(String from, Iterator remoteRosterEntries) {
				            Log.v(TAG, "from ----" + from + "  收到好友添加请求----");
							while(remoteRosterEntries.hasNext()){
								try {
									RemoteRosterEntry remoteRosterEntry=(RemoteRosterEntry) remoteRosterEntries.next();

								        System.out.println(remoteRosterEntry);
										
										Log.v(TAG, "remoteRosterEntry= ----" + remoteRosterEntry.getUser());
										Log.v(TAG, "remoteRosterEntry Name=" + remoteRosterEntry.getName());
										Log.v(TAG, "remoteRosterEntry Name=" + remoteRosterEntry.getGroupNames());
										
										roster.createEntry(remoteRosterEntry.getUser(), 
		                                        remoteRosterEntry.getName(), remoteRosterEntry
		                                                .getGroupArrayNames());
					                    Log.v(TAG, "from ----" + from + " 添加好友成功---");
								} catch (XMPPException e) {
									Log.v(TAG, "XMPPException ----" + e.getMessage());
								}
							}
						}
					};
					rem.addRosterListener(rosterExchangeListener);
				}

	@Override
	public void onDestroy() {
		// Cancelling R.id.notification also removes IMContactService's friend-request
		// notification, because both services post under that same id.
		MChatManager.message_pool = null;
		Log.i(TAG, "IMChatService-->onDestroy");
        mNotificationManager.cancel(R.id.notification);
		super.onDestroy();
	}
private void addPacketListener(){
	// Only Message packets reach the listener. It runs on the connection's thread, so it copies
	// the sender, body and type into a Bundle and posts it to handler; doMessageReceiced reads the
	// same keys back.
	PacketFilter filterMessage = new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class);
	 PacketListener myListener = new PacketListener() {
	        @Override
	        public void processPacket(Packet packet) {
                if (!(packet instanceof Presence) && packet instanceof org.jivesoftware.smack.packet.Message) {
                	  org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                      Log.v(TAG, "From: " + packet.getFrom() + "\n");
                      Log.v(TAG, "Body: " + message.getBody());

                      // 交给主线程的 handler 处理消息
                      android.os.Message msg= android.os.Message.obtain();
                      msg.what=MSG_TYPE_RECEIVED;
                      Bundle bundle= new Bundle();
                      bundle.putString("From", message.getFrom());
                      bundle.putString("Message", message.getBody());
                      // The type string lets doMessageReceiced separate group messages, which it
                      // compares with "groupchat", from single ones.
                      bundle.putString("Type", message.getType().toString());
                      msg.setData(bundle);
                      handler.sendMessage(msg);
                  }
	        }
};

conn.addPacketListener(myListener, filterMessage);
}

public class RecFileTransferListener implements FileTransferListener {
	  public void fileTransferRequest(final FileTransferRequest request) {
	   Log.i(TAG, "The file received from: " + request.getRequestor());
	    // The receive folder is created on demand, before the target path is checked against it.
	    File recFile=new File(Config.TALKSOUND_FILE);
	    if (!recFile.exists()) {
			recFile.mkdirs();
		}
	 File target = new File(Config.TALKSOUND_FILE + request.getFileName());//收到的文件.
	 // A file name containing path steps such as ../ could resolve outside the folder, so such
	 // requests are rejected before any data is accepted.
	 if (!isInsideFolder(recFile, target)) {
		 Log.w(TAG, "File name outside receive folder: " + request.getFileName());
		 request.reject();
		 return;
	 }
	    //rec file: each transfer carries its own request and target file
	    handler.obtainMessage(FILE_TYPE_RECEIVED, new Object[] { request, target }).sendToTarget();
	   }
}
/**
 * Compares canonical paths, so ./ and ../ steps and symbolic links are resolved first. The
 * trailing separator stops a sibling folder with the same prefix from matching: for folder /a/rec,
 * the file /a/recX/f does not start with /a/rec/. Any IOException counts as outside.
 */
private static boolean isInsideFolder(File folder, File file) {
	try {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	} catch (IOException e) {
		return false;
	}
}
/**
 * Created on the main thread together with the service, so both kinds of message are processed
 * there, one at a time.
 */
private Handler handler = new Handler() {
	@Override
	public void handleMessage(android.os.Message msg) {
		switch (msg.what) {
		case MSG_TYPE_RECEIVED:
			doMessageReceiced(msg);
			break;
		case FILE_TYPE_RECEIVED:
			// msg.obj is the two-element array posted by RecFileTransferListener: the request at
			// index 0 and the target file at index 1.
			recFile((FileTransferRequest) ((Object[]) msg.obj)[0], (File) ((Object[]) msg.obj)[1]);
			break;
		default:
			break;
		}
	}
};


/**
 * Accepts the transfer and starts writing into recieveFile. Because the data arrives in the
 * background, the timer below detects completion rather than this call returning. An XMPPException
 * here is only printed, and polling still starts.
 */
private  void recFile(final FileTransferRequest request, final File recieveFile){
	final IncomingFileTransfer infiletransfer = request.accept();
	try {
		 Log.i(TAG, "recFile--->");
		infiletransfer.recieveFile(recieveFile);
		 Log.i(TAG, "recFile--->succ");
	} catch (XMPPException e) {
		e.printStackTrace();
	}
	final Timer timer = new Timer();
	TimerTask checkTransferEnd = new TimerTask() {
		@Override
		public void run() {
			// Polling ends when the written byte count reaches the announced size or the transfer
			// reaches a terminal status. Cancelling from inside run makes this the last execution,
			// so the message is stored and broadcast once.
			if (infiletransfer.getAmountWritten() >= request.getFileSize()||infiletransfer.getStatus() == FileTransfer.Status.error
	         ||infiletransfer.getStatus() == FileTransfer.Status.refused
	         ||infiletransfer.getStatus() == FileTransfer.Status.cancelled
	         || infiletransfer.getStatus() == FileTransfer.Status.complete) {



				timer.cancel();
				// Strips the resource: user@server/phone becomes user@server, the key used for
				// stored messages.
				String  from = request.getRequestor().split("/")[0];
				Log.i(TAG, "file--endwith-->"+from);
				Log.i(TAG, "file--endwith-->"+recieveFile.getName()+"--from--"+request.getRequestor());
				String talkPicName=recieveFile.getName();
				// Only .png and .jpg names are decoded, resized and saved again as images; every
				// other file is recorded as a voice message under the name it was received with.
				if (talkPicName.endsWith(".png")||talkPicName.endsWith(".jpg")) {
					Bitmap bitmap=ClippingPicture.filetoBitmap(recieveFile);
					bitmap= ClippingPicture.Resize(bitmap);
					String bitmappath= ClippingPicture.saveTalkBitmap(bitmap);
				Log.i(TAG, "FileTransfer.Status.complete-->"+bitmappath);
					Log.i(TAG, "FileTransfer-->talkPicName"+ClippingPicture.talkPicName);
					detailEntity=  MChatManager.saveDetail(IMChatService.this, from, share.getId(),  ClippingPicture.talkPicName, MessageEntity.TYPE_IMAGE, MessageEntity.FROM_HE);
				}else {
					 detailEntity=  MChatManager.saveDetail(IMChatService.this, from, share.getId(),  recieveFile.getName(), MessageEntity.TYPE_VOICE, MessageEntity.FROM_HE);
				}
				// Runs on the timer thread; the local broadcast carries the stored entity so an
				// open chat screen can show it.
				MessageSQLService.getInstance(IMChatService.this).save(detailEntity);
				//update from disk to  the single UI
				Intent intent=new Intent(Config.NEW_MESSAGE_ACTION);
				intent.putExtra(MessageEntity.IMMESSAGE_KEY, detailEntity);
				LocalBroadcastManager.getInstance(IMChatService.this).sendBroadcast(intent);
			}
		}
	};
	// The first check runs after 100 ms, then every 10 ms until the task cancels the timer.
	timer.scheduleAtFixedRate(checkTransferEnd, 100, 10);
}
/**
 * The builder field is reused, so every call overwrites the same settings. The title is the
 * sender's local part: user@server becomes user. Request code 0 with FLAG_UPDATE_CURRENT keeps one
 * pending intent whose extras are replaced each time, so tapping opens the chat of the latest
 * sender.
 */
public void showMessageNotification(int icon, String title, String from, String content) {
    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
    mBuilder.setSmallIcon(R.drawable.notifcation_message);
    mBuilder.setContentTitle(from.split("@")[0]);
    mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.yun_icon));
    mBuilder.setContentText(content);
    mBuilder.setContentInfo(application.getNewMsgNum()+"");
    Intent resultIntent = new Intent(this, SingleChatActivity.class);
    resultIntent.putExtra("userId", from);
	resultIntent.putExtra("userName", from.split("@")[0]);
    PendingIntent resultPendingIntent =
        PendingIntent.getActivity(
        this,
        0,
        resultIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
    );

    mBuilder.setContentIntent(resultPendingIntent);
    mNotificationManager.notify(R.id.notification, mBuilder.getNotification());
}


/**
 * Runs on the main thread for each text message. The unread counter is raised before any check, so
 * it also counts messages whose chat window is open.
 */
private void doMessageReceiced(android.os.Message msg) {
      Bundle data = msg.getData();
      int newMsgNum = application.getNewMsgNum();
      application.setNewMsgNum(++newMsgNum);
      boolean isNew = false;
      if (null == messageMap) {
		messageMap =new HashMap<String, ArrayList<MessageEntity>>();
	}
      String message = msg.getData().getString("Message");
      // The bare sender address, e.g. user@server/pc becomes user@server; this key groups
      // messageMap and is matched against openChats.
      String from = msg.getData().getString("From").split("/")[0];
      ArrayList<MessageEntity> al = messageMap.get(from);
      if (null == al) {
      	al = new ArrayList<MessageEntity>();
      	isNew = true;
      }

      String time = getTime();
		MessageEntity iMessage = new MessageEntity(from, message, time);
      al.add(iMessage);
      if (isNew) {
      	messageMap.put(from, al);
      }
      Log.v(TAG, "isChat ==" + share.getIsChat());
      boolean groupchat = "groupchat".equals(msg.getData().getString("Type"));
      // 单聊消息看发送者的聊天窗口是否打开，群聊消息看聊天标志
      if (groupchat ? !share.getIsChat() : !SingleChatActivity.openChats.contains(from)) {
		String title = share.getName()+"(" + newMsgNum + "条新消息)";
    		showMessageNotification(R.drawable.stu_man, title, from, message);
    		// 聊天窗口未打开：存入聊天记录，打开时从记录中显示
    		if (!groupchat) {
    			MessageSQLService.getInstance(this).save(MChatManager.saveDetail(this, share.getId(), from, message, MessageEntity.TYPE_TEXT, MessageEntity.FROM_HE));
    		}
    }
   }
   
   
   
/**
 * 获取当前的时间  [kk:mm AM|PM]
 * @return 格式化好的时间字符串
 */
private String getTime() {
	// Appends AM or PM to the 24-hour time: at 14:05 the result is [14:05PM].
	return "[" + DateFormat.format("kk:mm", Calendar.getInstance())
			+ getAM_PM() + "]";
}

/**
 * 获取 AM 或者 PM
 * @return AM 或 PM
 */
private String getAM_PM() {
	String AM_PM;
	Calendar c = Calendar.getInstance();
	Calendar.getInstance();
	if (c.get(Calendar.AM_PM) == Calendar.PM) {
		AM_PM = "PM";
	} else {
		AM_PM = "AM";
		
	}
	return AM_PM;
}

@Override
protected void onConnectionFinished(XMPPConnection conn) {
	// With a null connection nothing is registered and no available presence is sent.
	if (conn!=null) {
		this.conn=conn;
		initChatManager();
	}
	
}
/**
async load
**/
@SuppressLint("NewApi")
	class InitChatManagerTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Runs initChatManager off the main thread; conn must already be set.
			initChatManager();
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
		}
	}

}
