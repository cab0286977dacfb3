package com.talbetec.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.modle.MessageEntity;
import com.talbetec.modle.VCard;
import com.talbetec.service.BaseXmpp;
import com.talbetec.service.IMChatService;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.tool.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * One-to-one chat screen: opens a Smack Chat with userToId, shows its stored history, and
 * appends entries that arrive as "com.talbetec.chat" broadcasts.
 */
public class SingleChatActivity extends ChatActivity {

	private static String TAG = LogUtils.makeLogTag(SingleChatActivity.class);
	private XMPPConnection conn;

	/** 与好友的聊天会话 */
	protected Chat newChat;
	/** 聊天的人的VCard */
	protected VCard friendBean;

	private static final int MSG_TYPE_RECEIVED = 1;

	private String messageBody;

	/** 打开着的聊天（好友 JID）：其消息由聊天窗口自己显示和保存 */
	public static final Set<String> openChats = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatwindow);
		findViews();
		init();
		// And to the events
		bindEvent();
	}

	/**
	 * Reads userId, userName and groupName from the extras. The chat is only set up when userId is
	 * non-empty; otherwise a toast is shown and newChat stays null.
	 */
	public void init() {
		share = new SharePreferenceUtil(SingleChatActivity.this,
				Config.SHARE_FILE);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		userFromId = share.getId();// 当前登陆用户
		userToId = bundle.getString("userId");
		userName = bundle.getString("userName");
		groupName = bundle.getString("groupName");
		title_middle.setText(StringUtils.parseName(userName));

		if (userToId != null && userToId.length() > 0) {
			initChatEnvironment();
		} else {
			Toast.makeText(SingleChatActivity.this, R.string.user_info_null,
					Toast.LENGTH_SHORT).show();
		}
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		share.setIsChat(true);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.NEW_MESSAGE_ACTION);
		// Registered in onResume and unregistered in onPause, so broadcasts sent while the screen
		// is paused are not seen here. Only this app's own (local) broadcasts arrive.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	private void initChatEnvironment() {
		try {
			conn = BaseXmpp.getConnection(this);// 获取链接
			ChatManager chatManager = conn.getChatManager();

			// 如果聊天的用户ID不包含服务器名，为用户添加一个"@服务器名"后缀
			if (!userToId.contains(conn.getServiceName())) {
				// The qualified address is also the key for the history and the
				// file-transfer target, so it must be built before both.
				userToId = userToId + "@" + conn.getServiceName();
			}

			newChat = chatManager.createChat(userToId, null);
			// Smack calls this listener off the UI thread, so the body is passed to handler
			// instead of being shown here. Null or empty bodies are dropped.
			newChat.addMessageListener(new MessageListener() {// 消息监听器

						@Override
						public void processMessage(Chat chat,
								org.jivesoftware.smack.packet.Message message) {
							messageBody = message.getBody();

							Log.v(TAG, "message =" + messageBody);
							Message msg = Message.obtain();
							msg.what = MSG_TYPE_RECEIVED;
							msg.obj = messageBody;

							if (messageBody != null && messageBody.length() > 0) {
								handler.sendMessage(msg);
							}
						}
					});
			openChats.add(userToId);
		} catch (Exception e) {
			// Any failure, including one while getting the connection, ends up here and may leave
			// newChat null.
			Log.v(TAG, "Exception ==" + e.getMessage());
			Toast.makeText(SingleChatActivity.this, "创建聊天失败！",
					Toast.LENGTH_SHORT).show();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_TYPE_RECEIVED:
				// 显示信息
				showMessage((String) msg.obj);
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void showMessage(String msg) {
		// Every message shown through this path is saved as a text message from the friend.
		saveDetail(msg, MessageEntity.TYPE_TEXT, FROM_HE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		share.setIsChat(false);
		// A closed chat no longer takes messages; IMChatService stores them.
		if (newChat != null) {
			openChats.remove(userToId);
			for (MessageListener l : newChat.getListeners()) {
				newChat.removeMessageListener(l);
			}
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 */
	@Override
	public void sendMessage(String msg) {
		// The super call runs first. Send failures, including a null newChat, are logged and
		// shown as a toast; nothing here undoes what the super call did.
		super.sendMessage(msg);
		Log.i(TAG, "sub->sendMessage" + newChat);
		// 发送
		try {
			newChat.sendMessage(msg);
		} catch (XMPPException e) {
			Log.v(TAG, "XMPPException ==" + e.getMessage());
			Toast.makeText(SingleChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.v(TAG, "Exception ==" + e.getMessage());
			Toast.makeText(SingleChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void sendFile(String filepath) {
		Log.i(TAG, "sub->sendFile");
		FileTransferManager fileTransferManager = new FileTransferManager(
				BaseXmpp.getConnection(this));

		final OutgoingFileTransfer fileTransfer = fileTransferManager
				.createOutgoingFileTransfer(userToId + "/Smack");// 创建发送文件对象
		final File file = new File(filepath);
		try {
			Log.i(TAG, "sendSendFile--->" + userToId + "/Smack---" + filepath);
			// sendFile returns before the transfer ends; the thread below tracks it.
			fileTransfer.sendFile(file, "Sending");
			Log.i(TAG, "finSendFile--->" + filepath);
		} catch (Exception e) {
			// The transfer never started, so its status would stay initial: nothing to poll.
			e.printStackTrace();
			fileHandler.sendEmptyMessage(4);
			return;
		}

		// Polls every 500 ms until a terminal status (error, complete, cancelled or refused);
		// negotiating states are ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(500);// 每隔0.5秒查看文件的传输状况
						FileTransfer.Status status = fileTransfer.getStatus();
						Log.i(TAG, "run--->status=" + status);
						if (status == FileTransfer.Status.error) {
							break;
						} else if (status == FileTransfer.Status.complete) {
							break;
						} else if (status == FileTransfer.Status.cancelled) {
							break;
						} else if (status == FileTransfer.Status.refused) {
							break;

						} else if (status == FileTransfer.Status.negotiating_transfer) {
						} else if (status == FileTransfer.Status.negotiated) {
						} else if (status == FileTransfer.Status.initial) {
						} else if (status == FileTransfer.Status.negotiating_stream) {
						} else if (status == FileTransfer.Status.in_progress) {
							// get bytes sent
							fileHandler.sendEmptyMessage(2);
							// Percent sent, for example 512000 of 2048000 bytes gives 25. A file
							// size of 0 throws here, which ends the thread without sending 4.
							long p = (fileTransfer.getBytesSent() * 100)
									/ fileTransfer.getFileSize();
							Message message = fileHandler.obtainMessage();
							message.arg1 = Math.round(p);
							Log.i(TAG, "---->=" + status);
							message.what = 3;
							message.sendToTarget();

						}
					}
					// Sent once after any terminal status, but not when the loop exits through an
					// exception.
					fileHandler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 当有信息的发送或者接收，刷新界面
	 * 
	 * @param message
	 */
	protected void refreshMessage(MessageEntity message) {
		// Expects a non-null entity. It is added to the adapter; IMChatService has saved it.
		Log.i(TAG, "TalkMessageAct--->refreshMessage"
				+ message.getMsgContent());
		detailAdapter.addMessage(message);
	}

	// 接收新消息的通知
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only files from this chat's friend are appended.
			if (Config.NEW_MESSAGE_ACTION.equals(intent.getAction())) {
				MessageEntity message = intent
						.getParcelableExtra(MessageEntity.IMMESSAGE_KEY);
				if (userToId.equals(message.getMsgFrom())) {
					refreshMessage(message);
				}
			}
		}

	};
}
