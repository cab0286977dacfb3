/*
 * Covers the new-topic screen. The screen is reached through the topics screen's options menu, and
 * labels are added by round trips to the ConcernAreas picker, whose result is handed back by hand.
 * The chips the screen builds are read back as a comma-joined string. The success test checks the
 * topic in the user's list, in the search act and in the stored label ids. The rules test checks
 * the order of the empty-field toasts and that nothing is stored without a label.
 */
package com.talbetec.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.ConcernAreas;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.PublishTopic;
import com.talbetec.view.WheelViewSimple;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: publishing a topic from the topics menu, with labels picked in ConcernAreas. */
@RunWith(RobolectricTestRunner.class)
public class PublishTopicTest {

	@After
	public void tearDown() {
		BaseXmpp.closeConnection();
	}

	/** The topics menu's "new topic": the publish screen. */
	static PublishTopic publishScreen(MainActivity main) throws Exception {
		// Opening the hot list first puts MainTopic in front, and its options menu holds
		// new_topic.
		TopicRun.list(main, 0);
		TopicRun.menuItem(main, R.id.new_topic);
		return (PublishTopic) AppRun.next(main);
	}

	/** The label picker opened from the screen's "add label", its wheels turned to a label and confirmed (or cancelled). */
	static void pickLabel(android.app.Activity screen, int parent, int child, boolean confirm) throws Exception {
		screen.findViewById(R.id.add_topic_tag).performClick();
		AppRun.idle();
		// The started intent is opened as ConcernAreas and is later passed back with the result,
		// which ties the result to this request.
		Intent pick = shadowOf(screen).getNextStartedActivity();
		final ConcernAreas areas = (ConcernAreas) AppRun.open(pick);
		final WheelViewSimple parents = (WheelViewSimple) areas.findViewById(R.id.title_tag);
		// check repeats its call until it returns true, so setCurrentItem(1) is retried until the
		// wheel can hold index 1.
		AppRun.check("labels", new Callable<Boolean>() {
			public Boolean call() {
				// the wheel takes an index only once act 220's labels are in it
				parents.setCurrentItem(1);
				return parents.getCurrentItem() == 1;
			}
		});
		// The parent wheel picks the group and the child wheel picks a label within it, both
		// indexed from 0. In publishTopicWithLabels, (1, 1) and then (0, 1) give the chips 亲子,数学.
		parents.setCurrentItem(parent);
		((WheelViewSimple) areas.findViewById(R.id.topic_tag)).setCurrentItem(child);
		// A cancel also finishes the picker, so the result is handed back either way; after a
		// cancel the screen must add no chip.
		areas.findViewById(confirm ? R.id.btn_confirm : R.id.btn_cancel).performClick();
		assertTrue(areas.isFinishing());
		shadowOf(screen).receiveResult(pick, shadowOf(areas).getResultCode(), shadowOf(areas).getResultIntent());
	}

	/** The names on the label chips. */
	static String chips(android.app.Activity screen) {
		ViewGroup tags = (ViewGroup) screen.findViewById(R.id.tags_layout);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.getChildCount(); i++) {
			// Each chip is a ViewGroup whose child 0 holds the name. Names are joined with commas,
			// so no chips give "".
			sb.append(i > 0 ? "," : "").append(((TextView) ((ViewGroup) tags.getChildAt(i)).getChildAt(0)).getText());
		}
		return sb.toString();
	}

	@Test
	public void publishTopicWithLabels() throws Exception {
		String user = TopicRun.newUser();
		MainActivity main = TopicRun.login(user);
		PublishTopic publish = publishScreen(main);
		((EditText) publish.findViewById(R.id.topic_title)).setText(user + " 周末去哪儿");
		((EditText) publish.findViewById(R.id.topic_content)).setText("推荐一个亲子活动");
		pickLabel(publish, 1, 1, true);
		pickLabel(publish, 0, 1, true);
		assertEquals("亲子,数学", chips(publish));
		publish.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.publish_topic_success));

		// Navigation position 2 is the user's own topics.
		ListView mine = TopicRun.list(main, 2);
		assertEquals(Arrays.asList(user + " 周末去哪儿"), TopicRun.titles(mine));
		assertEquals(Arrays.asList(user + " 周末去哪儿"), TopicRun.titles("act", "215", "key", user));
		// act 211 lists the user's topics newest first, so index 0 is the topic just published.
		String id = TopicRun.post("act", "211", "username", user, "pageid", "1").getJSONArray("topicList").getJSONObject(0).getString("id");
		JSONArray labels = TopicRun.detail(id, user).getJSONArray("labelList");
		// Label ids come back in the order the labels were picked.
		assertEquals("22", labels.getJSONObject(0).getString("id"));
		assertEquals("12", labels.getJSONObject(1).getString("id"));
	}

	/** Rules: title, content and a label are each required, in that order; a cancelled pick or a removed chip leaves no label. */
	@Test
	public void publishNeedsTitleContentAndLabel() throws Exception {
		String user = TopicRun.newUser();
		MainActivity main = TopicRun.login(user);
		PublishTopic publish = publishScreen(main);
		// With every field empty, the title is the first field checked.
		publish.findViewById(R.id.btn_fun_next).performClick();
		assertEquals(publish.getString(R.string.topic_title_null), ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.topic_title)).setText("标题");
		publish.findViewById(R.id.btn_fun_next).performClick();
		assertEquals(publish.getString(R.string.topic_content_null), ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.topic_content)).setText("内容");

		pickLabel(publish, 0, 0, false);
		assertEquals("", chips(publish));
		pickLabel(publish, 0, 2, true);
		assertEquals("英语", chips(publish));
		ViewGroup chip = (ViewGroup) ((ViewGroup) publish.findViewById(R.id.tags_layout)).getChildAt(0);
		// The chip gets a down touch before its child 1 is clicked, which removes the chip.
		chip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		chip.getChildAt(1).performClick();
		assertEquals("", chips(publish));
		publish.findViewById(R.id.btn_fun_next).performClick();
		assertEquals(publish.getString(R.string.topic_tags_null), ShadowToast.getTextOfLatestToast());
		// The pause and idle give any stray store time to reach the server before act 211 confirms
		// the user has no topic.
		Thread.sleep(500);
		AppRun.idle();
		assertEquals(0, TopicRun.post("act", "211", "username", user, "pageid", "1").getJSONArray("topicList").length());
	}
}
