/*
 * Drives the topic detail screen under Robolectric. Each test seeds topics, answers and favourites
 * with direct form posts through TopicRun, then logs in a new user. It reaches the detail through
 * the recommended list's search, acts on the screen, and checks both the drawn rows and the JSON
 * the server returns. The detail's list keeps the topic header at position 0 and the answers from
 * position 1, so the helpers read row 0 for counts and the favourite icon and row 1 for the first
 * answer. Loads finish asynchronously, so every wait polls through AppRun.check or AppRun.until.
 */
package com.talbetec.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.DetailComment;
import com.talbetec.ui.DetailTopic;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.PublishComment;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 8: a topic's detail, answering it, liking and replying to an answer, and an answer's replies. */
@RunWith(RobolectricTestRunner.class)
public class DetailTopicTest {

	@After
	public void tearDown() {
		// BaseXmpp's connection is closed after every test so that none carries into the next one.
		BaseXmpp.closeConnection();
	}

	/** Logged in as the user, the topic found with the recommended list's search and tapped: its detail, loaded. */
	static DetailTopic detail(MainActivity main, String key) throws Exception {
		// Navigation position 1 is the recommended list. The search key is the new user's name,
		// which every test puts into its topic title, so exactly one row should match.
		final ListView list = TopicRun.list(main, 1);
		((EditText) main.findViewById(R.id.edt_topic)).setText(key);
		main.findViewById(R.id.btn_search).performClick();
		// Waiting for exactly one title also keeps the test from tapping a row of the list as it
		// stood before the search.
		AppRun.check("search", new Callable<Boolean>() {
			public Boolean call() {
				return TopicRun.titles(list).size() == 1;
			}
		});
		// Position 1 is the only found topic; position 0 of this list is not a topic row.
		TopicRun.tap(list, 1);
		// AppRun.next takes the activity the tap started. A non-empty header title then marks the
		// detail's query as finished.
		final DetailTopic detail = (DetailTopic) AppRun.next(main);
		AppRun.check("detail", new Callable<Boolean>() {
			public Boolean call() {
				return text(detail, R.id.topic_title).length() > 0;
			}
		});
		return detail;
	}

	/**
	 * Builds row 0, the header, afresh from the adapter with no convertView or parent, so the text
	 * comes from the adapter's current data rather than a view already on screen.
	 */
	static String text(Activity a, int id) {
		return ((TextView) ((ListView) a.findViewById(R.id.comment_list)).getAdapter().getView(0, null, null).findViewById(id)).getText().toString();
	}

