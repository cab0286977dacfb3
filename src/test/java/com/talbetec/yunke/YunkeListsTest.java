/*
 * Walks the four navigation lists of the yunke screen, using one new user's eleven or twelve
 * lessons and comparing rows with what the server answers for each list act. A page size of 10
 * puts a page boundary inside the data: 11 lessons show 10 rows then 11, and 12 lessons show 10
 * then 12. Going offline points the list screen's requests at a dead port. That checks that
 * failures toast, hide the spinner and keep both the rows and the paging intact.
 */
package com.talbetec.yunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.DetailYunke;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MainYunKe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: the four lists of MainYunKe's navigation, 10 a page (the end of the list asks for the next, a
 * pull reloads the first), and a tap opens the detail; a failed load leaves no spinner and loses no page.
 */
@RunWith(RobolectricTestRunner.class)
public class YunkeListsTest {

	@Test
	public void listsShowTheirActsTenAPageAndOpenTheDetail() throws Exception {
		String user = YunkeRun.newUser();
		String first = YunkeRun.lesson(user, "第1课 " + user);
		for (int i = 2; i <= 11; i++) {
			YunkeRun.lesson(user, "第" + i + "课 " + user);
		}
		// Only the first lesson is favourited, so the favourites list later has one row.
		YunkeRun.post("act", "515", "id", first, "username", user);
		MainActivity main = YunkeRun.login(user);

		ListView hot = YunkeRun.open(main);
		YunkeRun.rows(hot, 10);
		StringBuilder shown = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			shown.append(YunkeRun.row(hot, i).split("\n")[0]).append('\n');
		}
		// Each row's first line is its title, and the hot list must match act 520's page 1 in
		// order.
		assertEquals(YunkeRun.titles("act", "520", "pageid", "1"), shown.toString());

		ListView recommended = YunkeRun.pick(main, 1);
		YunkeRun.rows(recommended, 10);
		// Newest first: the last published lesson leads.
		assertTrue(YunkeRun.row(recommended, 1).startsWith("第11课 " + user));

		ListView mine = YunkeRun.pick(main, 2);
		YunkeRun.rows(mine, 10);
		// Reaching the end row asks for page 2, which holds the one remaining lesson, the oldest.
		AppRun.end(mine);
		YunkeRun.rows(mine, 11);
		assertTrue(YunkeRun.row(mine, 11).contains("第1课 " + user));
		YunkeRun.lesson(user, "第12课 " + user);
		// A pull reloads page 1 only: 12 lessons now show 10 rows, with the newest first.
		YunkeRun.pull(mine);
		YunkeRun.rows(mine, 10);
		assertTrue(YunkeRun.row(mine, 1).contains("第12课 " + user));
		ShadowToast.reset();
		YunkeRun.offline(YunkeRun.screen(main), true);
		AppRun.end(mine);
		YunkeRun.toast(R.string.load_data_error);
		assertEquals(View.GONE, main.findViewById(R.id.yunke_content_frame).findViewById(R.id.loading).getVisibility());
		YunkeRun.offline(YunkeRun.screen(main), false);
		// The page that failed is asked for again, so 10 + 2 = 12 rows.
		AppRun.end(mine);
		YunkeRun.rows(mine, 12);

		// the list is left while a page is on its way: the failed reply finds no screen to toast on
		YunkeRun.offline(YunkeRun.screen(main), true);
		// This request is left to fail after the list screen below is swapped out.
		AppRun.end(mine);
		((MainYunKe) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onNavigationItemSelected(3, 3);
		// Runs the fragment switch now, so that list() finds the favourites list and not the old
		// one.
		main.getSupportFragmentManager().executePendingTransactions();
		ListView favourites = YunkeRun.list(main);
		YunkeRun.rows(favourites, 1);
		ShadowToast.reset();
		YunkeRun.offline(YunkeRun.screen(main), true);
		YunkeRun.pull(favourites);
		YunkeRun.toast(R.string.load_data_error);
		assertEquals(View.GONE, main.findViewById(R.id.yunke_content_frame).findViewById(R.id.loading).getVisibility());
		// A failed pull keeps the rows already shown.
		assertTrue(YunkeRun.row(favourites, 1).contains("第1课 " + user));
		YunkeRun.tap(favourites, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailYunke.class.getName(), detail.getComponent().getClassName());
		// The detail is opened with the lesson id as its "id" extra.
		assertEquals(first, detail.getStringExtra("id"));
	}
}
