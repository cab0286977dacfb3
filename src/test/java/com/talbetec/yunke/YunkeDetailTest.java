/*
 * Drives DetailYunke against the live yunke server. Each test seeds a lesson and its comments
 * through YunkeRun.post, then opens the detail either from the main screen or by its own intent
 * carrying the lesson id. It then checks the content page, paging and pull reload on the comment
 * page, and the comment input. The comment list shows 10 rows a page, so 12 seeded comments make a
 * first page of 10 and a second of 2.
 */
package com.talbetec.yunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.DetailYunke;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: the detail's content and comment pages, comments 10 a page, and commenting (act 510). */
@RunWith(RobolectricTestRunner.class)
public class YunkeDetailTest {

	@Test
	public void detailShowsTheLessonAndItsCommentsOnePageAtATime() throws Exception {
		String user = YunkeRun.newUser();
		String id = YunkeRun.lesson(user, "详情课 " + user);
		YunkeRun.avatar(user);
		// Twelve comments by another account, posted in order, so 评论12 is the newest and should
		// lead page 1.
		for (int i = 1; i <= 12; i++) {
			YunkeRun.post("act", "510", "id", id, "content", "评论" + i, "username", "wanglaoshi");
		}
		final DetailYunke detail = YunkeRun.detailOfMine(YunkeRun.login(user), "详情课 " + user);
		assertEquals("内容 详情课 " + user, ((TextView) detail.findViewById(R.id.yunke_content)).getText().toString());
		assertEquals(YunkeRun.name(user), ((TextView) detail.findViewById(R.id.user_name)).getText().toString());
		// The count shows the server's total, not the rows on screen: 12 while only 10 are listed.
		assertEquals("12", ((TextView) detail.findViewById(R.id.comment_num)).getText().toString());
		final ImageView avatar = (ImageView) detail.findViewById(R.id.user_avatar);
		// The avatar arrives over the network after the screen shows, so this polls until the
		// image is a bitmap that is not the default avatar resource.
		assertTrue("the author's avatar", AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return avatar.getDrawable() instanceof BitmapDrawable && YunkeRun.image(avatar) != R.drawable.user_avatar_default;
			}
		}, 10000));

		// The comment icon switches the pager from the content page (0) to the comments page (1).
		detail.findViewById(R.id.icon_comment).performClick();
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
		ListView comments = YunkeRun.comments(detail);
		// Page 1 holds 10 of the 12, newest first.
		YunkeRun.rows(comments, 10);
		assertTrue(YunkeRun.row(comments, 1).contains("王老师"));
		assertTrue(YunkeRun.row(comments, 1).contains("评论12"));

		TextView more = (TextView) detail.findViewById(R.id.add_more);
		more.performClick();
		// The footer's info text coming back marks the end of the second page's load.
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.loading_info).getVisibility() == View.VISIBLE;
			}
		}, 10000));
		YunkeRun.rows(comments, 12);
		// Row 12 is the oldest comment; the trailing newline keeps 评论10, 评论11 and 评论12 from
		// matching "评论1".
		assertTrue(YunkeRun.row(comments, 12).contains("评论1\n"));
		// With all 12 shown, a further tap loads nothing more: the footer says the list is full
		// and no row is added.
		more.performClick();
		YunkeRun.shows(more, detail.getString(R.string.full_comment));
		YunkeRun.rows(comments, 12);
	}

	/** A failed further page puts the footer back and is asked for again; a pull reloads page 1 and ends. */
	@Test
	public void aFailedPageIsAskedAgainAndAPullReloadsTheFirst() throws Exception {
		String user = YunkeRun.newUser();
		String id = YunkeRun.lesson(user, "重载课 " + user);
		for (int i = 1; i <= 12; i++) {
			YunkeRun.post("act", "510", "id", id, "content", "评论" + i, "username", user);
		}
		YunkeRun.signedIn(user);
		DetailYunke detail = (DetailYunke) AppRun.open(new Intent(RuntimeEnvironment.getApplication(), DetailYunke.class).putExtra("id", id));
		detail.findViewById(R.id.icon_comment).performClick();
		ListView comments = YunkeRun.comments(detail);
		YunkeRun.rows(comments, 10);
		// Clears earlier toasts so the wait below sees only the failure's toast.
		ShadowToast.reset();
		YunkeRun.offline(detail, true);
		detail.findViewById(R.id.add_more).performClick();
		YunkeRun.toast(R.string.load_data_error);
		// A failed page hides the spinner and restores the footer text, so the same footer can be
		// tapped again.
		assertEquals(View.GONE, detail.findViewById(R.id.loading_view).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.loading_info).getVisibility());
		YunkeRun.offline(detail, false);
		// Back online, the same tap fetches page 2 again, because the failed page was not counted
		// as loaded: 10 + 2 = 12 rows.
		detail.findViewById(R.id.add_more).performClick();
		YunkeRun.rows(comments, 12);

		YunkeRun.post("act", "510", "id", id, "content", "新评论", "username", user);
		// A pull drops both loaded pages and reloads page 1: 13 comments now give 10 rows, with
		// the new one first.
		YunkeRun.pull(comments);
		YunkeRun.rows(comments, 10);
		assertTrue(YunkeRun.row(comments, 1).contains("新评论"));
		// Position 0 is the pull header; its label returning to the pull text shows the refresh
		// has ended.
		TextView pull = (TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.pull_to_refresh_text);
		assertEquals(detail.getString(R.string.pull_to_refresh_pull_label), pull.getText().toString());
	}

	@Test
	public void aCommentIsStoredAndTheCommentsReloadWithIt() throws Exception {
		String user = YunkeRun.newUser();
		YunkeRun.lesson(user, "评论课 " + user);
		DetailYunke detail = YunkeRun.detailOfMine(YunkeRun.login(user), "评论课 " + user);
		// The comment button flips the bottom bar to its input, child 1.
		detail.findViewById(R.id.comment_content_btn).performClick();
		assertEquals(1, ((ViewFlipper) detail.findViewById(R.id.bottom_layout)).getDisplayedChild());
		EditText input = (EditText) detail.findViewById(R.id.comment_content);
		input.setText("讲得真好");
		detail.findViewById(R.id.btn_send).performClick();
		YunkeRun.toast(R.string.publish_comment_success);
		ListView comments = YunkeRun.comments(detail);
		// After a successful send the list reloads from page 1, which now holds the one comment.
		YunkeRun.rows(comments, 1);
		// The author's name sits on its own line, hence the newline after it.
		assertTrue(YunkeRun.row(comments, 1).contains(YunkeRun.name(user) + "\n"));
		assertTrue(YunkeRun.row(comments, 1).contains("讲得真好"));
		YunkeRun.shows((TextView) detail.findViewById(R.id.comment_num), "1");
		// The input is emptied once the send succeeds.
		assertEquals("", input.getText().toString());
	}

	@Test
	public void anEmptyCommentIsNotSentAndBackClosesTheInputFirst() throws Exception {
		String user = YunkeRun.newUser();
		String id = YunkeRun.lesson(user, "空评论 " + user);
		YunkeRun.signedIn(user);
		DetailYunke detail = (DetailYunke) AppRun.open(new Intent(RuntimeEnvironment.getApplication(), DetailYunke.class).putExtra("id", id));
		YunkeRun.shows((TextView) detail.findViewById(R.id.yunke_title), "空评论 " + user);
		// With no comments, the footer says so instead of offering more.
		YunkeRun.shows((TextView) detail.findViewById(R.id.add_more), detail.getString(R.string.no_comment));
		detail.findViewById(R.id.comment_content_btn).performClick();
		detail.findViewById(R.id.btn_send).performClick();
		YunkeRun.toast(R.string.input_comment_content);
		// The condition never holds, so this only lets 500 ms pass, giving any send that was
		// started time to reach the server before the count is read.
		AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 500);
		// Act 500 answers the lesson itself, and its comment count must still be 0.
		assertEquals("0", YunkeRun.post("act", "500", "id", id).getAsJsonObject("yunkeEntity").get("commentCount").getAsString());

		ViewFlipper bottom = (ViewFlipper) detail.findViewById(R.id.bottom_layout);
		// The first back only closes the comment input, flipping the bar to child 0 and keeping
		// the screen open; the second back finishes the screen.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, bottom.getDisplayedChild());
		assertFalse(detail.isFinishing());
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}
}