	/** The answers the detail's list shows: author and content of each. */
	static String answers(Activity a) {
		// The list is taken as the screen holds it after idle has run any posted updates.
		ListView list = (ListView) a.findViewById(R.id.comment_list);
		AppRun.idle();
		StringBuilder sb = new StringBuilder();
		// Rows from the header count up to getCount are answers, each written as "name:content;".
		// For example, two answers read "A:x;B:y;" and no answers read as an empty string.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.user_name)).getText()).append(':')
					.append(((TextView) row.findViewById(R.id.answer_content)).getText()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Polls for up to 15000 ms until the listed answers equal expected exactly. Passing "" is how
	 * a test checks that no answer is shown.
	 */
	static boolean answersAre(final Activity a, final String expected) throws Exception {
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return answers(a).equals(expected);
			}
		}, 15000);
	}

	/**
	 * The drawable's resource id is read through its shadow, which lets the tests compare the
	 * header's icon against favorite_small_icon and favorite_small_red_icon.
	 */
	static int icon(Activity a) {
		ImageView icon = (ImageView) ((ListView) a.findViewById(R.id.comment_list)).getAdapter().getView(0, null, null)
				.findViewById(R.id.icon_favorite);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** Job 5: the header, the answers, the favourite toggled twice and an own answer deleted with a long press. */
	@Test
	public void detailFavouriteAndDeleteAnswer() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic("wanglaoshi", user + " 怎么背单词", "有什么好方法", "13");
		// One answer comes from another account and one from the user, so only the second is the
		// user's own and can be deleted later.
		TopicRun.post("act", "230", "id", id, "content", "多读多写", "username", "wanglaoshi");
		TopicRun.post("act", "230", "id", id, "content", "我想删掉这条", "username", user);
		MainActivity main = TopicRun.login(user);
		DetailTopic detail = detail(main, user);
		// The header shows the author's display name, not the username the topic was posted under.
		assertEquals("王老师", text(detail, R.id.anthor_name));
		assertEquals(user + " 怎么背单词", text(detail, R.id.topic_title));
		assertEquals("有什么好方法", text(detail, R.id.topic_content));
		assertTrue(text(detail, R.id.txt_time).length() > 0);
		assertEquals("0", text(detail, R.id.favorite_count));
		assertEquals("2", text(detail, R.id.comment_count));
		// Newest answer first: the user's answer, posted second, lists above the other one.
		assertTrue(answersAre(detail, user + ":我想删掉这条;王老师:多读多写;"));
		assertEquals(R.drawable.favorite_small_icon, icon(detail));

		// Row 0's add_favorite toggles the favourite. After the first tap the icon turns red and
		// act 212 lists exactly one favourite topic.
		TopicRun.row((ListView) detail.findViewById(R.id.comment_list), 0).findViewById(R.id.add_favorite).performClick();
		assertTrue(AppRun.toast(R.string.add_favorite_success));
		assertEquals(R.drawable.favorite_small_red_icon, icon(detail));
		assertEquals(1, TopicRun.post("act", "212", "username", user, "pageid", "1").getJSONArray("favoriteTopicList").length());
		// Clears the recorded toasts so the cancel check below cannot pass on the earlier success
		// toast.
		ShadowToast.reset();
		TopicRun.row((ListView) detail.findViewById(R.id.comment_list), 0).findViewById(R.id.add_favorite).performClick();
		assertTrue(AppRun.toast(R.string.cancel_favorite_success));
		// After a cancel the test only requires that the icon is no longer red.
		assertTrue(icon(detail) != R.drawable.favorite_small_red_icon);
		assertEquals(0, TopicRun.post("act", "212", "username", user, "pageid", "1").getJSONArray("favoriteTopicList").length());

		// Position 1 is the user's own answer, since answers list newest first. Context item id 0
		// is the one that deletes, as the success toast shows.
		TopicRun.contextItem(detail, (ListView) detail.findViewById(R.id.comment_list), 1, 0);
		assertTrue(AppRun.toast(R.string.delete_comment_success));
		assertTrue(answersAre(detail, "王老师:多读多写;"));
	}

	/** Job 6: the detail's title button, an answer with a face and "@", sent; back on the detail it is listed. */
	@Test
	public void answerTopic() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic("wanglaoshi", user + " 春游", "去哪里好", "22");
		MainActivity main = TopicRun.login(user);
		DetailTopic detail = detail(main, user);
		assertTrue(answersAre(detail, ""));
		// The detail's btn_fun_next starts the write screen. Its intent is kept so that the result
		// can later be handed back against the same request.
		detail.findViewById(R.id.btn_fun_next).performClick();
		AppRun.idle();
		Intent write = shadowOf(detail).getNextStartedActivity();
		PublishComment publish = (PublishComment) AppRun.open(write);
		EditText content = (EditText) publish.findViewById(R.id.comment_content);
		content.setText("去公园");
		// Moving the caret to the end makes the face and the "@" append after the typed text.
		content.setSelection(content.length());
		publish.findViewById(R.id.btn_expression).performClick();
		View faces = publish.findViewById(R.id.common_expression);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// The face grid is looked up only after the decor view has been measured and laid out at
		// 480 by 800, so the grid has cells to click.
		View root = publish.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		GridView grid = AppRun.find(faces, GridView.class);
		// Position and id are both 2, because performItemClick passes both to the grid's listener.
		grid.performItemClick(null, 2, 2);
		// the faces' delete key takes the whole face, "[2]", and no more
		grid.performItemClick(null, grid.getCount() - 1, grid.getCount() - 1);
		assertEquals("去公园", content.getText().toString());
		// The face is inserted a second time, so that the sent message contains it.
		grid.performItemClick(null, 2, 2);
		// btn_and appends "@", which gives the expected 去公园[2]@.
		publish.findViewById(R.id.btn_and).performClick();
		assertEquals("去公园[2]@", ((EditText) publish.findViewById(R.id.comment_content)).getText().toString());
		publish.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.publish_comment_success));
		assertTrue(publish.isFinishing());
		// Robolectric does not deliver results by itself. The publish screen's result code and
		// intent go to the detail together with the intent that started it, and only then is the
		// new answer expected in the list.
		shadowOf(detail).receiveResult(write, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		assertTrue(answersAre(detail, user + ":去公园[2]@;"));
		// answerCount from act 200 confirms that the server stored exactly one answer.
		assertEquals("1", TopicRun.detail(id, user).getString("answerCount"));
	}

	/** Job 7: an answer liked (the count goes up) and replied to inline. */
	@Test
	public void likeAndReplyToAnswer() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic("wanglaoshi", user + " 作业多吗", "说说看", "11");
		TopicRun.post("act", "230", "id", id, "content", "还好", "username", "liming");
		// An answer's id also works as a topic id for acts 230 and 200: replies are posted to it
		// and read back as its answerList.
		String answer = TopicRun.detail(id, user).getJSONArray("answerList").getJSONObject(0).getString("id");
		MainActivity main = TopicRun.login(user);
		DetailTopic detail = detail(main, user);
		assertTrue(answersAre(detail, "李明:还好;"));
		ListView list = (ListView) detail.findViewById(R.id.comment_list);
		View row = TopicRun.row(list, 1);
		assertEquals("0", ((TextView) row.findViewById(R.id.txt_like)).getText().toString());
		row.findViewById(R.id.btn_like).performClick();
		// One tap takes the shown count from 0 to 1, and the server's agreeCount below must match
		// it.
		assertTrue(likes(list, "1"));
		assertEquals(1, TopicRun.detail(id, user).getJSONArray("answerList").getJSONObject(0).getInt("agreeCount"));

		// The row is looked up again after the like, because the list may have rebuilt its
		// children.
		row = TopicRun.row(list, 1);
		// answer_image opens the row's inline reply box, and sending closes it again.
		row.findViewById(R.id.answer_image).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.replay_layout).getVisibility());
		((EditText) row.findViewById(R.id.answer_txt)).setText("我也觉得");
		row.findViewById(R.id.btn_send).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.replay_layout).getVisibility());
		assertTrue(AppRun.toast(R.string.publish_comment_success));
		JSONArray replies = TopicRun.detail(answer, user).getJSONArray("answerList");
		assertEquals(1, replies.length());
		assertEquals("我也觉得", replies.getJSONObject(0).getString("content"));
	}

	/** Job 8: an answer tapped: its replies. */
	@Test
	public void answerShowsReplies() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic("wanglaoshi", user + " 午饭", "吃什么", "21");
		TopicRun.post("act", "230", "id", id, "content", "米饭", "username", "liming");
		// Two replies go to the answer, from two other accounts; the second is posted last.
		String answer = TopicRun.detail(id, user).getJSONArray("answerList").getJSONObject(0).getString("id");
		TopicRun.post("act", "230", "id", answer, "content", "加个鸡蛋", "username", "zhanghua");
		TopicRun.post("act", "230", "id", answer, "content", "要蔬菜", "username", "wanglaoshi");
		MainActivity main = TopicRun.login(user);
		DetailTopic detail = detail(main, user);
		assertTrue(answersAre(detail, "李明:米饭;"));
		// The click goes to the row's main area, not its like or reply controls, and that opens
		// DetailComment.
		TopicRun.row((ListView) detail.findViewById(R.id.comment_list), 1).findViewById(R.id.main).performClick();
		final DetailComment replies = (DetailComment) AppRun.next(detail);
		final ListView list = (ListView) replies.findViewById(R.id.comment_list);
		// The loading view going to GONE marks the replies as loaded.
		AppRun.check("replies", new Callable<Boolean>() {
			public Boolean call() {
				return replies.findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		});
		StringBuilder sb = new StringBuilder();
		// Rows are read from position 0, with no header skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.answer_content)).getText()).append(';');
		}
		// Newest reply first: the one posted last lists at the top.
		assertEquals("要蔬菜;加个鸡蛋;", sb.toString());
	}

	/**
	 * Rules the detail rests on: a topic favoured before opens red and a tap cancels it; an answer liked once can't be
	 * liked again; someone else's answer on someone else's topic can't be deleted and stays listed.
	 */
	@Test
	public void detailRules() throws Exception {
		String user = TopicRun.newUser();
		String id = TopicRun.topic("wanglaoshi", user + " 规则", "看看", "12");
		TopicRun.post("act", "230", "id", id, "content", "第一", "username", "liming");
		// act 216 favourites the topic before the detail opens, so the header starts red and shows
		// a count of 1.
		TopicRun.post("act", "216", "id", id, "username", user);
		MainActivity main = TopicRun.login(user);
		DetailTopic detail = detail(main, user);
		assertEquals(R.drawable.favorite_small_red_icon, icon(detail));
		assertEquals("1", text(detail, R.id.favorite_count));
		ListView list = (ListView) detail.findViewById(R.id.comment_list);
		TopicRun.row(list, 0).findViewById(R.id.add_favorite).performClick();
		assertTrue(AppRun.toast(R.string.cancel_favorite_success));
		assertEquals(0, TopicRun.post("act", "212", "username", user, "pageid", "1").getJSONArray("favoriteTopicList").length());

		// The first like raises the count to 1.
		TopicRun.row(list, 1).findViewById(R.id.btn_like).performClick();
		assertTrue(likes(list, "1"));
		ShadowToast.reset();
		// A second like on the same answer is refused with support_comment_error, and the server's
		// agreeCount stays at 1.
		TopicRun.row(list, 1).findViewById(R.id.btn_like).performClick();
		assertTrue(AppRun.toast(R.string.support_comment_error));
		assertEquals(1, TopicRun.detail(id, user).getJSONArray("answerList").getJSONObject(0).getInt("agreeCount"));

		// The only answer belongs to another account, on a topic that is not the user's, so the
		// delete fails and the row stays.
		TopicRun.contextItem(detail, list, 1, 0);
		assertTrue(AppRun.toast(R.string.delete_comment_failed));
		assertTrue(answersAre(detail, "李明:第一;"));
	}

	/**
	 * Polls the first answer's like count in row 1 for up to 15000 ms. It reads the laid-out child
	 * rather than a freshly built row, so it sees what the screen shows.
	 */
	static boolean likes(final ListView list, final String count) throws Exception {
		return AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) TopicRun.row(list, 1).findViewById(R.id.txt_like)).getText().toString().equals(count);
			}
		}, 15000);
	}
}
