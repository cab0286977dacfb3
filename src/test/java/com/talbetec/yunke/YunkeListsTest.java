package com.talbetec.yunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.talbetec.ui.DetailYunke;
import com.talbetec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the four lists of MainYunKe's navigation, 10 a page, and a tap opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class YunkeListsTest {

	@Test
	public void listsShowTheirActsTenAPageAndOpenTheDetail() throws Exception {
		String user = YunkeRun.newUser();
		String first = YunkeRun.lesson(user, "第1课 " + user);
		for (int i = 2; i <= 11; i++) {
			YunkeRun.lesson(user, "第" + i + "课 " + user);
		}
		YunkeRun.post("act", "515", "id", first, "username", user);
		MainActivity main = YunkeRun.login(user);

		ListView hot = YunkeRun.open(main);
		YunkeRun.rows(hot, 10);
		StringBuilder shown = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			shown.append(YunkeRun.row(hot, i).split("\n")[0]).append('\n');
		}
		assertEquals(YunkeRun.titles("act", "520", "pageid", "1"), shown.toString());

		ListView recommended = YunkeRun.pick(main, 1);
		YunkeRun.rows(recommended, 10);
		assertTrue(YunkeRun.row(recommended, 1).startsWith("第11课 " + user));

		ListView mine = YunkeRun.pick(main, 2);
		YunkeRun.rows(mine, 10);
		YunkeRun.pull(mine);
		YunkeRun.rows(mine, 11);
		assertTrue(YunkeRun.row(mine, 11).contains("第1课 " + user));
		YunkeRun.pull(mine);
		YunkeRun.rows(mine, 11);

		ListView favourites = YunkeRun.pick(main, 3);
		YunkeRun.rows(favourites, 1);
		assertTrue(YunkeRun.row(favourites, 1).contains("第1课 " + user));
		YunkeRun.tap(favourites, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailYunke.class.getName(), detail.getComponent().getClassName());
		assertEquals(first, detail.getStringExtra("id"));
	}
}
