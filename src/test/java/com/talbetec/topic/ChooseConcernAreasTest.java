/*
 * Tests for the profile editor's concern-areas picker, run as a fresh topic user. editor walks
 * settings, then my info, then the edit screen. picker opens the areas screen from the editor and
 * passes its intent back through a one-element array, so the test can later feed the picker's
 * result to the editor. checked reads the picked names off the rendered rows. The main test picks
 * two areas, saves the profile and reopens the editor to see them checked again. The second test
 * checks that a picker left by back after a stop returns a cancelled result.
 */
package com.talbetec.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.ChooseConcernAreas;
import com.talbetec.ui.EditUserInfo;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MyInfo;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 10: concern areas chosen in ChooseConcernAreas from the profile editor, and checked again next time. */
@RunWith(RobolectricTestRunner.class)
public class ChooseConcernAreasTest {

	@After
	public void tearDown() {
		// This runs after every test, so a connection left open by one test is closed before the
		// next test starts.
		BaseXmpp.closeConnection();
	}

	/** Settings' "my info", then its edit button: the profile editor, loaded. */
	static EditUserInfo editor(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_item_setting).performClick();
		AppRun.idle();
		// Settings puts its fragment in content_frame. The my info row there opens MyInfo, and its
		// btn_fun_more opens the editor.
		main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.layout_my_info).performClick();
		MyInfo my = (MyInfo) AppRun.next(main);
		my.findViewById(R.id.btn_fun_more).performClick();
		final EditUserInfo edit = (EditUserInfo) AppRun.next(my);
		AppRun.check("profile", new Callable<Boolean>() {
			public Boolean call() {
				// A non-empty nickname shows the profile has loaded, which is needed before the
				// areas row can be trusted.
				return ((TextView) edit.findViewById(R.id.user_nick_name)).getText().length() > 0;
			}
		});
		return edit;
	}

	/** The picker the editor's concern areas row opens, its labels loaded. */
	static ChooseConcernAreas picker(EditUserInfo edit, Intent[] started) throws Exception {
		edit.findViewById(R.id.layout_interest_areas).performClick();
		AppRun.idle();
		// The intent is stored in the caller's array because receiveResult later needs the exact
		// intent that started the picker.
		started[0] = shadowOf(edit).getNextStartedActivity();
		final ChooseConcernAreas areas = (ChooseConcernAreas) AppRun.open(started[0]);
		AppRun.check("labels", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) areas.findViewById(R.id.class_list);
				// The wait ends once the adapter holds all 5 labels. Earlier, the list may have no
				// adapter yet.
				return list.getAdapter() != null && list.getAdapter().getCount() == 5;
			}
		});
		return areas;
	}

	/** The names of the checked rows. */
	static String checked(ChooseConcernAreas areas) {
		ListView list = (ListView) areas.findViewById(R.id.class_list);
		StringBuilder sb = new StringBuilder();
		// Each row is built fresh from the adapter, so it reflects the current checked state
		// rather than a stale child view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View check = row.findViewById(R.id.check);
			if (check.getVisibility() == View.VISIBLE) {
				// the row beside its check mark (a section's first row also holds the section header)
				sb.append(((TextView) ((View) check.getParent()).findViewById(R.id.text)).getText()).append(';');
			}
		}
		// Each checked name is followed by ';', and the result is empty when nothing is checked.
		return sb.toString();
	}

	@Test
	public void chooseConcernAreas() throws Exception {
		String user = TopicRun.newUser();
		MainActivity main = TopicRun.login(user);
		EditUserInfo edit = editor(main);
		Intent[] started = new Intent[1];
		ChooseConcernAreas areas = picker(edit, started);
		assertEquals("", checked(areas));
		ListView list = (ListView) areas.findViewById(R.id.class_list);
		// A null view is enough for the picker's click handling, which goes by position. Positions
		// 1 and 3 are the two areas asserted just below.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 3, 3);
		assertEquals("数学;健康;", checked(areas));
		areas.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(areas.isFinishing());
		// The result carries the picked ids joined by commas, while the editor shows the names
		// joined the same way.
		assertEquals("12,21", shadowOf(areas).getResultIntent().getStringExtra("concern_areas_id"));
		// Robolectric does not deliver results between activities, so the picker's result is
		// handed to the editor by hand.
		shadowOf(edit).receiveResult(started[0], shadowOf(areas).getResultCode(), shadowOf(areas).getResultIntent());
		assertEquals("数学,健康", ((TextView) edit.findViewById(R.id.user_interest_area)).getText().toString());
		edit.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.edit_info_success));

		// the areas saved come back checked in the picker
		edit.finish();
		edit = editor(main);
		assertEquals("数学;健康;", checked(picker(edit, started)));
	}

	/** The picker left for a while and then by back returns no choice. */
	@Test
	public void leftByBackAfterAStopReturnsNone() throws Exception {
		AppRun.fresh();
		SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setId(TopicRun.newUser());
		ActivityController<ChooseConcernAreas> c = Robolectric.buildActivity(ChooseConcernAreas.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseConcernAreas.class)).setup();
		// setup has already resumed the picker. This runs it through a full stop and restart
		// before back is pressed.
		c.pause().stop().restart().start().resume();
		c.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}
}
