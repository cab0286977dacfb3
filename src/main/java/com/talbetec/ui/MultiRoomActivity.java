/*
 * Runs the group chat screen for one multi-user room. onCreate binds the views, loads the room's
 * stored history into the list adapter and asks for an XMPP connection in the background.
 * onConnectionFinished then joins the room and registers MUCPacketListener. Sent text goes to the
 * room through muc.sendMessage and comes back from the room like any other groupchat message, so
 * it is shown and stored only when MUCPacketListener hands it to saveDetail on the UI thread.
 * saveDetail persists the message, appends it to the list and records a recent-contact entry
 * through uiHandler. Voice notes record while the record button is held, and emoticons go into the
 * input box as ImageSpans.
 */
package com.talbetec.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.adapter.ChatToolsAdapter;
import com.talbetec.adapter.DetailAdapter;
import com.talbetec.adapter.RecentPeopleAdapter;
import com.talbetec.base.BaseConnectActivity;
import com.talbetec.base.ChatInterface;
import com.talbetec.base.EmoSelectListener;
import com.talbetec.db.MessageSQLService;
import com.talbetec.db.RecentContactDao;
import com.talbetec.modle.MessageEntity;
import com.talbetec.modle.RecentContact;
import com.talbetec.tool.ClippingSounds;
import com.talbetec.tool.CommonUtil;
import com.talbetec.tool.Config;
import com.talbetec.tool.CrittercismTool;
import com.talbetec.tool.DateUtil;
import com.talbetec.tool.FileUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.tool.SmileyParser;
import com.talbetec.tool.SoundManager;
import com.talbetec.view.ExpressionGroup;
import com.talbetec.view.MicAudioImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;

/**
 * 功能：群聊对话窗口
 * 
 */
