/*
 * End-to-end chat tests against a real XMPP server. Each test creates two fresh accounts and logs
 * the app in as me through its screens. A plain Smack connection acts as the friend, or as a third
 * account, to send and receive. Results are read back from the chat screen's rows and views, the
 * message store, the notifications, and the friend's own connection. Every test ends by
 * disconnecting that connection and calling ChatRun.endProcess.
 */
package com.talbetec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.adapter.AddEmoAdapter;
import com.talbetec.chat.manager.MChatManager;
import com.talbetec.db.MessageSQLService;
import com.talbetec.db.RecentContactDao;
import com.talbetec.modle.MessageEntity;
import com.talbetec.modle.RecentContact;
import com.talbetec.ui.FriendInfo;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.SingleChatActivity;
import com.talbetec.ui.TalkMessageImageView;
import com.talbetec.tool.ClippingSounds;
import com.talbetec.tool.Config;
import com.talbetec.tool.FileUtils;
import com.talbetec.view.EmoViewSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 6's jobs, each between the app logged in as one account and a second real account. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {
	/**
	 * Bare user names of the two fresh accounts. friendJid is the friend's bare JID, made from the
	 * user name and AppRun.DOMAIN.
	 */
	private String me;
	private String friend;
	private String friendJid;
	/**
	 * The friend's or a third account's own connection. It is set only by tests that need it and
	 * is disconnected afterwards.
	 */
	private XMPPConnection other;

	@Before
	public void accounts() throws Exception {
		AppRun.fresh();
		// New names for every test, so no history, roster or stored row carries over between
		// tests.
		me = AppRun.newUser("ca", null);
		friend = AppRun.newUser("cb", null);
		friendJid = friend + "@" + AppRun.DOMAIN;
	}

	@After
	public void close() {
		// Only tests that connected a second account have set this field.
		if (other != null) {
			other.disconnect();
		}
		ChatRun.endProcess();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
	}

	private static boolean hasFace(CharSequence s) {
		// True when the text carries at least one picture span, meaning a face code was drawn as
		// its image.
		return s instanceof Spanned && ((Spanned) s).getSpans(0, s.length(), ImageSpan.class).length > 0;
	}

	/** Job 1: from the friend list; the last 8 stored rows (either direction), a pull shows the 8 before. */
	@Test
	public void opensFromFriendListWithHistoryPages() throws Exception {
		XMPPConnection asMe = AppRun.client(me);
		// The friend is added to my roster under a nickname and a group before login, so the
		// friend list has an entry. The chat title later shows that nickname.
		asMe.getRoster().createEntry(friendJid, "王同学", new String[] { "同学" });
		asMe.disconnect();
		MainActivity main = ChatRun.login(me);
		for (int i = 1; i <= 10; i++) {
			// odd rows as the chat screen stores them (me -> friend), even as the file receiver does
			MessageEntity row = i % 2 == 1 ? MChatManager.saveDetail(app(), me, friendJid, "m" + i, 1, 0)
					: MChatManager.saveDetail(app(), friendJid, me, "m" + i, 1, 1);
			// Ten rows are stored directly, alternating direction, so the first page should show
			// m3 to m10 and a pull should show m1 and m2.
			MessageSQLService.getInstance(app()).save(row);
		}
		final ExpandableListView friends = (ExpandableListView) main.findViewById(R.id.friendlist);
		// Waits up to 15 seconds until the list has a group with at least one child.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return friends.getExpandableListAdapter() != null && friends.getExpandableListAdapter().getGroupCount() > 0
						&& friends.getExpandableListAdapter().getChildrenCount(0) > 0;
			}
		}, 15000));
		friends.expandGroup(0);
		// Once group 0 is expanded, flat position 0 is the group row and position 1 is its first
		// child, both shifted by the header count.
		friends.performItemClick(null, friends.getHeaderViewsCount() + 1, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), started.getComponent().getClassName());
		SingleChatActivity chat = ChatRun.open(started).get();

		assertEquals("王同学", ((TextView) chat.findViewById(R.id.view_title)).getText().toString());
		// The newest 8 of 10 rows are m3 to m10. A pull adds m1 and m2 above them, for 10 rows in
		// all.
		assertTrue(ChatRun.rowsShown(chat, 8, 5000));
		assertEquals("m3", text(ChatRun.rowView(chat, 0)));
		assertEquals("m10", text(ChatRun.rowView(chat, 7)));
		ChatRun.pull(chat);
		assertTrue(ChatRun.rowsShown(chat, 10, 5000));
		assertEquals("m1", text(ChatRun.rowView(chat, 0)));
		assertEquals("m2", text(ChatRun.rowView(chat, 1)));
		assertEquals("m3", text(ChatRun.rowView(chat, 2)));
		assertEquals("m10", text(ChatRun.rowView(chat, 9)));
	}

	/** Job 2: a face from the panel and typed text go out on send, then text on Enter. */
	@Test
	public void sendsTextWithFaces() throws Exception {
		ChatRun.login(me);
		other = AppRun.client(friend);
		// The collector is made before anything is sent, so no chat message from the app can be
		// missed.
		PacketCollector inbox = other.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();

		EditText input = (EditText) chat.findViewById(R.id.chat_edit_input);
		input.append("你好");
		chat.findViewById(R.id.chat_btn_more).performClick();
		GridView tools = (GridView) chat.findViewById(R.id.gridView);
		// Tool 0 of the more grid opens the face panel.
		tools.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.emowindow_gv_emo).getVisibility());
		// Lays the screen out before the face grid is looked up.
		ChatRun.layout(chat);
		GridView faces = AppRun.find(chat.findViewById(R.id.emoview_sys), GridView.class);
		// Face cell 1 appends the code [1] after the typed text, and the input shows it as a
		// picture.
		faces.performItemClick(null, 1, 1);
		assertEquals("你好[1]", input.getText().toString());
		assertTrue("the picked face shows as its picture in the input", hasFace(input.getText()));
		chat.findViewById(R.id.btn_send).performClick();

		// The friend receives the raw body with its code, from the app's full JID with the Smack
		// resource.
		Message got = (Message) inbox.nextResult(10000);
		assertEquals("你好[1]", got.getBody());
		assertEquals(me + "@" + AppRun.DOMAIN + "/Smack", got.getFrom());
		AppRun.idle();
		View bubble = ChatRun.rowView(chat, 0);
		assertNotNull(bubble.findViewById(R.id.tv_content));
		// The sent row is on the right with its face drawn, and the input is cleared after
		// sending.
		assertEquals(R.layout.list_say_me_item, ChatRun.rows(chat).get(0).getMsgLayoutID());
		assertTrue(hasFace(((TextView) bubble.findViewById(R.id.tv_content)).getText()));
		assertEquals("", input.getText().toString());

		input.append("再见");
		// Enter sends the input just as the send button does.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("再见", ((Message) inbox.nextResult(10000)).getBody());
		AppRun.idle();

		// Both texts are stored in the order they were sent.
		List<MessageEntity> stored = stored(friend);
		assertEquals(2, stored.size());
		assertEquals("你好[1]", stored.get(0).getMsgContent());
		assertEquals("再见", stored.get(1).getMsgContent());
		RecentContact recent = null;
		// The recent-contacts list must hold exactly one entry for the friend, and the assert
		// inside the loop fails on a second one. That entry shows the last text with view type 1.
		for (RecentContact c : new RecentContactDao(app()).queryRecentContact()) {
			if (friendJid.equals(c.getUserId())) {
				assertEquals(null, recent);
				recent = c;
			}
		}
		assertEquals("再见", recent.getMsgContent());
		assertEquals(1, recent.getViewType());
	}

	/** Job 3: a message arriving in the open chat shows on the left with its face, and is stored once. */
	@Test
	public void receivesTextInOpenChat() throws Exception {
		ChatRun.login(me);
		other = AppRun.client(friend);
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();

		// Sent to my bare JID. Within 10 seconds it must appear in the open chat on the left, with
		// its face drawn and the friend's user name.
		other.getChatManager().createChat(me + "@" + AppRun.DOMAIN, null).sendMessage("早上好[2]");
		assertTrue(ChatRun.rowsShown(chat, 1, 10000));
		View bubble = ChatRun.rowView(chat, 0);
		assertEquals(R.layout.list_say_he_item, ChatRun.rows(chat).get(0).getMsgLayoutID());
		assertEquals("早上好[2]", text(bubble));
		assertTrue(hasFace(((TextView) bubble.findViewById(R.id.tv_content)).getText()));
		assertEquals(friend, ((TextView) bubble.findViewById(R.id.user_name)).getText().toString());
		// Waits and idles again, so that a second save, had one happened, is counted before the
		// check that exactly one row was stored.
		Thread.sleep(500);
		AppRun.idle();
		List<MessageEntity> stored = stored(friend);
		assertEquals(1, stored.size());
		assertEquals("早上好[2]", stored.get(0).getMsgContent());
	}

	/** Job 4: after the chat is closed, messages raise the notification; its tap shows each once, stored. */
	@Test
	public void notifiesWhileClosedAndShowsOnce() throws Exception {
		ChatRun.login(me);
		other = AppRun.client(friend);
		ActivityController<SingleChatActivity> first = ChatRun.openChat(friendJid, friend);
		// The back button finishes the chat. The controller then runs the rest of its lifecycle,
		// so no chat is open when the messages arrive.
		first.get().findViewById(R.id.btn_fun_back).performClick();
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();

		org.jivesoftware.smack.Chat toMe = other.getChatManager().createChat(me + "@" + AppRun.DOMAIN, null);
		toMe.sendMessage("在吗");
		toMe.sendMessage("明天见[3]");
		// There is exactly one notification, titled with the friend and showing the latest text.
		// Its info text is the count of the two messages.
		Notification n = notified(friend, "明天见[3]");
		assertEquals("2", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)));

		// The intent saved in the notification's pending intent is the one a tap would start.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		SingleChatActivity chat = ChatRun.open(tap).get();
		assertTrue(ChatRun.rowsShown(chat, 2, 5000));
		// The extra wait would catch any row the tapped chat added a second time.
		Thread.sleep(500);
		AppRun.idle();
		assertEquals(2, ChatRun.rows(chat).size());
		assertEquals("在吗", text(ChatRun.rowView(chat, 0)));
		assertEquals("明天见[3]", text(ChatRun.rowView(chat, 1)));
		assertEquals(friend, ((TextView) ChatRun.rowView(chat, 0).findViewById(R.id.user_name)).getText().toString());
		assertEquals(2, stored(friend).size());
	}

	/** Job 5: hold to record, release to send by file transfer; the bubble plays the recording. */
	@Test
	public void sendsVoiceAndPlaysIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatRun.MediaStoreStandIn media = Robolectric.buildContentProvider(ChatRun.MediaStoreStandIn.class).create("media").get();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		ChatRun.login(me);
		other = AppRun.client(friend);
		ChatRun.Files received = new ChatRun.Files(other);
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();

		chat.findViewById(R.id.chat_btn_voice).performClick();
		View talk = chat.findViewById(R.id.talk_message_record);
		assertEquals(View.VISIBLE, talk.getVisibility());
		long t = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.pop_layout).getVisibility());
		// The name the recorder chose for this recording, read after the press has started it.
		String name = ClippingSounds.talkSoundName;
		// the microphone's bytes, which the recorder writes to its output file
		byte[] voice = "#!AMR\n voice of the test".getBytes("UTF-8");
		ChatRun.write(new File(Config.TALKSOUND_FILE + name), voice);
		// a player finds the recording where it was written, and nothing anywhere else
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Config.TALKSOUND_FILE + name), new ShadowMediaPlayer.MediaInfo(1500, 0));
		// Released 1500 ms after the press. The popup hides and the recording is sent.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.GONE, chat.findViewById(R.id.pop_layout).getVisibility());

		// The friend must receive the file under the same name with the same bytes. One recording
		// is registered with the media provider and one voice row is shown. The stored content is
		// the file name, not its path.
		File got = received.await(30000);
		assertNotNull("the friend receives the recording", got);
		assertEquals(name, got.getName());
		assertTrue(Arrays.equals(voice, java.nio.file.Files.readAllBytes(got.toPath())));
		assertEquals(1, media.rows.size());
		assertEquals(1, ChatRun.rows(chat).size());
		assertEquals(R.layout.list_say_me_voice, ChatRun.rows(chat).get(0).getMsgLayoutID());
		assertEquals(name, stored(friend).get(0).getMsgContent());

		// Tapping the voice bubble makes exactly one player on the recording's path and starts it.
		ChatRun.rowView(chat, 0).findViewById(R.id.talkmessage_voice).performClick();
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(Config.TALKSOUND_FILE + name), shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}

	/** Job 6: "+" in the self tab takes a picture from the gallery into the panel; tapping it sends it. */
	@Test
	public void sendsCustomFace() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatRun.login(me);
		other = AppRun.client(friend);
		ChatRun.Files received = new ChatRun.Files(other);
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();

		chat.findViewById(R.id.chat_btn_more).performClick();
		((GridView) chat.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		// Switches to the self tab. With no own faces yet, its first cell is "+".
		chat.findViewById(R.id.btn_self).performClick();
		ChatRun.layout(chat);
		GridView self = AppRun.find(chat.findViewById(R.id.emoview_self), GridView.class);
		// no faces of the user's own yet: the first cell is "+"
		self.getChildAt(0).findViewById(R.id.image).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		byte[] picture = ChatRun.png(64, 48, 0x3366cc);
		File inGallery = ChatRun.write(new File(Environment.getExternalStorageDirectory(), "DCIM/face.png"), picture);
		// The gallery answers with a file Uri pointing to a 64 by 48 PNG on external storage.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(inGallery)));
		ChatRun.layout(chat);
		// One own face is now listed, and the cell after it, the "+" that follows the faces, still
		// shows a picture.
		assertEquals(1, ((AddEmoAdapter) self.getAdapter()).getListItems().size());
		assertNotNull(((ImageView) self.getChildAt(1).findViewById(R.id.image)).getDrawable());
		// Cell 0 is now the new face. Tapping it sends the face as an image row and by file
		// transfer, and the friend receives the same bytes under a .jpg name.
		self.getChildAt(0).findViewById(R.id.image).performClick();

		assertEquals(1, ChatRun.rows(chat).size());
		assertEquals(R.layout.list_say_me_image, ChatRun.rows(chat).get(0).getMsgLayoutID());
		File got = received.await(30000);
		assertNotNull("the friend receives the face as a picture", got);
		assertTrue(got.getName().endsWith(".jpg"));
		assertTrue(Arrays.equals(picture, java.nio.file.Files.readAllBytes(got.toPath())));
	}

	/** Job 7: a picture from the friend shows as a picture bubble; a tap opens it full size. */
	@Test
	public void receivesPictureAndOpensIt() throws Exception {
		ChatRun.login(me);
		other = AppRun.client(friend);
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();

		// A 600 by 400 PNG is sent to my full JID by file transfer, described as photo.
		File photo = ChatRun.write(new File(java.nio.file.Files.createTempDirectory("chat2-send").toFile(), "photo.png"),
				ChatRun.png(600, 400, 0xcc6633));
		OutgoingFileTransfer send = new FileTransferManager(other).createOutgoingFileTransfer(me + "@" + AppRun.DOMAIN + "/Smack");
		send.sendFile(photo, "photo");
		assertTrue(ChatRun.rowsShown(chat, 1, 30000));
		MessageEntity row = ChatRun.rows(chat).get(0);
		assertEquals(R.layout.list_say_he_image, row.getMsgLayoutID());
		// The row's content is the local path of the received file.
		assertTrue(new File(row.getMsgContent()).isFile());
		ImageView bubble = (ImageView) ChatRun.rowView(chat, 0).findViewById(R.id.messagegedetail_image);
		assertNotNull(bubble.getDrawable());

		bubble.performClick();
		Intent full = shadowOf(chat).getNextStartedActivity();
		assertEquals(TalkMessageImageView.class.getName(), full.getComponent().getClassName());
		assertEquals(row.getMsgContent(), full.getStringExtra("name"));
		TalkMessageImageView viewer = Robolectric.buildActivity(TalkMessageImageView.class, full).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.talk_image)).getDrawable()).getBitmap();
		// The viewer shows the picture at 480 by 320, which is 600 by 400 scaled by 0.8 with its
		// 3:2 shape kept.
		assertEquals(480, shown.getWidth());
		assertEquals(320, shown.getHeight());
	}

	/** Job 8: the menu on a text bubble copies, shares and web-searches its text. */
	@Test
	public void bubbleMenuCopiesSharesSearches() throws Exception {
		ChatRun.login(me);
		other = AppRun.client(friend);
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();
		other.getChatManager().createChat(me + "@" + AppRun.DOMAIN, null).sendMessage("明天八点集合");
		assertTrue(ChatRun.rowsShown(chat, 1, 10000));

		// Tapping the text opens the bubble menu as a popup. Copy closes it, puts the text on the
		// clipboard and shows the text in a toast.
		ChatRun.rowView(chat, 0).findViewById(R.id.tv_content).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.btn_copy).performClick();
		assertTrue(!menu.isShowing());
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("明天八点集合", clip.getText().toString());
		assertEquals("明天八点集合", ShadowToast.getTextOfLatestToast());

		// Each action needs a fresh tap, because the previous action closed the menu.
		ChatRun.rowView(chat, 0).findViewById(R.id.tv_content).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_share).performClick();
		// Share starts a chooser whose wrapped intent is ACTION_SEND carrying the text.
		Intent chooser = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("明天八点集合", share.getStringExtra(Intent.EXTRA_TEXT));

		ChatRun.rowView(chat, 0).findViewById(R.id.tv_content).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_search).performClick();
		// Search starts a web search with the bubble's text as the query.
		Intent search = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("明天八点集合", search.getStringExtra(SearchManager.QUERY));
	}

	/** Job 9: the bubbles show the user's own vCard photo on the right and the friend's on the left. */
	@Test
	public void showsAvatarsFromVCards() throws Exception {
		XMPPConnection asMe = AppRun.client(me);
		VCard mine = new VCard();
		// The two photos are 37 and 41 pixels wide, so an avatar's width tells whose photo a
		// bubble shows.
		mine.setAvatar(ChatRun.png(37, 37, 0x00aa00));
		mine.save(asMe);
		asMe.disconnect();
		other = AppRun.client(friend);
		VCard his = new VCard();
		his.setAvatar(ChatRun.png(41, 41, 0xaa0000));
		his.save(other);
		// Both vCards are saved before login. The two rows stored afterwards are mine first (0,
		// right side) and then the friend's (1, left side).
		ChatRun.login(me);
		MessageSQLService.getInstance(app()).save(MChatManager.saveDetail(app(), me, friendJid, "你好", 1, 0));
		MessageSQLService.getInstance(app()).save(MChatManager.saveDetail(app(), me, friendJid, "你好呀", 1, 1));
		final SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();

		// Waits up to 15 seconds until the adapter holds both avatars.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ChatRun.get(chat, "detailAdapter", "myAvatar") != null
						&& ChatRun.get(chat, "detailAdapter", "friendAvatar") != null;
			}
		}, 15000));
		assertEquals(37, avatar(ChatRun.rowView(chat, 0)).getWidth());
		assertEquals(41, avatar(ChatRun.rowView(chat, 1)).getWidth());
	}

	/** The one notification, once it tells of the text from the user. */
	private static Notification notified(final String from, final String text) throws Exception {
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Passes only when there is exactly one notification, its text is the given text, and its
		// title is the sender's bare user name.
		AppRun.check("notification of " + text, new Callable<Boolean>() {
			public Boolean call() {
				List<Notification> all = shadowOf(nm).getAllNotifications();
				return all.size() == 1 && text.equals(String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)))
						&& from.equals(String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
			}
		});
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private List<MessageEntity> stored(String with) {
		// Reads only page 1 with size 8, so it sees at most the newest eight rows, oldest first.
		return MessageSQLService.getInstance(app()).getPageMessage(me, with + "@" + AppRun.DOMAIN, 1, 8);
	}

	/** Issue 14: a text from a second friend while the first friend's chat is open: notified, stored once, in its own chat. */
	@Test
	public void textFromAnotherFriendWhileAChatIsOpen() throws Exception {
		// A third account, whose chat is never open while it sends.
		String third = AppRun.newUser("cc", null);
		ChatRun.login(me);
		other = AppRun.client(third);
		SingleChatActivity open = ChatRun.openChat(friendJid, friend).get();
		other.getChatManager().createChat(me + "@" + AppRun.DOMAIN, null).sendMessage("我是第三个");
		// While the friend's chat is open, the third account's text is notified and stored once
		// but not shown there. The notification then opens the third account's own chat, which
		// shows that row.
		Notification n = notified(third, "我是第三个");
		assertEquals(0, ChatRun.rows(open).size());
		assertEquals(1, stored(third).size());

		SingleChatActivity chat = ChatRun.open(shadowOf(n.contentIntent).getSavedIntent()).get();
		assertTrue(ChatRun.rowsShown(chat, 1, 5000));
		assertEquals("我是第三个", text(ChatRun.rowView(chat, 0)));
	}

	/** Issue 14: a picture from a friend whose chat is closed, while another chat is open: stored once, shown only in its own chat. */
	@Test
	public void pictureFromAFriendWhoseChatIsClosed() throws Exception {
		String third = AppRun.newUser("cc", null);
		ChatRun.login(me);
		other = AppRun.client(third);
		SingleChatActivity open = ChatRun.openChat(friendJid, friend).get();
		File photo = ChatRun.write(new File(java.nio.file.Files.createTempDirectory("chat2-send").toFile(), "photo.png"),
				ChatRun.png(60, 40, 0x339966));
		// A picture file is sent from the third account while the friend's chat is open.
		new FileTransferManager(other).createOutgoingFileTransfer(me + "@" + AppRun.DOMAIN + "/Smack").sendFile(photo, "photo");
		AppRun.check("the picture stored", new Callable<Boolean>() {
			public Boolean call() {
				return stored(third).size() == 1;
			}
		});
		// Waits and idles so that a late second save, or a row shown in the wrong chat, would show
		// up in the checks.
		Thread.sleep(500);
		AppRun.idle();
		assertEquals(0, ChatRun.rows(open).size());
		assertEquals(1, stored(third).size());

		// Opening the third account's chat shows the picture as an image row whose path exists.
		SingleChatActivity chat = ChatRun.openChat(third + "@" + AppRun.DOMAIN, third).get();
		assertTrue(ChatRun.rowsShown(chat, 1, 5000));
		assertEquals(R.layout.list_say_he_image, ChatRun.rows(chat).get(0).getMsgLayoutID());
		assertTrue(new File(ChatRun.rows(chat).get(0).getMsgContent()).isFile());
	}

	/** Issue 14: messages sent while the user was logged out arrive at login as a closed chat's: notified, stored, shown. */
	@Test
	public void messagesSentWhileLoggedOutArriveAtLogin() throws Exception {
		other = AppRun.client(friend);
		org.jivesoftware.smack.Chat toMe = other.getChatManager().createChat(me + "@" + AppRun.DOMAIN, null);
		// Both texts are sent before the app logs in, so they can reach it only at login.
		toMe.sendMessage("你不在吗");
		toMe.sendMessage("上线回我");
		ChatRun.login(me);
		// The notification shows the later text, and opening it shows both texts in the order they
		// were sent.
		Notification n = notified(friend, "上线回我");
		SingleChatActivity chat = ChatRun.open(shadowOf(n.contentIntent).getSavedIntent()).get();
		assertTrue(ChatRun.rowsShown(chat, 2, 5000));
		assertEquals("你不在吗", text(ChatRun.rowView(chat, 0)));
		assertEquals("上线回我", text(ChatRun.rowView(chat, 1)));
	}

	/** Issue 14: the friend's avatar on a bubble opens that friend's profile. */
	@Test
	public void bubbleAvatarOpensTheFriendsProfile() throws Exception {
		ChatRun.login(me);
		other = AppRun.client(friend);
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();
		other.getChatManager().createChat(me + "@" + AppRun.DOMAIN, null).sendMessage("看我头像");
		assertTrue(ChatRun.rowsShown(chat, 1, 10000));
		// Tapping the friend's avatar on the received bubble opens FriendInfo with the friend's
		// bare JID.
		ChatRun.rowView(chat, 0).findViewById(R.id.user_image).performClick();
		Intent info = shadowOf(chat).getNextStartedActivity();
		assertEquals(FriendInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(friendJid, info.getStringExtra("userId"));
	}

	/** Issue 14: the 19th own face joins the last page beside "+", the 20th opens a third page, by the rule the panel starts with. */
	@Test
	@SuppressWarnings("unchecked")
	public void ownFacesFillThePagesByOneRule() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatRun.login(me);
		// Eighteen own faces are written to disk before the chat opens. Page 0 holds ten of them,
		// and page 1 holds eight followed by "+".
		for (int i = 1; i <= 18; i++) {
			ChatRun.write(new File(FileUtils.getEmotionPath(me), String.format("201901%02d.jpg", i)), ChatRun.png(8, 8, i));
		}
		SingleChatActivity chat = ChatRun.openChat(friendJid, friend).get();
		chat.findViewById(R.id.chat_btn_more).performClick();
		((GridView) chat.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		chat.findViewById(R.id.btn_self).performClick();
		View self = chat.findViewById(R.id.emoview_self);
		File inGallery = ChatRun.write(new File(Environment.getExternalStorageDirectory(), "DCIM/face.png"), ChatRun.png(16, 16, 0x3366cc));
		for (int faces = 19; faces <= 20; faces++) {
			ChatRun.layout(chat);
			// With 18 faces, "+" is cell 8 of page 1, which is 19 - 11. With 19 faces it is cell
			// 9, which is 20 - 11.
			List<View> pages = (List<View>) ChatRun.get(self, "mPageViews");
			// "+" follows the faces on the last page
			((GridView) pages.get(1)).getChildAt(faces - 11).findViewById(R.id.image).performClick();
			Intent pick = shadowOf(chat).getNextStartedActivity();
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(inGallery)));
			ChatRun.layout(chat);
			Thread.sleep(1000);
		}
		List<View> pages = (List<View>) ChatRun.get(self, "mPageViews");
		// After the 20th face, page 1 holds ten and a third page holds none besides "+". The
		// indicator has one dot per page.
		assertEquals(3, pages.size());
		assertEquals(10, ((AddEmoAdapter) ((GridView) pages.get(1)).getAdapter()).getListItems().size());
		assertEquals(0, ((AddEmoAdapter) ((GridView) pages.get(2)).getAdapter()).getListItems().size());
		assertEquals(3, ((android.view.ViewGroup) self.findViewById(R.id.indicator)).getChildCount());
	}

	/** Two files from the friend at once: each is stored under its own name and kind, and no receiving timer is left. */
	@Test
	public void twoFilesAtOnceEachStoredNoTimerLeft() throws Exception {
		ChatRun.login(me);
		other = AppRun.client(friend);
		// Counts the Timer threads already alive before the transfers, as a baseline.
		final int timers = timerThreads();
		File dir = java.nio.file.Files.createTempDirectory("chat2-send").toFile();
		File photo = ChatRun.write(new File(dir, "two.png"), ChatRun.png(60, 40, 0x996633));
		File voice = ChatRun.write(new File(dir, "two.amr"), "#!AMR\n two".getBytes("UTF-8"));
		FileTransferManager files = new FileTransferManager(other);
		// Two transfers are started back to back, a picture and a voice file, both to my full JID.
		files.createOutgoingFileTransfer(me + "@" + AppRun.DOMAIN + "/Smack").sendFile(photo, "photo");
		files.createOutgoingFileTransfer(me + "@" + AppRun.DOMAIN + "/Smack").sendFile(voice, "voice");
		AppRun.check("both files stored", new Callable<Boolean>() {
			public Boolean call() {
				return stored(friend).size() == 2;
			}
		});
		List<Integer> kinds = new ArrayList<Integer>();
		for (MessageEntity m : stored(friend)) {
			kinds.add(m.getMsgLayoutID());
			// A voice row stores the received file's name.
			if (m.getMsgLayoutID() == R.layout.list_say_he_voice) {
				assertEquals("two.amr", m.getMsgContent());
			}
		}
		assertTrue(kinds.contains(R.layout.list_say_he_image));
		assertTrue(kinds.contains(R.layout.list_say_he_voice));
		// Within three seconds, the number of Timer threads must be back at or below the baseline.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return timerThreads() <= timers;
			}
		}, 3000));
	}

	private static int timerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" followed by a number, so this counts live
			// timers of any owner.
			if (t.getName().startsWith("Timer-") && t.isAlive()) {
				n++;
			}
		}
		return n;
	}

	private static Bitmap avatar(View row) {
		// The bitmap on a row's avatar view. Its width shows which vCard photo it is.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.user_image)).getDrawable()).getBitmap();
	}
}
