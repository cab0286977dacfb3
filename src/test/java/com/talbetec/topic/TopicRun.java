/*
 * Helpers shared by the topics tests. One group works the app: it starts the app with a new
 * account and logs in, picks a list from the topics screen's navigation, and then lays out, taps,
 * drags and opens menus on its rows. The other group posts forms straight to the topic URL, using
 * the act field to choose the operation, and reads the JSON answer. That is how the tests seed
 * topics, answers and favourites and check what the app stored. UI helpers call AppRun.idle or a
 * polling check before reading, so the queued main-thread work has run.
 */
package com.talbetec.topic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.tool.Config;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The topics tests' way in: a new account, logged in from the launcher, and the side menu's topics row. */
class TopicRun {

	/**
	 * Every act posts to this one endpoint; the act field tells the operations apart.
	 */
	static final String TOPIC = "http://127.0.0.1:18080/topic";

	/** A new account registered in-band, as the Register screen does. */
	static String newUser() throws Exception {
		// A unique name is used for both of register's arguments.
		String user = AppRun.unique("tp");
		return AppRun.register(user, user);
	}

	/** Starts the app, goes through the guide to the login screen and logs the user in: the main screen. */
	static MainActivity login(final String user) throws Exception {
		// fresh comes first so that no earlier session carries into this one. The check then waits
		// until the share file's stored id is this user.
		AppRun.fresh();
		MainActivity main = AppRun.login(user);
		final SharePreferenceUtil share = new SharePreferenceUtil(main, Config.SHARE_FILE);
		AppRun.check("stored id", new Callable<Boolean>() {
			public Boolean call() {
				return user.equals(share.getId());
			}
		});
		return main;
	}

