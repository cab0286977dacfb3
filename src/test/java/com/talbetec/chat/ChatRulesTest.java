/*
 * Checks, under Robolectric, the rules the chat screen and its helpers keep: how face codes are
 * parsed, how history is paged in the message store, and what the chat does with empty, unsendable
 * or unreadable input. It also covers which incoming messages and broadcasts the chat accepts, and
 * how the recording and playback tools report. Each test starts from AppRun.fresh and ends with
 * ChatRun.endProcess, so no login carries into the next test. Most tests fake a login by writing
 * an id and JID into the shared preferences. Only closedChatStoresChatMessagesNotRoomMessages logs
 * in to the server and talks to a second real account.
 */
package com.talbetec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.adapter.AddEmoAdapter;
import com.talbetec.chat.manager.MChatManager;
import com.talbetec.db.MessageSQLService;
import com.talbetec.modle.MessageEntity;
import com.talbetec.tool.AudioTool;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.tool.SmileyParser;
import com.talbetec.tool.SoundManager;
import com.talbetec.ui.PersonnelLocation;
import com.talbetec.ui.SingleChatActivity;
import com.talbetec.ui.TalbeTecIm;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The rules and error paths the chat's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

	@Before
	public void fresh() throws Exception {
		// Runs before every test, so each one starts from the state AppRun.fresh gives rather than
		// from what the previous test left.
		AppRun.fresh();
	}

	@After
	public void end() {
		// Runs after every test, failed ones included, so a connection or logged-in flag left by
		// this test cannot reach the next.
		ChatRun.endProcess();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What the login screen keeps for a logged-in user (the rules below need no server login). */
	private static void loggedInAs(String user) {
		// The id is the bare user name and the JID is the full one with the Smack resource, so
		// rule1 becomes rule1@ plus AppRun.DOMAIN plus /Smack. The rules below rely on this pair
		// instead of a server login.
		SharePreferenceUtil share = new SharePreferenceUtil(app(), Config.SHARE_FILE);
		share.setId(user);
		share.setJid(user + "@" + AppRun.DOMAIN + "/Smack");
	}

	/** Face codes become pictures in place; a code with no face stays text. */
	@Test
	public void smileyParserTurnsCodesIntoPictures() {
		// init must run before smileyTexts or getInstance is used. The table has 107 codes, so the
		// valid indices run from 0 to 106.
		SmileyParser.init(app());
		assertEquals(107, SmileyParser.smileyTexts.length);
		// In "a[0]b[10][106][107]" the codes sit at [1,4), [5,9), [9,14) and [14,19). Only the
		// first three name a face, so [107] gets no span.
		CharSequence s = SmileyParser.getInstance().addSmileySpans("a[0]b[10][106][107]");
		ImageSpan[] spans = ((Spanned) s).getSpans(0, s.length(), ImageSpan.class);
		assertEquals(3, spans.length);
		String text = s.toString();
		int[][] expected = { { 1, 4 }, { 5, 9 }, { 9, 14 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], ((Spanned) s).getSpanStart(spans[i]));
			assertEquals(expected[i][1], ((Spanned) s).getSpanEnd(spans[i]));
		}
		// The spans lie over the text, and the characters themselves stay as they were typed.
		assertEquals("a[0]b[10][106][107]", text);
	}

	/** Both directions between two ids, newest page first, each page oldest first, nobody else's. */
	@Test
	public void messageStorePagesBothDirections() {
		MessageSQLService store = MessageSQLService.getInstance(app());
		// Ten rows with he@yunjiaxiao alternate direction. Odd i is stored from he to me with a
		// last argument of 1, and even i from me to he with 0. Each round also stores a row to
		// other@yunjiaxiao, which the queries must leave out.
		for (int i = 1; i <= 10; i++) {
			store.save(i % 2 == 0 ? MChatManager.saveDetail(app(), "me", "he@yunjiaxiao", "m" + i, 1, 0)
					: MChatManager.saveDetail(app(), "he@yunjiaxiao", "me", "m" + i, 1, 1));
			store.save(MChatManager.saveDetail(app(), "me", "other@yunjiaxiao", "x" + i, 1, 0));
		}
		// Page 1 of size 8 holds the newest eight rows, m3 to m10, oldest first. Page 2 holds the
		// remaining m1 and m2, and page 3 is empty.
		List<MessageEntity> page1 = store.getPageMessage("me", "he@yunjiaxiao", 1, 8);
		assertEquals(8, page1.size());
		assertEquals("m3", page1.get(0).getMsgContent());
		assertEquals("m10", page1.get(7).getMsgContent());
		// m3 came from he with a last argument of 1 and gets the he layout. m10 came from me with
		// 0 and gets the me layout.
		assertEquals(R.layout.list_say_he_item, page1.get(0).getMsgLayoutID());
		assertEquals(R.layout.list_say_me_item, page1.get(7).getMsgLayoutID());
		List<MessageEntity> page2 = store.getPageMessage("me", "he@yunjiaxiao", 2, 8);
		assertEquals(2, page2.size());
		assertEquals("m1", page2.get(0).getMsgContent());
		assertEquals("m2", page2.get(1).getMsgContent());
		assertEquals(0, store.getPageMessage("me", "he@yunjiaxiao", 3, 8).size());
	}

	/** An entry passing a bare user name (organisation, class members) reads the history at user@domain. */
	@Test
	public void bareUserNameGetsDomainBeforeHistory() throws Exception {
		loggedInAs("rule1");
		// The row is stored against liming@yunjiaxiao, while the intent passes only liming. The
		// row can appear only if the screen adds the domain before it reads the history.
		MessageSQLService.getInstance(app()).save(MChatManager.saveDetail(app(), "rule1", "liming@yunjiaxiao", "上次的话", 1, 0));
		android.content.Intent intent = new android.content.Intent(app(), SingleChatActivity.class);
		intent.putExtra("userId", "liming");
		intent.putExtra("userName", "李明");
		SingleChatActivity chat = ChatRun.open(intent).get();
		assertEquals("李明", ((TextView) chat.findViewById(R.id.view_title)).getText().toString());
		// Waits up to five seconds for the single stored row to be shown.
		assertTrue(ChatRun.rowsShown(chat, 1, 5000));
		assertEquals("上次的话", ChatRun.rows(chat).get(0).getMsgContent());
	}

	/** The panel's second page carries the faces' global indices; its delete key takes a whole code. */
	@Test
	public void facePanelPagesAndDeleteKey() throws Exception {
		loggedInAs("rule2");
		SingleChatActivity chat = ChatRun.openChat("rule3@yunjiaxiao", "rule3").get();
		// The more button, and then tool 0 in its grid, opens the face panel, whose pages are held
		// by a ViewPager.
		chat.findViewById(R.id.chat_btn_more).performClick();
		((GridView) chat.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		android.support.v4.view.ViewPager pages = AppRun.find(chat.findViewById(R.id.emoview_sys), android.support.v4.view.ViewPager.class);
		pages.setCurrentItem(1);
		// A layout pass after switching the page lets the pager build the second page before
		// getChildAt(1) reads it.
		ChatRun.layout(chat);
		GridView second = (GridView) pages.getChildAt(1);
		EditText input = (EditText) chat.findViewById(R.id.chat_edit_input);
		input.append("好");
		// Cell 0 of the second page inserts [20], which shows that the panel's cells carry global
		// face indices rather than per-page ones.
		second.performItemClick(null, 0, 0);
		assertEquals("好[20]", input.getText().toString());
		// The last cell is the delete key. On "好[20]" it removes the whole four-character code
		// "[20]", not just the closing bracket.
		second.performItemClick(null, second.getAdapter().getCount() - 1, 0);
		assertEquals("好", input.getText().toString());
		// a one-digit face, "[7]", goes whole and no more
		GridView first = (GridView) pages.getChildAt(0);
		// Cell 7 of the first page inserts the one-digit code [7].
		first.performItemClick(null, 7, 0);
		assertEquals("好[7]", input.getText().toString());
		// Delete takes exactly "[7]" and leaves the character before it in place.
		first.performItemClick(null, first.getAdapter().getCount() - 1, 0);
		assertEquals("好", input.getText().toString());
		// With no code at the end of the input, delete removes one character, which leaves the
		// input empty. The second page's delete key behaves like the first page's.
		second.performItemClick(null, second.getAdapter().getCount() - 1, 0);
		assertEquals("", input.getText().toString());
	}

	/** Send with an empty input: a toast, nothing shown or stored. */
	@Test
	public void emptyTextIsNotSent() throws Exception {
		loggedInAs("rule4");
		SingleChatActivity chat = ChatRun.openChat("rule5@yunjiaxiao", "rule5").get();
		// Sending with nothing typed must raise the empty-content toast and leave no row on screen
		// and no stored row between rule4 and rule5@yunjiaxiao.
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ChatRun.rows(chat).size());
		assertEquals(0, MessageSQLService.getInstance(app()).getPageMessage("rule4", "rule5@yunjiaxiao", 1, 8).size());
	}

	/** Hold and release with no recording (no storage): the toast, and nothing is sent, shown or stored. */
	@Test
	public void releaseWithoutRecordingSendsNothing() throws Exception {
		loggedInAs("rule6");
		SingleChatActivity chat = ChatRun.openChat("rule7@yunjiaxiao", "rule7").get();
		// The voice button replaces the text input with the hold-to-talk area.
		chat.findViewById(R.id.chat_btn_voice).performClick();
		View talk = chat.findViewById(R.id.talk_message_record);
		long t = SystemClock.uptimeMillis();
		// External storage is never mounted in this test, unlike the voice tests that mount it. So
		// pressing down raises the storage toast at once.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("SD卡无法存储！", ShadowToast.getTextOfLatestToast());
		// The release comes 800 ms after the press. The recording popup must then be hidden, and
		// nothing may be sent, shown or stored.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10, 10, 0));
		AppRun.idle();
		assertEquals(View.GONE, chat.findViewById(R.id.pop_layout).getVisibility());
		assertEquals(0, ChatRun.rows(chat).size());
		assertEquals(0, MessageSQLService.getInstance(app()).getPageMessage("rule6", "rule7@yunjiaxiao", 1, 8).size());
	}

	/** With no chat open, a chat message is stored under the sender's bare JID; a room's message is not. */
	@Test
	public void closedChatStoresChatMessagesNotRoomMessages() throws Exception {
		// Unlike the other rules, this one uses two fresh server accounts and a real login,
		// because it depends on the running service receiving messages.
		String me = AppRun.newUser("ca", null);
		String friend = AppRun.newUser("cb", null);
		ChatRun.login(me);
		XMPPConnection other = AppRun.client(friend);
		// A groupchat message is addressed to the app's full JID and sent first, followed by a
		// chat message to the bare JID. Both reach the service, but only the chat message may be
		// stored.
		Message room = new Message(me + "@" + AppRun.DOMAIN + "/Smack", Message.Type.groupchat);
		room.setBody("房间里的话");
		other.sendPacket(room);
		other.getChatManager().createChat(me + "@" + AppRun.DOMAIN, null).sendMessage("单聊的话");
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to ten seconds until the new-message counter reaches 2, counting both messages,
		// and the single notification shows the chat text.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				// the service has taken both messages in
				return ((TalbeTecIm) app()).getNewMsgNum() == 2 && shadowOf(nm).getAllNotifications().size() == 1
						&& "单聊的话".equals(String.valueOf(
						shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
			}
		}, 10000));
		other.disconnect();
		// The chat text is stored under the sender's bare JID with the he layout. The room text is
		// not stored, so the page holds exactly one row.
		List<MessageEntity> stored = MessageSQLService.getInstance(app()).getPageMessage(me, friend + "@" + AppRun.DOMAIN, 1, 8);
		assertEquals(1, stored.size());
		assertEquals("单聊的话", stored.get(0).getMsgContent());
		assertEquals(R.layout.list_say_he_item, stored.get(0).getMsgLayoutID());
	}

	/** Another app's broadcast with the chat's action (with or without an entry) reaches no open chat. */
	@Test
	public void outsideBroadcastReachesNoChat() throws Exception {
		loggedInAs("rule8");
		SingleChatActivity chat = ChatRun.openChat("rule9@yunjiaxiao", "rule9").get();
		// Sends two broadcasts with the chat's action: one with no extras, and one carrying a
		// made-up entry under msg.key from rule9 to rule8. The open chat must show neither of them
		// after the looper idles.
		app().sendBroadcast(new Intent("com.talbetec.chat"));
		Intent forged = new Intent("com.talbetec.chat");
		forged.putExtra("msg.key", MChatManager.saveDetail(app(), "rule9@yunjiaxiao", "rule8", "假的", 1, 1));
		app().sendBroadcast(forged);
		AppRun.idle();
		assertEquals(0, ChatRun.rows(chat).size());
	}

	/** A text the chat could not send (no chat set up) is reported to the user. */
	@Test
	public void unsentTextIsReported() throws Exception {
		loggedInAs("rule10");
		// An empty userId leaves the screen with no one to send to, so pressing send must raise
		// the send-failed toast.
		SingleChatActivity chat = ChatRun.openChat("", "rule11").get();
		((EditText) chat.findViewById(R.id.chat_edit_input)).setText("到不了");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
	}

	/** A file that cannot be read starts no transfer, and nothing is left polling it. */
	@Test
	public void unreadableFileLeavesNothingPolling() throws Exception {
		loggedInAs("rule12");
		SingleChatActivity chat = ChatRun.openChat("rule13@yunjiaxiao", "rule13").get();
		// The file is never created, so sendFile gets a path that leads to nothing.
		chat.sendFile(new File(app().getCacheDir(), "gone.jpg").getPath());
		// Waits past any short delay the send might schedule. It then checks that no thread is
		// running code of an inner or anonymous class of SingleChatActivity, whose class names
		// start with that class's name and a dollar sign.
		Thread.sleep(1200);
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				assertFalse(e.getClassName().startsWith(SingleChatActivity.class.getName() + "$"));
			}
		}
	}

	/** A location bubble opens the map at its own row's place, not at the row bound last. */
	@Test
	public void locationBubbleOpensItsPlace() throws Exception {
		loggedInAs("rule14");
		MessageSQLService store = MessageSQLService.getInstance(app());
		// Stores two location rows of type 6 with "lat,lon" content. The first is stored with a
		// last argument of 1 and becomes row 0, and the second is bound after it.
		store.save(MChatManager.saveDetail(app(), "rule14", "rule15@yunjiaxiao", "31.2,121.5", 6, 1));
		store.save(MChatManager.saveDetail(app(), "rule14", "rule15@yunjiaxiao", "39.9,116.4", 6, 0));
		SingleChatActivity chat = ChatRun.openChat("rule15@yunjiaxiao", "rule15").get();
		assertTrue(ChatRun.rowsShown(chat, 2, 5000));
		// rowView lays the list out so that both rows are bound. Tapping row 0's button must carry
		// row 0's coordinates, 31.2 and 121.5, not those of row 1.
		AppRun.find(ChatRun.rowView(chat, 0), Button.class).performClick();
		Intent map = shadowOf(chat).getNextStartedActivity();
		assertEquals(PersonnelLocation.class.getName(), map.getComponent().getClassName());
		assertEquals("31.2", map.getStringExtra("Lat"));
		assertEquals("121.5", map.getStringExtra("Lon"));
	}

	/** A picked picture whose provider has no file path column gives no path (the caller then decodes the Uri). */
	@Test
	public void pickedPictureWithoutPathColumn() throws Exception {
		loggedInAs("rule16");
		Robolectric.buildContentProvider(ChatRun.MediaStoreStandIn.class).create("media");
		SingleChatActivity chat = ChatRun.openChat("rule17@yunjiaxiao", "rule17").get();
		assertNull(chat.getPath(Uri.parse("content://media/external/images/media/7")));
	}

	/** A page of own faces that is not the last, holding fewer than ten: the cell after them is empty. */
	@Test
	public void shortFacePageEndsInAnEmptyCell() {
		AddEmoAdapter adapter = new AddEmoAdapter(app());
		// With two faces on a page, position 2 is the cell right after them, and it must show no
		// picture.
		adapter.setListItems(new ArrayList<String>(Arrays.asList("/a.jpg", "/b.jpg")));
		View cell = adapter.getView(2, null, new GridView(app()));
		assertNull(((ImageView) cell.findViewById(R.id.image)).getDrawable());
	}

	/** A silent microphone shows the lowest level, not less; a second recording gets a recorder for its own path. */
	@Test
	public void silentMicrophoneAndASecondRecording() throws Exception {
		// Mounted storage lets both recording tools start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// level[0] receives SoundManager's report and level[1] receives AudioTool's.
		final float[] level = new float[2];
		SoundManager sound = new SoundManager();
		sound.init();
		sound.startRecord(new SoundManager.MicRealTimeListener() {
			public void getMicRealTimeSize(float size) {
				level[0] = size;
			}
		});
		AudioTool tool = new AudioTool();
		String first = new File(app().getCacheDir(), "1.amr").getPath();
		String second = new File(app().getCacheDir(), "2.amr").getPath();
		tool.startRecord(first, new AudioTool.MicRealTimeListener() {
			public void getMicRealTimeSize(float angle) {
				level[1] = angle;
			}
		});
		// One second of looper time lets each tool report at least once. The silent shadow
		// microphone must produce the lowest angle, PI/8, for both.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Math.PI / 8, level[0], 1e-6);
		assertEquals(Math.PI / 8, level[1], 1e-6);
		// Stopping the first recording and starting the second must leave the tool's recorder
		// recording into the second path. The recorder field is read by reflection.
		tool.stopRecorder(app(), first);
		tool.startRecord(second, null);
		MediaRecorder recorder = (MediaRecorder) ChatRun.get(tool, "mMediaRecorder");
		assertEquals(second, shadowOf(recorder).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
	}

	/** Playing a recording tells its listener when playback ends, not when it starts. */
	@Test
	public void playbackEndIsToldAtTheEnd() throws Exception {
		// Every data source is given a length of 1000 ms, so the one-byte file plays as a
		// one-second recording.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		File voice = ChatRun.write(new File(app().getCacheDir(), "v.amr"), new byte[] { 1 });
		final int[] ends = new int[2];
		new SoundManager().playAudioFileAsy(app(), new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				ends[0]++;
			}
		}, voice);
		new AudioTool().playAudioFileAsy(app(), new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				ends[1]++;
			}
		}, voice);
		// At 500 ms neither tool has reported an end. By 1500 ms each listener has been called
		// exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, ends[0] + ends[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, ends[0]);
		assertEquals(1, ends[1]);
	}
}
