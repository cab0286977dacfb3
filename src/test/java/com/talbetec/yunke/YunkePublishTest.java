/*
 * Publishes a lesson through NewYunKe, reached from the yunke screen's menu, then finds it in the
 * recommended and mine lists. A second test checks the input rules without logging in.
 */
package com.talbetec.yunke;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.NewYunKe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: publishing from MainYunKe's menu (NewYunKe, act 501). */
@RunWith(RobolectricTestRunner.class)
public class YunkePublishTest {

	@Test
	public void publishFromTheMenuShowsInMineAndTheLists() throws Exception {
		String user = YunkeRun.newUser();
		MainActivity main = YunkeRun.login(user);
		YunkeRun.open(main);
		assertTrue(shadowOf(main).clickMenuItem(R.id.new_yunke));
		Activity add = AppRun.next(main);
		assertTrue(add instanceof NewYunKe);
		((EditText) add.findViewById(R.id.yunke_title)).setText("新课 " + user);
		((EditText) add.findViewById(R.id.yunke_content)).setText("今天讲分数");
		add.findViewById(R.id.btn_fun_next).performClick();
		YunkeRun.toast(R.string.publish_yunke_success);
		add.findViewById(R.id.btn_fun_back).performClick();
		assertTrue(add.isFinishing());

		ListView recommended = YunkeRun.pick(main, 1);
		// The recommended list is shared by all accounts, so the expected row count is whatever
		// act 523's page 1 holds now.
		YunkeRun.rows(recommended, YunkeRun.count("act", "523", "pageid", "1"));
		// A row shows the title and the content on separate lines, newest first.
		assertTrue(YunkeRun.row(recommended, 1).startsWith("新课 " + user + "\n今天讲分数\n"));
		ListView mine = YunkeRun.pick(main, 2);
		YunkeRun.rows(mine, 1);
		assertTrue(YunkeRun.row(mine, 1).contains("新课 " + user + "\n今天讲分数\n"));
	}

	@Test
	public void publishNeedsATitleThenAContent() throws Exception {
		// No account is signed in here; the empty fields are refused by toast.
		AppRun.servers();
		Activity add = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), NewYunKe.class));
		add.findViewById(R.id.btn_fun_next).performClick();
		YunkeRun.toast(R.string.title_null);
		((EditText) add.findViewById(R.id.yunke_title)).setText("只有标题");
		add.findViewById(R.id.btn_fun_next).performClick();
		YunkeRun.toast(R.string.content_null);
		// Refused input keeps the screen open.
		assertFalse(add.isFinishing());
	}
}
