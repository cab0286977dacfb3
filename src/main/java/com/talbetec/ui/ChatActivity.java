/*
 * Shows one chat conversation: it binds the views, loads stored messages a page at a time in a
 * background task, and lets the user send text, emoticons, images and voice recordings. findViews
 * must run before initValues and bindEvent, because both use the view fields it fills. Each
 * outgoing or incoming item goes through saveDetail, which adds it to the adapter, saves it
 * through MessageSQLService and posts to uiHandler, which clears the input and writes a
 * recent-contact row. Voice recording is driven by touches on the record button and by a gesture
 * detector that cancels the recording when the finger slides over the recording popup. State
 * shared across these paths lives in messageList, messagePage, cancelAudio and recordFilePath.
 */
package com.talbetec.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.talbetec.base.BaseActivity;
import com.talbetec.base.ChatInterface;
import com.talbetec.base.EmoSelectListener;
import com.talbetec.db.MessageSQLService;
import com.talbetec.db.RecentContactDao;
import com.talbetec.modle.MessageEntity;
import com.talbetec.modle.RecentContact;
import com.talbetec.pulltoreflash.PullToRefreshBase;
import com.talbetec.pulltoreflash.PullToRefreshListView;
import com.talbetec.tool.ClippingSounds;
import com.talbetec.tool.CommonUtil;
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
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ChatManager;

/**
 * Handles clicks, emoticon panel selections and live microphone levels from SoundManager, so it
 * passes itself as the listener to the views, the emoticon group and the sound recorder.
 */
@SuppressLint("NewApi")
public class ChatActivity extends BaseActivity implements ChatInterface, View.OnClickListener, EmoSelectListener, SoundManager.MicRealTimeListener {

	private String TAG = "ChatActivity";
	public static int THEME = R.style.Theme_Sherlock;

	/**
	 * Passed as the from argument of saveDetail, where it chooses the "me" or "he" row layout.
	 */
	protected static final int FROM_ME = 0;
	protected static final int FROM_HE = 1;
	/**
	 * Page size passed to getPageMessage together with messagePage, so each load returns at most 8
	 * entries.
	 */
	protected static final int MESSAGE_PAGE_MAX = 8;//每页展示消息的数量

	protected ImageButton title_right;
	protected TextView title_middle;
	protected ImageButton title_left;
	private GridView gridView;

	/**
	 * Used only by uiHandler case 1 to store the recent-contact row.
	 */
	protected RecentContactDao db;
	/**
	 * Copied into each RecentContact that uiHandler saves.
	 */
	protected String userName;
	/**
	 * Passed on to FriendInfo as the "groupName" extra.
	 */
	protected String groupName;// 添加到分组中的名称
	protected MediaRecorder mediaRecorder;
	protected SharePreferenceUtil share;

	protected Button talkMessage_record;
	protected ImageView talkMessage_voice;
	protected ImageView btn_more;

	protected ImageButton btn_send;
	protected EditText edtMsg;
	protected PullToRefreshListView mPullRefreshListView;// 动态刷新历史消息的List
	/**
	 * The inner ListView of mPullRefreshListView, filled in by findViews; rows come from
	 * detailAdapter.
	 */
	protected ListView chatListView = null;
	protected DetailAdapter detailAdapter;
	/** 表情面板 */
	protected ExpressionGroup mEmoView;
	/** 聊天记录集合 */
	protected List<MessageEntity> messageList = new ArrayList<MessageEntity>();

	protected ChatManager chatmanager;// 聊天管理器
	protected RelativeLayout popLayout; // 录音提示布局
	 
	protected MicAudioImage popMicrophone; // 麦克图标
	private SoundManager mSensor;

	/**
	 * Both ids start empty and are used as the query keys for stored messages and as the from and
	 * to fields of every saved entity.
	 */
	protected String userFromId = ""; // 发送方
	protected String userToId = ""; // 接收方

	private ChatToolsAdapter chatToolsAdapter;
	 
	/**
	 * Flipped on each click of the voice button.
	 */
	protected boolean audio_record = false; // 事件可录制和已经录制完成的转换

	/**
	 * Reset by startRecording, set by onScroll when the finger is over popLayout, and read by
	 * stopRecording to decide whether the clip is sent.
	 */
	private boolean cancelAudio = false; // 录音取消标志

