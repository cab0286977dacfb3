/*
 * Runs two study jobs for a newly registered user: choosing interest classes from the profile
 * editor and saving them, and browsing the app centre from the side menu. The chooser is opened
 * from the intent the editor started, and its result is handed back to the editor by hand;
 * editor() reaches the editor through the profile screen and waits for the profile to load.
 */
package com.talbetec.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.ChooseInterestedClass;
import com.talbetec.ui.EditUserInfo;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.PersonalInfomation;
import com.talbetec.ui.RecommendApps;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Interest classes from the profile editor, and the app centre from the side menu, for a new user. */
@RunWith(RobolectricTestRunner.class)
public class InterestAndAppsTest {
	/** Job 6: classes checked in the chooser come back as ids and names; once saved, they come back checked. */
	@Test
	public void chosenInterestClassesComeBackChecked() throws Exception {
		MainActivity main = StudyRun.newUser();
		EditUserInfo edit = editor(main);
		edit.findViewById(R.id.layout_interest_class).performClick();
		Intent choose = shadowOf(edit).getNextStartedActivity();
		ChooseInterestedClass chooser = (ChooseInterestedClass) AppRun.open(choose);
		ListView list = (ListView) chooser.findViewById(R.id.class_list);
		// Rows 0 and 2 are checked, so ids and names come back in row order.
		assertTrue(StudyRun.rows(list, 4));
		StudyRun.click(list, 0);
		StudyRun.click(list, 2);
		chooser.findViewById(R.id.btn_fun_next).performClick();
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("c01,c03", chosen.getStringExtra("interest_class_id"));
		assertEquals("体育篮球,艺术钢琴", chosen.getStringExtra("interest_class_name"));

		// Hands the chooser's result to the editor as the platform would on return.
		shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, chosen);
		assertEquals("体育篮球,艺术钢琴", ((TextView) edit.findViewById(R.id.user_interest_class)).getText().toString());
		edit.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.edit_info_success));

		// A new editor loads the saved profile; the wait ends once the class names are filled in.
		final EditUserInfo again = editor(main);
		AppRun.check("saved classes", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) again.findViewById(R.id.user_interest_class)).getText().length() > 0;
			}
		});
		again.findViewById(R.id.layout_interest_class).performClick();
		Intent reopen = shadowOf(again).getNextStartedActivity();
		assertEquals("c01,c03", reopen.getStringExtra("interest_class_id"));
		ChooseInterestedClass back = (ChooseInterestedClass) AppRun.open(reopen);
		ListView checked = (ListView) back.findViewById(R.id.class_list);
		assertTrue(StudyRun.rows(checked, 4));
		// Checked rows show the mark and the others are INVISIBLE rather than GONE; a null
		// convertView builds each row from the adapter's own state.
		int[] shown = { View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE };
		for (int i = 0; i < 4; i++) {
			assertEquals(shown[i], checked.getAdapter().getView(i, null, checked).findViewById(R.id.check).getVisibility());
		}
	}

	/** Job 7: the app centre lists the apps with icon and introduction, 10 a page, a pull reloads the first; a tap opens the app's link. */
	@Test
	public void appCentreListsAndOpensLinks() throws Exception {
		MainActivity main = StudyRun.newUser();
		StudyRun.menu(main, R.id.menu_item_app);
		RecommendApps apps = StudyRun.fragment(main, R.id.app_content_frame, RecommendApps.class);
		ListView list = StudyRun.list(apps, R.id.apps_list);
		assertTrue(StudyRun.rows(list, 10));
		// Ten apps give a count of 11, one entry besides the apps. After the pull the count stays
		// 11, so the reload replaced the first page instead of adding to it.
		assertEquals(11, list.getCount());
		assertEquals("口算练习", StudyRun.row(list, 0, R.id.app_name));
		assertEquals("每天十分钟口算。", StudyRun.row(list, 0, R.id.app_introduce));
		StudyRun.pull(list);
		assertTrue(StudyRun.refreshed(list));
		assertEquals(11, list.getCount());
		// Reaching the end loads more, bringing a twelfth app at position 11.
		AppRun.end(list);
		assertTrue(StudyRun.rows(list, 12));
		assertEquals("作业提醒", StudyRun.row(list, 11, R.id.app_name));

		// Tapping the third app opens its link with ACTION_VIEW from the main screen.
		StudyRun.click(list, 2);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:18080/files/app_2.apk"), open.getData());
	}

	/** The profile editor, from the side menu's avatar row and the profile's edit item, once its profile (act 110) has answered. */
	private static EditUserInfo editor(MainActivity main) throws Exception {
		StudyRun.menu(main, R.id.avatar_info);
		StudyRun.fragment(main, R.id.content_frame, PersonalInfomation.class);
		StudyRun.tap(main, main.getString(R.string.edt_info));
		final EditUserInfo edit = (EditUserInfo) AppRun.next(main);
		// The editor's fields are filled from the profile answer, so a non-empty nickname marks it
		// as loaded.
		AppRun.check("profile", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) edit.findViewById(R.id.user_nick_name)).getText().length() > 0;
			}
		});
		return edit;
	}
}