	/** The side menu's topics row, then the list navigation's entry (0 hot .. 4 my favourites): its list once loaded. */
	static ListView list(final MainActivity main, int position) throws Exception {
		// The side menu is used only when MainTopic is not already in content_frame; settle then
		// waits for its inner frame.
		if (!(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof com.talbetec.ui.MainTopic)) {
			main.findViewById(R.id.menu_item_topic).performClick();
			AppRun.settle(main, R.id.topic_content_frame);
		}
		// Maps position to fragment class: 0 hot, 1 recommended, 2 mine, 3 answered, 4 favourites.
		final Class<?> c = new Class<?>[] { com.talbetec.ui.HotTopic.class, com.talbetec.ui.RecommendTopic.class,
				com.talbetec.ui.MyTopic.class, com.talbetec.ui.MyTopicAnswer.class, com.talbetec.ui.MyTopicFavorite.class }[position];
		Callable<Boolean> shown = new Callable<Boolean>() {
			public Boolean call() {
				return c.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.topic_content_frame));
			}
		};
		main.getSupportActionBar().setSelectedNavigationItem(position);
		// The fragment gets 3000 ms to appear. (position + 1) % 5 wraps 4 to 0, so a different
		// entry always exists for the detour.
		if (!AppRun.until(shown, 3000)) {
			// the entry was selected already (its first selection not reported yet): through another one
			main.getSupportActionBar().setSelectedNavigationItem((position + 1) % 5);
			AppRun.settle(main, R.id.topic_content_frame);
			main.getSupportActionBar().setSelectedNavigationItem(position);
		}
		// The hidden loading view marks the list as loaded before it is returned.
		final Fragment f = fragment(main, c);
		AppRun.check("list loaded", new Callable<Boolean>() {
			public Boolean call() {
				return f.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		});
		// The hot list uses hot_topic_list and every other list uses my_topic_list.
		// getRefreshableView returns the inner ListView, which holds the rows.
		return ((com.talbetec.pulltoreflash.PullToRefreshListView) f.getView()
				.findViewById(position == 0 ? R.id.hot_topic_list : R.id.my_topic_list)).getRefreshableView();
	}

	/** Taps an item of the action bar's options menu, as the window builds and hands it to the screen. */
	static void menuItem(Activity screen, int id) {
		// The panel callbacks run in the window's order (create, prepare, select), because select
		// needs the item from the created menu.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		AppRun.idle();
	}

	/**
	 * Waits until the frame holds an instance of c whose view exists, then returns it, so callers
	 * can use getView at once.
	 */
	static Fragment fragment(final MainActivity main, final Class<?> c) throws Exception {
		AppRun.check(c.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.topic_content_frame);
				return c.isInstance(f) && f.getView() != null;
			}
		});
		return main.getSupportFragmentManager().findFragmentById(R.id.topic_content_frame);
	}

	/** The titles (R.id.topic_title) of the list's rows, in order, headers and footers left out. */
	static List<String> titles(ListView list) {
		AppRun.idle();
		List<String> titles = new ArrayList<String>();
		int skip = list.getHeaderViewsCount();
		// The bounds skip leading headers and trailing footers. For example, a count of 13 with 2
		// headers and 1 footer reads positions 2 to 11, ten titles.
		for (int i = skip; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.topic_title)).getText().toString());
		}
		return titles;
	}

	/** The list's row view at a position, laid out as the list shows it. */
	static View row(ListView list, int position) {
		AppRun.idle();
		// At 480 wide and 4000 tall, every row of these short lists becomes a child.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Children are indexed from the first visible row, so the position is offset by it.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a list row. */
	static void tap(ListView list, int position) {
		// The row's adapter id is passed, as ListView passes it on a tap.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** Picks an item (0 first) of the row menu that the row's overflow icon opens. */
	static void rowMenu(ListView list, int position, int item) {
		// topic_add is the row's overflow icon. The popup is the latest one recorded on the
		// application's shadow, and its content's children are the items in order.
		row(list, position).findViewById(R.id.topic_add).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
	}

	/** A finger dragged on the view from one height to another, as the touch screen reports it. */
	static void drag(View v, float fromY, float toY) {
		// Ten moves, 20 ms apart, split the distance evenly; a drag from 300 to 10 moves 29 px
		// each step.
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		// held still before lifting: no fling
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
		AppRun.idle();
	}

	/**
	 * A long press on the list's row and the item of the context menu it opens: the menu the screen builds is shown as
	 * a dialog, whose item is tapped; where the dialog does not come up here, the item goes to the screen's
	 * onContextItemSelected with the row's menu info, as the window hands it over.
	 */
	static void contextItem(Activity screen, ListView list, int position, final int itemId) {
		// The menu info carries the row, the position and the id the list gives that position, as
		// a long press hands them over.
		final View row = row(list, position);
		final android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(row,
				position, list.getItemIdAtPosition(position));
		// The dialog from before the long press is noted, so that an older dialog is not taken for
		// the menu.
		android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		row.showContextMenu();
		AppRun.idle();
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (menu != null && menu != before && menu instanceof android.app.AlertDialog && menu.isShowing()) {
			ListView items = ((android.app.AlertDialog) menu).getListView();
			// The dialog's first row is clicked, carrying the wanted item id.
			items.performItemClick(items.getChildAt(0), 0, itemId);
			return;
		}
		screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/** Posts a form to the stand-in's topic URL and answers its JSON. */
	static JSONObject post(String... fields) throws Exception {
		// Every helper that reads server data goes through here; a reply that is not a JSON object
		// throws JSONException.
		return new JSONObject(AppRun.post(TOPIC, fields));
	}

	/** A topic stored at the stand-in as the user (act 201); answers its id, from act 211. */
	static String topic(String user, String title, String content, String labels) throws Exception {
		// A failed store ends the test at once, naming the title.
		if (!post("act", "201", "username", user, "title", title, "content", content, "label", labels).getBoolean("success")) {
			throw new AssertionError("topic not stored: " + title);
		}
		// The id is index 0 of act 211's first page, so it is the user's newest topic.
		return post("act", "211", "username", user, "pageid", "1").getJSONArray("topicList").getJSONObject(0).getString("id");
	}

	/** The topic or answer as act 200 answers it for the user. */
	static JSONObject detail(String id, String user) throws Exception {
		// For an answer's id, the returned topic's answerList holds that answer's replies.
		return post("act", "200", "id", id, "username", user, "pagecount", "10").getJSONObject("topic");
	}

	/** The titles of a topic list act's page. */
	static List<String> titles(String... fields) throws Exception {
		// The titles of the page's topicList, in order; an empty page gives an empty list.
		JSONArray a = post(fields).getJSONArray("topicList");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			titles.add(a.getJSONObject(i).getString("title"));
		}
		return titles;
	}
}