	/**
	 * Starts at 1 and only grows; each pull-to-refresh raises it before loading, so the next older
	 * page is fetched.
	 */
	protected int messagePage = 1;// 当前加载的页码

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Must run before initValues and bindEvent, which dereference these fields.
	 */
	public void findViews() {
		title_middle = (TextView) findViewById(R.id.view_title);
		title_left = (ImageButton) findViewById(R.id.btn_fun_back);
		title_right = (ImageButton) findViewById(R.id.btn_fun_next);
		btn_send = (ImageButton) findViewById(R.id.btn_send);
		edtMsg = (EditText) findViewById(R.id.chat_edit_input);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
		chatListView = mPullRefreshListView.getRefreshableView();		

		mEmoView = (ExpressionGroup) findViewById(R.id.emowindow_gv_emo);
		talkMessage_record = (Button) findViewById(R.id.talk_message_record);
		talkMessage_voice = (ImageView) findViewById(R.id.chat_btn_voice);
		btn_more = (ImageView) findViewById(R.id.chat_btn_more);
		popMicrophone = (MicAudioImage) findViewById(R.id.pop_mic);
		gridView = (GridView) findViewById(R.id.gridView);		
		popLayout = (RelativeLayout) findViewById(R.id.pop_layout);
	}

	/**
	 * Creates the gesture detector that dispatchTouchEvent feeds, the adapters and the
	 * SoundManager, then starts the first page load with messagePage still at 1.
	 */
	public void initValues() {
		// 滑动
		mGestureDetector = new GestureDetector(this, gestureListener);
		
		title_right.setImageResource(R.drawable.friend_avatar);
		mEmoView.setSystemEmoSelectListener(this);
		mEmoView.setSelfEmoSelectListener(this);
		detailAdapter = new DetailAdapter(this);
		chatListView.setSelection(messageList.size());
		// Sets up the avatar of the peer before the adapter is attached to the list.
		detailAdapter.initUserAvatar(userToId);
		chatListView.setAdapter(detailAdapter);
		db = new RecentContactDao(this);
		SmileyParser.init(ChatActivity.this);
		chatToolsAdapter = new ChatToolsAdapter(ChatActivity.this);
		gridView.setAdapter(chatToolsAdapter);
		mSensor = new SoundManager();
		// 异步获取消息
		new AsynLoadMessage().execute();
	}

