/*
 * Helpers the chat tests share. They log the app in through its screens, open the chat screen from
 * an intent and wait for its history, and read the screen's private fields by reflection. They
 * also lay out and touch the screen's views and produce picture and byte files for transfers.
 * Files plays the receiving side of a file transfer on the second account's connection, and
 * MediaStoreStandIn answers in place of the media provider. endProcess must run after every test
 * so that the next test starts logged out.
 */
package com.talbetec.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.SingleChatActivity;
import com.talbetec.modle.MessageEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Two real accounts on Prosody: the app logged in as one, a plain Smack connection as the other. */
public class ChatRun {
	/**
	 * The process ends: tasks the test leaves running (avatar loads) may still ask BaseXmpp for a
	 * connection, and must not log the next test's app in as this test's user.
	 */
	static void endProcess() {
		// Clears the stored logged-in flag first, then closes the shared connection.
		new com.talbetec.tool.SharePreferenceUtil(RuntimeEnvironment.getApplication(), com.talbetec.tool.Config.SHARE_FILE).setLogined(false);
		BaseXmpp.closeConnection();
	}

	/** From the launcher through the guide and the login screen to the main screen, its services started. */
	static MainActivity login(String user) throws Exception {
		// The services start only once the main screen has been reached.
		MainActivity main = AppRun.login(user);
		AppRun.startServices();
		return main;
	}

	/** The chat as the friend list opens it: userId the friend's JID, userName, groupName. */
	static ActivityController<SingleChatActivity> openChat(String userId, String userName) throws Exception {
		Intent chat = new Intent(RuntimeEnvironment.getApplication(), SingleChatActivity.class);
		chat.putExtra("userId", userId);
		chat.putExtra("userName", userName);
		// Every chat opened through this helper carries the same group name.
		chat.putExtra("groupName", "同学");
		return open(chat);
	}

	/** Opens a started intent as Android would, waiting until its stored history has been read. */
	static ActivityController<SingleChatActivity> open(Intent chat) throws Exception {
		// setup runs the activity through create, start and resume. The history may still be
		// loading when it returns.
		final ActivityController<SingleChatActivity> c = Robolectric.buildActivity(SingleChatActivity.class, chat).setup();
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The history counts as read when the adapter's list is the very same object as
				// the screen's own list, compared by identity. The wait's result is ignored, so
				// after 15 seconds the controller is returned either way.
				return get(c.get(), "detailAdapter", "messageList") == get(c.get(), "messageList");
			}
		}, 15000);
		return c;
	}

	/** The rows the chat shows, top to bottom. */
	@SuppressWarnings("unchecked")
	static List<MessageEntity> rows(Activity chat) throws Exception {
		// Returns a copy, so later changes to the adapter's list do not change what the caller
		// holds.
		return new ArrayList<MessageEntity>((List<MessageEntity>) get(chat, "detailAdapter", "messageList"));
	}

	/** Waits until the chat shows n rows. */
	static boolean rowsShown(final Activity chat, final int n, long millis) throws Exception {
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rows(chat).size() == n;
			}
		}, millis);
	}

	/** The list row of the chat's row i, laid out tall enough to hold every row. */
	static View rowView(Activity chat, int i) throws Exception {
		// Rebinding the adapter and laying the list out 8000 pixels tall turns every row into a
		// child view. The child index then adds the header count and subtracts the first visible
		// position. With one header and no scrolling, row 0 is child 1.
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		((android.widget.BaseAdapter) get(chat, "detailAdapter")).notifyDataSetChanged();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** A field of the screen (the test reads what the screen holds, it never sets it). */
	static Object get(Object o, String... names) throws Exception {
		// Each name is read from the object the previous name gave, so chat, detailAdapter,
		// messageList reads the adapter's list. Each lookup climbs the superclasses until one of
		// them declares the field.
		for (String name : names) {
			Class<?> c = o.getClass();
			Field f = null;
			while (f == null) {
				try {
					f = c.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
			f.setAccessible(true);
			o = f.get(o);
		}
		return o;
	}

	/** Pulls the history list down from its top and lets go, as a finger does. */
	static void pull(Activity chat) {
		View list = chat.findViewById(R.id.listview);
		long t = android.os.SystemClock.uptimeMillis();
		// Presses near the top at y 10, makes sixteen moves of 40 pixels down to y 640 over 640
		// ms, and releases at 700 ms.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 640; y += 40) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 700, android.view.MotionEvent.ACTION_UP, 100, 640, 0));
	}

	/** One layout pass of the whole screen, as the next frame would do. */
	static void layout(Activity a) {
		// Lays the window out at exactly 480 by 800 pixels, so that views created on layout exist
		// before the tests read them.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** A real PNG of the given size (a gallery picture, a vCard photo). */
	static byte[] png(int w, int h, int rgb) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// XOR with x*y varies the pixels so the image is not one flat colour. For example,
				// pixel (3,5) gets rgb ^ 15.
				img.setRGB(x, y, rgb ^ (x * y));
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * Creates any missing parent folders, writes the bytes, and returns the same file so that
	 * calls can be nested.
	 */
	static java.io.File write(java.io.File f, byte[] bytes) throws Exception {
		f.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	/** The other side's file receiver: accepts every offer into a folder of its own. */
	static class Files implements org.jivesoftware.smackx.filetransfer.FileTransferListener {
		/**
		 * Each instance gets its own temporary directory, so two receivers never share files.
		 */
		final java.io.File dir;
		/**
		 * Both fields are set on the transfer thread and read by await on the test thread. file is
		 * set before transfer, so once transfer is seen, file is visible too.
		 */
		volatile org.jivesoftware.smackx.filetransfer.IncomingFileTransfer transfer;
		volatile java.io.File file;

		Files(XMPPConnection c) throws Exception {
			dir = java.nio.file.Files.createTempDirectory("chat2-recv").toFile();
			new org.jivesoftware.smackx.filetransfer.FileTransferManager(c).addFileTransferListener(this);
		}

		public void fileTransferRequest(org.jivesoftware.smackx.filetransfer.FileTransferRequest request) {
			try {
				java.io.File f = new java.io.File(dir, request.getFileName());
				org.jivesoftware.smackx.filetransfer.IncomingFileTransfer t = request.accept();
				// Receiving continues in the background, so the file may be incomplete when this
				// returns. That is why await checks the status.
				t.recieveFile(f);
				file = f;
				transfer = t;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** The received file once it is complete, or null. */
		java.io.File await(long millis) throws Exception {
			// Polls every 100 ms, idling the app each time, until the transfer reports complete.
			// Returns null if the time runs out first.
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				AppRun.idle();
				if (transfer != null && transfer.getStatus() == org.jivesoftware.smackx.filetransfer.FileTransfer.Status.complete) {
					return file;
				}
				Thread.sleep(100);
			}
			return null;
		}
	}

	/** Stands in for the device's media provider, which SoundManager registers each recording with. */
	public static class MediaStoreStandIn extends android.content.ContentProvider {
		/**
		 * Holds every insert's values in order. The tests count them to see how many recordings
		 * were registered.
		 */
		final List<android.content.ContentValues> rows = new ArrayList<android.content.ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns an empty cursor with only an _id column, whatever is asked, so a lookup for
			// a file path column finds none.
			return new android.database.MatrixCursor(new String[] { "_id" });
		}

		public String getType(android.net.Uri uri) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			rows.add(values);
			// The id is the row count, so the first insert returns the uri with /1 appended.
			return android.content.ContentUris.withAppendedId(uri, rows.size());
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