@SuppressLint("ShowToast")
public class MultiRoomActivity extends BaseConnectActivity implements
		ChatInterface, View.OnClickListener, EmoSelectListener, SoundManager.MicRealTimeListener {
	private String TAG = MultiRoomActivity.class.getSimpleName();
	protected RelativeLayout popLayout;
	protected MicAudioImage popMicrophone;
	protected Button talkMessage_record;
	protected ImageView talkMessage_voice;
	protected ImageView btn_more;
	protected ImageButton title_left, title_right, btn_send;
	protected TextView title_middle;
	protected ListView chatListView = null;
	/**
	 * Replaced by initMessageList with the stored records of this room, and given to the adapter
	 * through setData, so the adapter and this field start out as the same list.
	 */
	protected List<MessageEntity> messageList = new ArrayList<MessageEntity>();
	protected DetailAdapter detailAdapter;
	protected EditText edtMsg;
	protected ExpressionGroup mEmoView;
	protected RecentContactDao db;

	protected ChatManager chatmanager;
	/**
	 * Chooses between the right-hand ("me") and left-hand ("he") row layouts in saveDetail.
	 */
	protected static final int FROM_ME = 0, FROM_HE = 1;
	protected final String IMAGE_TYPE = "image/*";
	/**
	 * Request code for the image picker started by addSelfEmo and checked again in
	 * onActivityResult.
	 */
	protected final int IMAGE_CODE = 0;
	protected MediaRecorder mediaRecorder;
	private SoundManager mSensor;// 录音效果
	private GestureDetector mGestureDetector;
	private GridView gridView;// 增加聊天时，拍照或者图片
	private ChatToolsAdapter chatToolsAdapter;// 增加聊天的adapter

	/**
	 * The number of characters the next deleteText call removes: 1, or the length of a trailing
	 * emoticon token.
	 */
	protected int beforeLength = 1;
	/**
	 * userToId is set by MUCPacketListener to the room's bare address. It then becomes the msgTo
	 * of each saved entity and the user id of the recent contact.
	 */
	protected String userFromId = "", userToId = "";
	private SharePreferenceUtil share;
	/**
	 * Filled from the "roomId" intent extra and used both as the room address for MultiUserChat
	 * and as the key for the stored group history.
	 */
	private String roomId = "";
	private String roomName = "";
	private String userName;
	/**
	 * Stays null until a connection has arrived and initMultiRoom has run, which is why onDestroy
	 * checks it before removing the listener.
	 */
	private MultiUserChat muc;
	/**
	 * Holds bare nicknames, rebuilt by getAllMember whenever someone joins or leaves.
	 */
	private List<String> occupants = new ArrayList<String>();
	private static int MEMBER = 0;// 参与者
	private XMPPConnection conn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findViews must run before initValues, because initValues uses the views. bindEvent comes
		// last, because it attaches listeners to those views.
		super.onCreate(savedInstanceState);
		// 初始化
		SharePreferenceUtil share = new SharePreferenceUtil(this,
				Config.SHARE_FILE);
		// This local preference object is used only here. The share field that the rest of the
		// class reads is set in initValues.
		CrittercismTool.initCrittercism(getApplicationContext(),
				share.getId(), share.getName());
		setContentView(R.layout.group_chat);
		findViews();
		initValues();
		bindEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the chat as open while this screen is shown. onDestroy clears the flag.
		share.setIsChat(true);

	}

	@Override
	public void findViews() {
		title_middle = (TextView) findViewById(R.id.view_title);
		title_left = (ImageButton) findViewById(R.id.btn_fun_back);
		title_right = (ImageButton) findViewById(R.id.btn_fun_next);
		btn_send = (ImageButton) findViewById(R.id.btn_send);
		edtMsg = (EditText) findViewById(R.id.chat_edit_input);
		chatListView = (ListView) findViewById(R.id.listview);
		mEmoView = (ExpressionGroup) findViewById(R.id.emowindow_gv_emo);
		talkMessage_record = (Button) findViewById(R.id.talk_message_record);
		talkMessage_voice = (ImageView) findViewById(R.id.chat_btn_voice);
		btn_more = (ImageView) findViewById(R.id.chat_btn_more);
		gridView = (GridView) findViewById(R.id.gridView);
		popLayout = (RelativeLayout) findViewById(R.id.pop_layout);
		popMicrophone = (MicAudioImage) findViewById(R.id.pop_mic);
	}

	@Override
	public void initValues() {
		// From here on the views from findViews are needed, so findViews must already have run.
		super.initValues();
		mGestureDetector = new GestureDetector(this, gestureListener);
		share = new SharePreferenceUtil(this, Config.SHARE_FILE);
		// 右按钮
		title_right.setVisibility(View.VISIBLE);
		title_right.setImageResource(R.drawable.group_avatar);
		// 中间标题
		roomId = getIntent().getStringExtra("roomId");
		roomName = getIntent().getStringExtra("roomName");
		title_middle.setText(roomName);
		mEmoView.setSystemEmoSelectListener(this);
		mEmoView.setSelfEmoSelectListener(this);
		// 聊天消息面板
		initMessageList();
		detailAdapter = new DetailAdapter(this);
		detailAdapter.setData(messageList);
		// The list is positioned at its end so that the newest stored message is the one in view.
		chatListView.setSelection(messageList.size());
		chatListView.setAdapter(detailAdapter);
		// 近期聊天实体
		db = new RecentContactDao(this);
		// 表情初始化
		SmileyParser.init(this);
		// 初始化
		chatToolsAdapter = new ChatToolsAdapter(this);
		gridView.setAdapter(chatToolsAdapter);
		// 语音
		mSensor = new SoundManager();
		// The connection arrives later through onConnectionFinished, and sending before then finds
		// muc still null.
		asyncCreateXMPPConnection();
	}

	@Override
	public void initMessageList() {
		// Replaces the list object itself instead of filling it, so this must run before the
		// adapter is created and given messageList.
		messageList = MessageSQLService.getInstance(this).getGroupRecord(roomId);
	}

	@Override
	public void bindEvent() {
		super.bindEvent();
		title_right.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		title_left.setOnClickListener(this);
		editTextWatchListener();
		talkMessage_voice.setOnClickListener(this);
		editTextWatchListener();
		// 拍照或者发送图片
		gridView.setOnItemClickListener(chatToolsClickListener);
		// 语音聊天
		talkMessage_record.setOnTouchListener(new ButtonListener());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		share.setIsChat(false);
		// muc is null when no connection ever arrived, so the listener is removed only if the room
		// was actually joined.
		if (muc != null) {
			muc.removeMessageListener(MUCPacketListener);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:// 发送消息
			beiginSendMessage();
			break;
		case R.id.chat_btn_more:// 显示的表情处理
			// The same button both opens and closes the emoticon panel.
			if (mEmoView.getVisibility() == View.GONE) {
				mEmoView.setVisibility(View.VISIBLE);
			} else {
				mEmoView.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_fun_back:
			finish();
			break;
		case R.id.btn_fun_next:
			// GroupInfo
			Intent groupInfo = new Intent(this, GroupInfo.class);
			groupInfo.putExtra("roomId", roomId);
			groupInfo.putExtra("roomName", roomName);
			startActivity(groupInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * 当点击表情的时候，进行表情的处理
	 * 
	 * type=0：单击的是系统的表情；type=1：单击的是自己表情；type=2：单击的是添加按钮；type=3：单击的是删除按钮;
	 * object：动态的添加时，传递的是文件路径；删除的时候是删除的ID；系统表情时是Int型的，直接对其操作就可以了
	 */
	@Override
	public void onEmoSelect(int type, Object object) {
		// For type 0 the object's text is parsed as an int. Text that is not a number makes
		// parseInt throw a NumberFormatException.
		switch (type) {
		case 0:
			int resId = Integer.parseInt(object.toString());
			dealSystemEmoSelect(resId);
			break;
		case 1:
			dealSelfEmoSelect(object);
			break;
		case 2:
			addSelfEmo();
			break;
		case 3:
			deleteText(edtMsg);
			break;
		default:
			break;
		}
	}

	/**
	 * Acts as the backspace key of the emoticon panel and works on the end of the text, not at the
	 * cursor.
	 */
	private void deleteText(EditText mEditText) {
		Editable edt = mEditText.getText();
		// A trailing emoticon token, "[7]" or "[12]" under its ImageSpan, is removed whole. For
		// "ok[12]" (length 6) this leaves "ok". When the text is no longer than the amount to
		// delete, for example "[12]", everything is cleared.
		ImageSpan[] tags = edt.getSpans(edt.length(), edt.length(), ImageSpan.class);
		// Spans looked up at the end position are those that touch the last character, which is
		// how a token ending in "]" is told apart from a plain "]".
		if (edt.toString().endsWith("]") && tags.length > 0) {
			beforeLength = edt.length() - edt.getSpanStart(tags[0]);
		} else {
			beforeLength = 1;
		}
		Log.v(TAG, "beforeLength ==" + beforeLength);
		// Empty text is left untouched. Otherwise at most the whole text is deleted.
		if (!FileUtils.isNullOrEmpty(edt.toString())) {
			if (beforeLength < edt.length()) {
				edt.delete(edt.length() - beforeLength, edt.length());
			} else {
				edt.delete(0, edt.length());
			}
		}
	}

	/**
	 * Inserts "[n]" at the cursor and covers it with the n-th default smiley, drawn at 30x30. For
	 * example, n=5 with the cursor at 2 in "hi" gives "hi[5]" with the span over positions 2 to 5.
	 * n must be a valid index into DEFAULT_SMILEY_RES_IDS.
	 */
	private void dealSystemEmoSelect(int faceTitle) {
		int start = edtMsg.getSelectionStart();
		Spannable ss = edtMsg.getText().insert(start, "[" + faceTitle + "]");
		Drawable d = getResources().getDrawable(
				SmileyParser.DEFAULT_SMILEY_RES_IDS[faceTitle]);
		d.setBounds(0, 0, 30, 30); // 设置表情图片的显示大小
		ImageSpan span = new ImageSpan(d,
				faceTitle + ".gif",
				ImageSpan.ALIGN_BASELINE);
		// EXCLUSIVE_EXCLUSIVE keeps text that is typed later at either edge of the token out of
		// the image span.
		ss.setSpan(span, start, start + ("[" + faceTitle + "]").length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Shows the chosen custom emoticon as an image row on this device only. It is neither sent
	 * through muc nor saved to the database.
	 */
	private void dealSelfEmoSelect(Object object) {
		Log.v(TAG, "--------dealSelfEmoSelect");
		String resId = object.toString();
		MessageEntity chatEntity = new MessageEntity();
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		chatEntity.setMsgFrom(userToId);
		chatEntity.setMsgTime(sdf.format(now));
		chatEntity.setMsgContent(resId);
		chatEntity.setMsgLayoutID(R.layout.list_say_me_image);
		detailAdapter.addMessage(chatEntity);
		chatListView.setSelection(messageList.size() - 1);
		detailAdapter.notifyDataSetChanged();
	}

	/**
	 * The picked image comes back to onActivityResult with IMAGE_CODE.
	 */
	private void addSelfEmo() {
		Log.v(TAG, "addSelfEmo---");
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.setType(IMAGE_TYPE);
		startActivityForResult(getAlbum, IMAGE_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that otherwise fails, returns here and saves nothing.
		if (resultCode != RESULT_OK) {
			Log.e(TAG, "ActivityResult resultCode error-----");
			return;
		}
		ContentResolver resolver = getContentResolver();
		if (requestCode == IMAGE_CODE) {
			try {
				Uri originalUri = data.getData();
				Bitmap bm = MediaStore.Images.Media.getBitmap(resolver,
						originalUri);
				// The image is stored under the emotion directory of the current user's id.
				saveFile(bm, share.getId());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * The emoticon panel is told about the new path before the file is written. The bitmap is
	 * saved as JPEG at quality 80, and write errors are only logged.
	 */
	public void saveFile(Bitmap bm, String id) {

		String dir = FileUtils.getEmotionPath(id);
		String fileName = CommonUtil.getFileName();
		mEmoView.notifyEmoChanged(dir + fileName);
		try {
			File myCaptureFile = new File(dir, fileName);
			myCaptureFile.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			Log.v(TAG, "FileNotFoundException=" + e.toString());
		} catch (IOException e) {
			Log.v(TAG, "IOException =" + e.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open emoticon panel. Only a second press reaches the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (mEmoView.getVisibility() == View.VISIBLE)) {
			mEmoView.setVisibility(View.GONE);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void sendFile(String filepath) {

	}

	/**
	 * 判断编辑文本中，是否有文本，或者只是去掉空格
	 */
	private void editTextWatchListener() {
		// 判断编辑内容
		edtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text made only of spaces leaves the send button disabled.
				if (s.toString().trim().equals("")) {
					btn_send.setEnabled(false);
				} else {
					btn_send.setEnabled(true);
				}
			}
		});

		// 当按下发送键的时候，执行发送事件
		final KeyListener oldListener = edtMsg.getKeyListener();
		// Wraps the input's existing key listener. Enter sends the message instead of starting a
		// new line, and every other key goes to the original listener.
		edtMsg.setKeyListener(new KeyListener() {
			@Override
			public boolean onKeyUp(View view, Editable content, int keyCode,
					KeyEvent event) {
				return oldListener.onKeyUp(view, content, keyCode, event);
			}

			@Override
			public boolean onKeyOther(View view, Editable content,
					KeyEvent event) {
				return oldListener.onKeyOther(view, content, event);
			}

			@Override
			public boolean onKeyDown(View view, Editable text, int keyCode,
					KeyEvent event) {
				// Returning true consumes Enter, so no line break is inserted.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					beiginSendMessage();
					return true;
				}
				return oldListener.onKeyDown(view, text, keyCode, event);
			}

			@Override
			public int getInputType() {
				return oldListener.getInputType();
			}

			@Override
			public void clearMetaKeyState(View view, Editable content, int states) {
			}
		});
	}

	/**
	 * Reached from both the send button and the Enter key. Only empty text is refused here, so
	 * text made of spaces can still be sent with Enter.
	 */
	private void beiginSendMessage() {
		String msg = edtMsg.getText().toString();
		if (TextUtils.isEmpty(msg)) {
			makeTextShort("发送内容不能为空!");
		} else {
			// The input box is cleared inside sendMessage, and only after the room has accepted
			// the message.
			sendMessage(msg);
		}
	}

	// 监听消息
	PacketListener MUCPacketListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			if (packet instanceof Message) {
				final Message msg = (Message) packet;
				// Only groupchat messages are shown and saved, as text (type 1): our own, reflected
				// by the room under our nickname, as sent and the others' as received. Any other
				// message type is only logged.
				if (msg.getType() == Message.Type.groupchat) {
					// A room message comes from "room@service/nick"; its bare address is the room
					// JID, the key the room's history is read by.
					userToId = StringUtils.parseBareAddress(msg.getFrom());
					// The resource part of "room@service/alice" is "alice". A match with our own
					// nickname marks the message as ours, which selects the right-hand layout.
					final int from = userName.equals(StringUtils.parseResource(msg.getFrom())) ? FROM_ME : FROM_HE;
					// Called on Smack's thread: the views are updated on the UI thread.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							saveDetail(msg.getBody(), MessageEntity.TYPE_TEXT, from);
						}
					});
				} else {
					Log.v(TAG, "---processPacket--=" + msg.toXML());
				}
			}
		}
	};

	/**
	 * The nickname is the local part of the user's address, for example "alice" from
	 * "alice@host/res". conn must already be set, which onConnectionFinished does before calling
	 * this.
	 */
	private void initMultiRoom() {
		userName = StringUtils.parseName(conn.getUser());
		Log.v(TAG, "roomId " + roomId);
		Log.v(TAG, "roomName " + roomName);
		try {
			// Joins under the user's local name as nickname, without the room's history (the
			// history is kept locally). Listeners are added only after a successful join; an
			// XMPPException is only logged.
			muc = new MultiUserChat(conn, roomId);
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxStanzas(0);
			// join blocks the calling thread until the server answers or the packet reply timeout
			// runs out.
			muc.join(userName, null, history, SmackConfiguration.getPacketReplyTimeout());
			muc.addMessageListener(MUCPacketListener);
			muc.addParticipantStatusListener(new MyParticipantStatusListener());
		} catch (XMPPException e) {
			Log.v(TAG, "XMPPException " + e.getMessage());
		}
	}

	/**
	 * The type selects the layout: 1 text, 2 image, 3 voice, 6 location. Any other type leaves the
	 * layout unset. The entity is saved, then added to the list, then handed to uiHandler to record
	 * a recent contact (what 1).
	 */
	protected void saveDetail(String msg, int type, int from) {
		final MessageEntity entity = new MessageEntity(msg, DateUtil.getCurrentTiem());
		entity.setMsgType(type);
		if (from == FROM_ME) {
			entity.setMsgFrom(userFromId);
			entity.setMsgTo(userToId);
		} else {
			entity.setMsgFrom(userFromId);
			entity.setMsgTo(userToId);
		}
		switch (type) {
		case MessageEntity.TYPE_TEXT:// 文字
			if (from == FROM_ME) {
				entity.setMsgLayoutID(R.layout.list_say_me_item);
			} else {
				entity.setMsgLayoutID(R.layout.list_say_he_item);
			}
			break;
		case MessageEntity.TYPE_IMAGE:// 图片
			if (from == FROM_ME) {
				entity.setMsgLayoutID(R.layout.list_say_me_image);
			} else {
				entity.setMsgLayoutID(R.layout.list_say_he_image);
			}
			break;
		case MessageEntity.TYPE_LOCATION:// 位置
			if (from == FROM_ME) {
				entity.setMsgLayoutID(R.layout.list_say_me_location);
			} else {
				entity.setMsgLayoutID(R.layout.list_say_he_location);
			}
			// A location message also sends what 2, which makes uiHandler empty the input box.
			uiHandler.sendEmptyMessage(2);
			break;
		case MessageEntity.TYPE_VOICE:// 语音
			if (from == FROM_ME) {
				entity.setMsgLayoutID(R.layout.list_say_me_voice);
			} else {
				entity.setMsgLayoutID(R.layout.list_say_he_voice);
			}
			break;
		}
		// The order matters: the entity is stored first, then shown, and the recent-contact update
		// is queued last so that it runs later on the UI thread.
		MessageSQLService.getInstance(this).save(entity);
		detailAdapter.addMessage(entity);
		detailAdapter.notifyList(chatListView);
		android.os.Message message = new android.os.Message();
		Bundle mBundle = message.getData();
		mBundle.putParcelable("MSG", entity);
		message.setData(mBundle);
		message.what = 1;
		// The entity travels as a Parcelable in the message's Bundle, and uiHandler reads it back
		// under the "MSG" key.
		uiHandler.sendMessage(message);
	}

	@Override
	public void sendMessage(String msg) {
		// The message is not added to the list here. It appears only when the room sends it back.
		// On an exception the input is kept and the error is only logged.
		try {
			muc.sendMessage(msg);
			edtMsg.setText("");
		} catch (Exception e) {
			Log.v(TAG, "Exception Send Message ERROR =" + e.getMessage());
		}
	}

	/**
	 * Created while the activity is being built, so handleMessage runs on the UI thread. what 0
	 * refreshes the list, 1 stores a recent contact, 2 clears the input, and 3 and 4 show error
	 * toasts.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "handleMessage--->what--->" + msg.what);
			switch (msg.what) {
			case 0:
				detailAdapter.notifyList(chatListView);
				break;
			case 1:
				MessageEntity iMessage = (MessageEntity) msg.getData()
						.getParcelable("MSG");
				RecentContact contact = new RecentContact();
				// The contact's id is the message's msgTo, which is the room address taken from
				// incoming packets. Its name is the room name, not a person's.
				contact.setUserId(iMessage.getMsgTo());
				contact.setMsgTime(iMessage.getMsgTime());
				contact.setMsgContent(iMessage.getMsgContent());
				contact.setUserName(roomName);
				// Each saved message is recorded as unread, ours included.
				contact.setMsgIsRead(false);
				contact.setViewType(RecentPeopleAdapter.TYPE_GROUP);
				db.saveRecentContact(contact);
				break;
			case 2:
				edtMsg.setText(""); // 清空输入框
				break;
			case 3:
				Toast.makeText(MultiRoomActivity.this, "发送失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(MultiRoomActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Only position 0 of the tools grid does anything: it swaps the grid for the emoticon panel.
	 */
	AdapterView.OnItemClickListener chatToolsClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				// 加载表情
				gridView.setVisibility(View.GONE);
				mEmoView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	// 获取聊天室的所有成员
	private void getAllMember() {
		Log.v(TAG, "获取聊天室的所有成员");
		// The list is cleared on the caller's thread and refilled on a new thread, so for a short
		// time it can be empty or partly filled.
		occupants.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String member = null;
				try {
					// 获取聊天室所有成员，并将成员名字添加到occupants中
					Iterator<String> it = muc.getOccupants();
					while (it.hasNext()) {
						// 得到的名字带有房间地址，只取"/"之后的昵称部分
						member = it.next();
						// "room@service/bob" becomes "bob". Without a "/", indexOf returns -1, so
						// the substring starts at 0 and the name is kept whole.
						member = member.substring(member.indexOf("/") + 1);
						occupants.add(member);
						Log.i(TAG, "成员名字;" + member);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				android.os.Message msg = new android.os.Message();
				msg.what = MEMBER;
			}
		}).start();
	}

	// 踢人测试
	private void kickParticipant() {
		String nickName = null;
		try {
			muc.kickParticipant(nickName.substring(nickName.indexOf("]") + 1),
					"看你不爽就 踢了你");
			android.os.Message msg = new android.os.Message();
			msg.what = MEMBER;
			Toast.makeText(MultiRoomActivity.this, "哈哈，踹了你", Toast.LENGTH_LONG)
					.show();
		} catch (XMPPException e) {
			e.printStackTrace();
			Toast.makeText(MultiRoomActivity.this, "你没有权利踢人",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null connection only shows a toast. The room is not joined, and muc stays null.
	 */
	@Override
	protected void onConnectionFinished(XMPPConnection conn) {
		if (conn != null) {
			this.conn = conn;
			initMultiRoom();
		} else {
			Toast.makeText(this, R.string.error_login_server_not_connected,
					Toast.LENGTH_SHORT).show();
		}
	}

	protected boolean audio_record = false;// 是否正在录音
	/**
	 * Reset by each startRecording and set by onScroll when the finger is dragged onto the popup.
	 */
	private boolean cancelAudio = false;// 是否取消本次录音

	/**
	 * mSensor.init returns the path of the new recording file. An empty or null path means storage
	 * is not usable, so a toast is shown and nothing is recorded, although the popup is still
	 * displayed.
	 */
	private void startRecording() {
		Log.v(TAG, "startRecording---");
		cancelAudio = false;
		popLayout.setVisibility(View.VISIBLE);
		recordFilePath = mSensor.init();
		if (recordFilePath != null && recordFilePath.length() > 0) {
			mSensor.startRecord(this);
		} else {
			Toast.makeText(this, "SD卡无法存储！", Toast.LENGTH_SHORT).show();
		}
	}

	String recordFilePath = "";

	/**
	 * Unless the recording was cancelled, it is stored as our own voice message. The content saved
	 * is ClippingSounds.talkSoundName, not recordFilePath.
	 */
	protected void stopRecording() {
		popLayout.setVisibility(View.GONE);
		mSensor.stopRecord(this, recordFilePath);
		if (!cancelAudio) {
			// 发送文件
			sendFile(recordFilePath);
			Log.v("Record", "Record =" + ClippingSounds.talkSoundName);
			saveDetail(ClippingSounds.talkSoundName, MessageEntity.TYPE_VOICE, FROM_ME);
		}
	}

	/**
	 * Every touch is given to the gesture detector before normal dispatch, so onScroll sees the
	 * drag even while the record button is handling it. The detector's result is ignored.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * ACTION_DOWN starts a recording and ACTION_UP stops it. Returning false leaves the event to
	 * the button's own handling.
	 */
	class ButtonListener implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			talkMessage_record.setPressed(true);
			if (v.getId() == R.id.talk_message_record) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					popMicrophone.setImageResource(R.drawable.chat_audio_record);
					startRecording();
					break;
				case MotionEvent.ACTION_UP:
					stopRecording();
					break;
				}
			}
			return false;
		}
	}

	/**
	 * SoundManager calls this while recording, and the level is passed to the microphone image to
	 * show the current volume.
	 */
	@Override
	public void getMicRealTimeSize(float size) {
		popMicrophone.updateVolume(size);
	}

	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		// A drag whose current point lies inside the popup's window bounds marks the recording as
		// cancelled. Moving back out restores the record image but leaves cancelAudio set; only
		// the next startRecording clears it.
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			int[] pop_location = new int[2];
			popLayout.getLocationInWindow(pop_location);
			int pop_Y = pop_location[1];
			int pop_x = pop_location[0];
			if (e2.getY() >= pop_Y && e2.getY() <= pop_Y + popLayout.getHeight()
					&& e2.getX() >= pop_x
					&& e2.getX() <= pop_x + popLayout.getWidth()) {
				// 手指的移动位置在布局内
				cancelAudio = true;
				popMicrophone.setCancelImageResource(R.drawable.chat_audio_cancel);
			} else {
				popMicrophone.setImageResource(R.drawable.chat_audio_record);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};

	/**
	 * 聊天室参与者状态监听
	 */
	class MyParticipantStatusListener implements ParticipantStatusListener {
		/**
		 * Each callback only logs, except joined and left, which also rebuild the occupant list.
		 */
		@Override
		public void adminGranted(String participant) {
			Log.i(TAG, "授予管理员权限" + participant);
		}

		@Override
		public void adminRevoked(String participant) {
			Log.i(TAG, "移除管理员权限" + participant);
		}

		@Override
		public void banned(String participant, String actor, String reason) {
			Log.i(TAG, "禁止加入房间（拉黑，不知道怎么理解，呵呵）" + participant);
		}

		/**
		 * Each join triggers a new background fetch of every occupant.
		 */
		@Override
		public void joined(String participant) {
			Log.i(TAG, "执行了joined方法:" + participant + "加入了房间");
			getAllMember();
			android.os.Message msg = new android.os.Message();
			msg.what = MEMBER;
		}

		@Override
		public void kicked(String participant, String actor, String reason) {
			Log.i(TAG, "踢人" + participant + "被踢出房间");
		}

		/**
		 * left strips the room part before "/" for the log, then rebuilds the occupant list as
		 * joined does.
		 */
		@Override
		public void left(String participant) {
			String lefter = participant.substring(participant.indexOf("/") + 1);
			Log.i(TAG, "执行了left方法:" + lefter + "离开的房间");
			getAllMember();
			android.os.Message msg = new android.os.Message();
			msg.what = MEMBER;
		}

		@Override
		public void membershipGranted(String participant) {
			Log.i(TAG, "授予成员权限" + participant);
		}

		@Override
		public void membershipRevoked(String participant) {
			Log.i(TAG, "成员权限被移除" + participant);
		}

		@Override
		public void moderatorGranted(String participant) {
			Log.i(TAG, "授予主持人权限" + participant);
		}

		@Override
		public void moderatorRevoked(String participant) {
			Log.i(TAG, "移除主持人权限" + participant);
		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {
			Log.i(TAG, "昵称改变了" + participant);
		}

		@Override
		public void ownershipGranted(String participant) {
			Log.i(TAG, "授予所有者权限" + participant);
		}

		@Override
		public void ownershipRevoked(String participant) {
			Log.i(TAG, "移除所有者权限" + participant);
		}

		@Override
		public void voiceGranted(String participant) {
			Log.i(TAG, "给" + participant + "授权发言");

		}

		@Override
		public void voiceRevoked(String participant) {
			Log.i(TAG, "禁止" + participant + "发言");
		}
	}

	/**
	 * 当前用户自身状态监听
	 * 
	 */
	class MyUserStatusListener implements UserStatusListener {
		/**
		 * Every callback of this listener has an empty body.
		 */
		@Override
		public void adminGranted() {
		}

		@Override
		public void adminRevoked() {
		}

		@Override
		public void banned(String actor, String reason) {
		}

		@Override
		public void kicked(String actor, String reason) {
		}

		@Override
		public void membershipGranted() {
		}

		@Override
		public void membershipRevoked() {
		}

		@Override
		public void moderatorGranted() {
		}

		@Override
		public void moderatorRevoked() {
		}

		@Override
		public void ownershipGranted() {
		}

		@Override
		public void ownershipRevoked() {
		}

		@Override
		public void voiceGranted() {
		}

		@Override
		public void voiceRevoked() {
		}
	}

}