	public void bindEvent() {
		btn_send.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		title_left.setOnClickListener(this);
		title_right.setOnClickListener(this);
		talkMessage_voice.setOnClickListener(this);
		editTextWatchListener();
		gridView.setOnItemClickListener(chatToolsClickListener);
		talkMessage_record.setOnTouchListener(new ButtonListener());

		// Pulling the list down loads one older page and prepends it.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Incremented before the task starts, so doInBackground reads the new
						// value; the second pull loads page 3.
						messagePage++;
						new AsynLoadMessage().execute();
					}
				});
	}
	  

	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Loads one page of MESSAGE_PAGE_MAX messages off the main thread. Each run puts its result
	 * at the top of messageList, so an older page shows above the newer ones.
	 */
	class AsynLoadMessage extends AsyncTask<Void, Void, List<MessageEntity>> {

		/**
		 * Runs on a worker thread, so it only queries the database and leaves every view change to
		 * onPostExecute.
		 */
		@Override
		protected List<MessageEntity> doInBackground(Void... params) {
			// 进行初始化数据
			return MessageSQLService.getInstance(ChatActivity.this).getPageMessage(userFromId, userToId, messagePage, MESSAGE_PAGE_MAX);
		}

		@Override
		protected void onPostExecute(List<MessageEntity> result) {
			super.onPostExecute(result);
			// Called before the null check, so the refresh indicator stops even when nothing was
			// loaded.
			mPullRefreshListView.onRefreshComplete();
			if (result != null) {
				// A null result leaves the list and messagePage unchanged.
				messageList.addAll(0, result);
				detailAdapter.setData(messageList);
			}
		}

	}

	/**
	 * Dispatches by view id; ids without a case are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			sendMessageToFriend();
			break;
			
		case R.id.chat_btn_voice:
			audio_record = !audio_record;
			// Swaps between voice mode, which shows only the record button, and text mode, which
			// shows the input field and the send button.
			if (talkMessage_record.getVisibility() == View.VISIBLE) {
				talkMessage_record.setVisibility(View.GONE);
				btn_send.setVisibility(View.VISIBLE);
				edtMsg.setVisibility(View.VISIBLE);
			} else {
				talkMessage_record.setVisibility(View.VISIBLE);
				btn_send.setVisibility(View.GONE);
				edtMsg.setVisibility(View.GONE);
			}
			break;
		case R.id.chat_btn_more:
			// The emoticon panel is hidden first so that the tools grid and the panel never show
			// together; the icon shows a keyboard while the grid is open.
			mEmoView.setVisibility(View.GONE);
			if (gridView.getVisibility() == View.GONE) {
				btn_more.setImageResource(R.drawable.chat_keyboard);
				gridView.setVisibility(View.VISIBLE);
			} else {
				btn_more.setImageResource(R.drawable.chat_more);
				gridView.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_fun_back:
			this.finish();
			break;
		case R.id.btn_fun_next:
			// Opens the peer's profile screen, keyed by userToId.
			Intent info = new Intent(this, FriendInfo.class);
			info.putExtra("userId", userToId);
			info.putExtra("groupName", groupName);
			startActivity(info);
			break;

		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onDestroy --------");
	}

	public void onDestroy() {
		super.onDestroy();		
		Log.v(TAG, "onDestroy --------");
	}

	/**
	 * Type codes come from the emoticon group: 0 is a system face whose object text is its index,
	 * 1 is a custom emoticon path, 2 asks to add one, 3 is backspace. Integer.parseInt throws
	 * NumberFormatException when the object text is not a number.
	 */
	public void onEmoSelect(int type, Object object) {
		switch (type) {
		case 0:
			// 系统表情
			String str = object.toString();
			int faceIndex = Integer.parseInt(str);// 笑脸
			dealSystemEmoSelect(faceIndex);
			break;
		case 1:
			// 自定义表情
			sendCustomEmoticons(object);
			break;
		case 2:
			// 添加自定义表情
			addCustomEmoticon();
			break;
		case 3:
			// 删除
			deleteText(edtMsg);
			break;
		}
	}

	/**
	 * Holds the number of characters the last backspace removed; deleteText recomputes it on every
	 * call.
	 */
	protected int beforeLength = 1;

	/**
	 * Backspace from the emoticon panel. A trailing face tag, "[7]" or "[12]" under its ImageSpan,
	 * is removed whole, otherwise one character. For "hi[12]" (length 6) it deletes 2..6 and
	 * leaves "hi". If the text is not longer than that count it is cleared.
	 */
	private void deleteText(EditText mEditText) {
		Editable edt = mEditText.getText();
		// Only spans touching the end of the text are returned, so an emoticon in the middle of
		// the text is deleted one character at a time.
		ImageSpan[] tags = edt.getSpans(edt.length(), edt.length(), ImageSpan.class);
		if (edt.toString().endsWith("]") && tags.length > 0) {
			beforeLength = edt.length() - edt.getSpanStart(tags[0]);
		} else {
			beforeLength = 1;
		}
		Log.v(TAG, "beforeLength ==" + beforeLength);
		// Nothing is deleted from an empty field.
		if (!FileUtils.isNullOrEmpty(edt.toString())) {
			if (beforeLength < edt.length()) {
				edt.delete(edt.length() - beforeLength, edt.length());
			} else {
				edt.delete(0, edt.length());
			}
		}
	}

	/**
	 * Inserts the face text at the cursor and covers it with a 30 by 30 image of the same index.
	 * The span length comes from "[" + index + "]", which is 4 characters for index 12, so it
	 * covers the inserted text only when smileyTexts holds that form.
	 */
	private void dealSystemEmoSelect(int faceTitle) {
		int start = edtMsg.getSelectionStart();
		SmileyParser.init(ChatActivity.this);
		Spannable ss = edtMsg.getText().insert(start, SmileyParser.smileyTexts[faceTitle]);

		Drawable d = getResources().getDrawable(SmileyParser.DEFAULT_SMILEY_RES_IDS[faceTitle]);
		d.setBounds(0, 0, 30, 30);
		// The span source is the index plus ".gif", for example "12.gif".
		ImageSpan span = new ImageSpan(d, faceTitle + ".gif", ImageSpan.ALIGN_BASELINE);
		ss.setSpan(span, start, (start + ("[" + faceTitle + "]").length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	// 发送自定义的图片
	private void sendCustomEmoticons(Object object) {
		Log.v(TAG, "--------dealSelfEmoSelect");
		String emoPath = object.toString();
		// Saved as type 2, an image row, before the file is handed to sendFile.
		saveDetail(emoPath, 2, FROM_ME);// 2表示是图片类型
		sendFile(emoPath);// 发送图像
	}

	private void addCustomEmoticon() {
		Log.v(TAG, "addSelfEmo---");
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.setType(IMAGE_TYPE);
		// The chosen image comes back through onActivityResult under CHOOSE_CUSTOM_IMAGE.
		startActivityForResult(getAlbum, CHOOSE_CUSTOM_IMAGE);
	}

	protected final String IMAGE_TYPE = "image/*";
	protected final int CHOOSE_CUSTOM_IMAGE = 0;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick only logs; any failure while reading the result is caught and logged,
		// so no emoticon is added.
		if (resultCode == RESULT_OK) {
			if (requestCode == CHOOSE_CUSTOM_IMAGE) {
				try {
					Uri uri = data.getData();

					String selectedImagePath = getPath(uri);// 本地图片路径
					Log.v(TAG, "originalUri=" + selectedImagePath);

					// With no local file path, or a path containing "picasa", the bitmap is
					// decoded from the Uri instead of copying a file.
					if (selectedImagePath == null || selectedImagePath.contains("picasa")) {
						Log.v(TAG, "picasa image--");
						loadPicasaImageFromGallery(uri);
						return;
					} else {
						Log.v(TAG, "local image---selectedImagePath-" + selectedImagePath);
						saveEmotion(selectedImagePath);
					}
				} catch (Exception e) {
					Log.v(TAG, "onActivityResult add Emotion self Exception=" + e.toString());
				}
			}
		} else {
			Log.e(TAG, "ActivityResult resultCode error");
		}
	}

	/**
	 * Adds file sizes in bytes through the subdirectories, then returns whole megabytes by integer
	 * division: 1572864 bytes gives 1. It expects a directory, because listFiles returns null for
	 * a plain file.
	 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				size = size + getFolderSize(fileList[i]);
			} else {
				size = size + fileList[i].length();
			}
		}
		return size / (1024 * 1024);
	}

	/**
	 * Created with the activity on the main thread, so case 1 saves the decoded bitmap there,
	 * after the worker thread in loadPicasaImageFromGallery has posted it.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 相册中的图片，存储为自定义表情
				savePicasaEmotion((Bitmap) msg.obj, share.getId());
				break;
			}
		};
	};
	
	/**
	 * The query only checks that a DISPLAY_NAME column exists. The bitmap is decoded on a new
	 * thread, and the cursor is closed right after that thread starts, since the thread reads only
	 * the Uri.
	 */
	private void loadPicasaImageFromGallery(final Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			if (column_index != -1) {
				new Thread(new Runnable() {
					public void run() {
						try {
							Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
							Message msg = new Message();
							msg.obj = bm;
							msg.what = 1;
							imageHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			cursor.close();
		}
	}

	/**
	 * Returns the DATA column of the first row, or null when there is no such column or row. When
	 * the query returns no cursor it falls back to the Uri's own path.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String imagePath = null;
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst() && column_index != -1) {
				imagePath = cursor.getString(column_index);
			}
			cursor.close();
		} else {
			imagePath = uri.getPath();
		}
		return imagePath;
	}

	/**
	 * Copies the picked file into the user's emoticon directory under a generated name and tells
	 * the panel about the new path. The directory and the name are joined by plain concatenation.
	 */
	public void saveEmotion(String srFile) {
		String dtFilePath = FileUtils.getEmotionPath(share.getId());
		String dtFileName = CommonUtil.getFileName();
		try {
			FileUtils.copyfile(srFile, dtFilePath + dtFileName);
			mEmoView.notifyEmoChanged(dtFilePath + dtFileName);
		} catch (Exception e) {
			Log.v(TAG, "saveEmotion" + e.toString());
		}
	}

	public void savePicasaEmotion(Bitmap bm, String id) {
		Log.v(TAG, "saveFile --" + bm);
		String dir = FileUtils.getEmotionPath(id);
		String fileName = CommonUtil.getFileName();
		try {
			File myCaptureFile = new File(dir, fileName);
			myCaptureFile.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			// Writes the bitmap as JPEG at quality 80; a failure anywhere is logged and the panel
			// is not told.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
			mEmoView.notifyEmoChanged(dir + fileName);
		} catch (FileNotFoundException e) {
			Log.v(TAG, "save Emotion self FileNotFoundException=" + e.toString());
		} catch (IOException e) {
			Log.v(TAG, "save Emotion self IOException =" + e.toString());
		} catch (Exception e) {
			Log.v(TAG, "save Emotion self Exception =" + e.toString());
		}
	}

	/**
	 * 保存聊天记录
	 * 
	 * @param msg
	 *            消息内容
	 * @param type
	 *            消息类型 1：表示文本消息 2：表示图片消息 3：表示语音消息 6：表示位置消息
	 * @param from
	 *            0:表示我 1：表示对方
	 */
	protected void saveDetail(String msg, int type, int from) {

		// Stamps the entry with the current time from DateUtil.
		MessageEntity detail = new MessageEntity(msg, DateUtil.getCurrentTiem());
		detail.setMsgType(type);
		if (from == FROM_ME) {
			detail.setMsgFrom(userFromId);
			detail.setMsgTo(userToId);
		} else {
			detail.setMsgFrom(userFromId);
			detail.setMsgTo(userToId);
		}

		// The type chooses the row layout: 1 text, 2 image, 3 voice, 6 location. Any other type
		// leaves the layout unset.
		switch (type) {
		case 1:
			if (from == FROM_ME)
				detail.setMsgLayoutID(R.layout.list_say_me_item);
			else
				detail.setMsgLayoutID(R.layout.list_say_he_item);
			break;
		case 2:
			if (from == FROM_ME)
				detail.setMsgLayoutID(R.layout.list_say_me_image);
			else
				detail.setMsgLayoutID(R.layout.list_say_he_image);
			break;

		case 3:
			if (from == FROM_ME)
				detail.setMsgLayoutID(R.layout.list_say_me_voice);
			else
				detail.setMsgLayoutID(R.layout.list_say_he_voice);
			break;
		case 6:
			if (from == FROM_ME)
				detail.setMsgLayoutID(R.layout.list_say_me_location);
			else
				detail.setMsgLayoutID(R.layout.list_say_he_location);
			uiHandler.sendEmptyMessage(2);
			break;
		}
		// The entry is shown in the list before it is stored in the database.
		detailAdapter.addMessage(detail);
		detailAdapter.notifyList(chatListView);
		
		// 存入数据库
		MessageSQLService.getInstance(ChatActivity.this).save(detail);

		// what 2 clears the input. The entry then goes to case 1 as the Parcelable "MSG", which
		// builds the recent-contact row.
		uiHandler.sendEmptyMessage(2);
		Message message = new Message();
		Bundle mBundle = message.getData();
		mBundle.putParcelable("MSG", detail);
		message.setData(mBundle);
		message.what = 1;
		uiHandler.sendMessage(message);

	}

	/**
	 * 消息管理Handler
	 */
	private Handler uiHandler = new Handler() {
		// Message codes: 0 refreshes the list and scrolls to the end, 1 stores a recent contact, 2
		// clears the input, 3 and 4 show the send-failed and network-error toasts.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "handleMessage--->what--->" + msg.what);
			switch (msg.what) {
			case 0:
				detailAdapter.notifyList(chatListView);
				chatListView.setSelection(messageList.size());
				break;
			case 1:
				Bundle bundle = msg.getData();
				MessageEntity iMessage = bundle.getParcelable("MSG");
				// for Recently Chat
				RecentContact contact = new RecentContact();
				// The row is keyed by the message's recipient, is marked read and has view type 1.
				contact.setUserId(iMessage.getMsgTo());
				contact.setMsgTime(iMessage.getMsgTime());
				contact.setMsgContent(iMessage.getMsgContent());
				contact.setMsgType(iMessage.getMsgType());
				contact.setUserName(userName);
				contact.setMsgIsRead(true);
				contact.setViewType(1);
				db.saveRecentContact(contact);
				break;
			case 2:
				edtMsg.setText("");
				break;
			case 3:
				Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(ChatActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};

	/**
	 * what 1 carries a String array whose element 1 is saved as an incoming text message, so the
	 * array needs at least two elements.
	 */
	protected Handler fileHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String[] fileArray = (String[]) msg.obj;
				saveDetail(fileArray[1], 1, FROM_HE);
				break;
			}
		};
	};

	private GestureDetector mGestureDetector;
	
	// 聊天工具栏的点击事件处理
	AdapterView.OnItemClickListener chatToolsClickListener = new AdapterView.OnItemClickListener() {

		// Only position 0 acts: it replaces the tools grid with the emoticon panel.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				// 表情
				gridView.setVisibility(View.GONE);
				mEmoView.setVisibility(View.VISIBLE);
				break;
			}

		}
	};

	

	/**
	 * 回车发生消息事件
	 */
	private void editTextWatchListener() {

		// The send button is enabled only when the trimmed text is not empty.
		edtMsg.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().equals("")) {
					btn_send.setEnabled(false);
				} else {
					btn_send.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Wraps the field's original key listener so that every key except Enter behaves as
		// before.
		final KeyListener oldListener = edtMsg.getKeyListener();
		edtMsg.setKeyListener(new KeyListener() {
			public void clearMetaKeyState(View view, Editable content, int states) {
			}

			public int getInputType() {
				return oldListener.getInputType();
			}

			public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
				// Returning true consumes Enter, so it sends the message instead of inserting a
				// line break. Enter does not pass through the send button, and the isEmpty check
				// in sendMessageToFriend does not trim, so text made only of spaces still goes
				// out.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					sendMessageToFriend();
					return true;
				} else
					return oldListener.onKeyDown(view, text, keyCode, event);
			}

			public boolean onKeyOther(View view, Editable text, KeyEvent event) {

				return oldListener.onKeyOther(view, text, event);
			}

			public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {

				return oldListener.onKeyUp(view, text, keyCode, event);
			}
		});

	}

	/**
	 * 发送信息给好友,并将信息通过Handler处理，更新界面列表
	 */
	private void sendMessageToFriend() {
		String msg = edtMsg.getText().toString();
		if (TextUtils.isEmpty(msg)) {
			Toast.makeText(this, "发送内容不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		// The message goes to sendMessage first; saveDetail then shows it, stores it and clears
		// the input through uiHandler.
		sendMessage(msg);
		saveDetail(msg, 1, FROM_ME);// 1表示文本消息
	}

	/**
	 * 发送文本消息
	 * @param msg
	 *            消息体
	 */
	public void sendMessage(String msg) {
	}

	/**
	 * 发送文件消息
	 * @param filepath
	 *            文件路径
	 */
	public void sendFile(String filepath) {
	}

	/**
	 * ChatInterface 接口方法
	 */
	public void initMessageList() {
	}

	 
	/**
	 * The popup is shown before the recorder is ready. If init returns no path, only a toast
	 * appears and recording does not start.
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
	/**
	 * Set by startRecording and passed to SoundManager when recording stops.
	 */
	String recordFilePath = "";// 音频文件地址
	/**
	 * Unless the touch was cancelled, sends the recorded file and saves a voice row whose content
	 * is ClippingSounds.talkSoundName rather than the file path.
	 */
	protected void stopRecording() {
		popLayout.setVisibility(View.GONE);
		mSensor.stopRecord(this, recordFilePath);
		if (!cancelAudio && recordFilePath != null) {
			sendFile(recordFilePath);
			Log.v("Record", "Record =" + ClippingSounds.talkSoundName);
			saveDetail(ClippingSounds.talkSoundName, 3, FROM_ME);
		}
	}

	/**
	 * Only onScroll acts. Once the finger enters popLayout, cancelAudio stays true until the next
	 * startRecording, even if the finger leaves again.
	 */
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			int[] pop_location = new int[2];
			popLayout.getLocationInWindow(pop_location);
			int pop_Y = pop_location[1];
			int pop_x = pop_location[0];
			// 手指滑入录音提示区域时取消录音
			if (e2.getY() >= pop_Y && e2.getY() <= pop_Y + popLayout.getHeight() && e2.getX() >= pop_x && e2.getX() <= pop_x + popLayout.getWidth()) {
				cancelAudio = true;
				popMicrophone.setCancelImageResource(R.drawable.chat_audio_cancel);
			} else {
				popMicrophone.setImageResource(R.drawable.chat_audio_record);
			}
			// Returns false, so the scroll is not consumed and normal touch handling goes on.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {

			return false;
		}

	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, so slides over the
		// popup are seen while the record button holds the touch.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 按下录音监听器
	 * 
	 */
	class ButtonListener implements View.OnTouchListener {
		/**
		 * ACTION_DOWN starts a recording and ACTION_UP stops it. Returning false lets the button's
		 * own touch handling run, and since a button is clickable it keeps receiving the gesture
		 * up to ACTION_UP.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			
			talkMessage_record.setPressed(true);
			if (v.getId() == R.id.talk_message_record)// 按住说话监听
			{			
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

	 

	@Override
	public void getMicRealTimeSize(float size) {
		popMicrophone.updateVolume(size);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mEmoView.getVisibility() == View.VISIBLE) {
			mEmoView.setVisibility(View.GONE);
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	

}
