/*
 * Checks the rules under the study jobs, with each screen started by its own intent after
 * StudyRun.loggedIn: the favourite toggle, when play asks first, upload's need for a readable
 * video, search keywords, the interest chooser's toggling and passed-in classes, and a null class
 * group. open starts a resource detail without waiting, for ids that never load, while detail
 * waits for the introduction so that clicks act on loaded data. FakeMedia provides the picked
 * video.
 */
package com.talbetec.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.adapter.ClassAdapter;
import com.talbetec.modle.OrgStructEntity;
import com.talbetec.service.UpLoadVideoService;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.ui.ChooseInterestedClass;
import com.talbetec.ui.DetailResourse;
import com.talbetec.ui.ResourseSearch;
import com.talbetec.ui.ResourseSearchResult;
import com.talbetec.ui.UpLoadResourse;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the study jobs rest on, each screen opened by its own intent. */
@RunWith(RobolectricTestRunner.class)
public class StudyRulesTest {
	/** The favourite button follows the saved state: a favoured resource opens pressed and cancels; a failure says so. */
	@Test
	public void favouriteFollowsTheSavedState() throws Exception {
		StudyRun.loggedIn();
		// r5 starts unfavoured, so the first click adds it; the reopened detail reads the saved
		// state and draws the pressed icon.
		DetailResourse first = detail("r5");
		first.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.add_favorite_success));

		DetailResourse again = detail("r5");
		assertEquals(R.drawable.icon_favorite_pressed, StudyRun.icon(again, R.id.btn_fun_next));
		again.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.cancel_favorite_success));
		// A third detail shows the plain icon, so the cancel was saved.
		assertEquals(R.drawable.icon_favorite, StudyRun.icon(detail("r5"), R.id.btn_fun_next));

		// Not waited for, as r-none never loads; a click then reports the add as failed.
		DetailResourse missing = open("r-none");
		missing.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.add_favorite_failed));
	}

	/** Play: nothing to play without a loaded resource; on wifi or with video without wifi on it plays, else it asks first. */
	@Test
	public void playAsksFirstOnlyOnMobileWithTheSettingOff() throws Exception {
		StudyRun.loggedIn();
		DetailResourse none = open("r-none");
		none.findViewById(R.id.play_video).performClick();
		// Without a loaded resource, play only says the network cannot connect.
		assertEquals(none.getString(R.string.network_can_not_connect), ShadowToast.getTextOfLatestToast());

		DetailResourse d = detail("r1");
		// With the wifi setting off on the default network, play asks first; the negative button
		// starts nothing.
		d.findViewById(R.id.play_video).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.dialog_negative).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());

		// With the setting on, play starts at once with ACTION_VIEW.
		SharePreferenceUtil.getInstance(d).setPullWifi(true);
		d.findViewById(R.id.play_video).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(d).getNextStartedActivity().getAction());

		// Setting off again but wifi active: ShadowDialog.reset clears the earlier dialog, so a
		// null latest dialog proves none was shown.
		SharePreferenceUtil.getInstance(d).setPullWifi(false);
		ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowDialog.reset();
		d.findViewById(R.id.play_video).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(Intent.ACTION_VIEW, shadowOf(d).getNextStartedActivity().getAction());
	}

	/** Upload: a picked video that cannot be read is said so and replaces the one picked before, so no video, no upload; a video gone by upload time is a failed upload. */
	@Test
	public void uploadNeedsAReadableVideo() throws Exception {
		StudyRun.loggedIn();
		UpLoadResourse upload = (UpLoadResourse) AppRun.open(new Intent(RuntimeEnvironment.getApplication(), UpLoadResourse.class));
		upload.findViewById(R.id.add_video).performClick();
		Intent chooser = shadowOf(upload).getNextStartedActivity();
		// The media store is set up before the picks: id 7 is a readable video and id 8 has no
		// row, so the failed second pick must clear the first.
		FakeMedia.video();
		shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(FakeMedia.URI));
		shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/8")));
		assertEquals(upload.getString(R.string.choose_video_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, upload.findViewById(R.id.video_info).getVisibility());
		// With no video left, upload refuses and starts no service.
		upload.findViewById(R.id.btn_fun_next).performClick();
		assertEquals("请先选择视频!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		Intent gone = new Intent(upload, UpLoadVideoService.class);
		gone.putExtra("videoPath", "/no/such/video.mp4");
		gone.putExtra("videoName", "不存在");
		gone.putExtra("videoIntroduce", "");
		// The service started directly, with flags 0 and start id 1, and given a path that does
		// not exist, must report a failed upload.
		Robolectric.buildService(UpLoadVideoService.class, gone).create().startCommand(0, 1);
		assertTrue(AppRun.toast(R.string.upload_video_failed));
	}

	/** Search: an empty box searches everything; a keyword with no match lists nothing. */
	@Test
	public void searchMatchesTheKeyOnly() throws Exception {
		StudyRun.loggedIn();
		ResourseSearch search = (ResourseSearch) AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ResourseSearch.class));
		search.findViewById(R.id.btn_search).performClick();
		Intent all = shadowOf(search).getNextStartedActivity();
		// An empty box passes an empty keyword, and the result lists ten resources.
		assertEquals("", all.getStringExtra("keyword"));
		assertTrue(StudyRun.rows(StudyRun.list(AppRun.open(all), R.id.resourse_list), 10));

		Intent none = new Intent(search, ResourseSearchResult.class).putExtra("keyword", "没有这个词");
		final ResourseSearchResult nothing = (ResourseSearchResult) AppRun.open(none);
		AppRun.check("answer", new Callable<Boolean>() {
			public Boolean call() {
				return nothing.findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE;
			}
		});
		// Waited until loading is no longer visible; a count of 1 holds no resource, only the
		// list's one extra entry.
		assertEquals(1, StudyRun.list(nothing, R.id.resourse_list).getCount());
	}

	/** The chooser: a second tap unchecks; classes passed in (whole ids) come checked and go back with the new ones, as often as next is tapped. */
	@Test
	public void interestChoiceTogglesAndKeepsThePassedIn() throws Exception {
		StudyRun.loggedIn();
		// Ids are matched whole: c031 checks no row, not even c03, and is not returned, while c04
		// starts checked.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ChooseInterestedClass.class).putExtra("interest_class_id", "c04,c031");
		ChooseInterestedClass chooser = (ChooseInterestedClass) AppRun.open(start);
		ListView list = (ListView) chooser.findViewById(R.id.class_list);
		assertTrue(StudyRun.rows(list, 4));
		// Row 1 tapped twice ends unchecked and row 0 ends checked, so the answer is c01 plus the
		// passed-in c04.
		StudyRun.click(list, 1);
		StudyRun.click(list, 0);
		StudyRun.click(list, 1);
		chooser.findViewById(R.id.btn_fun_next).performClick();
		// A second tap on next must give the same answer, not repeated ids.
		chooser.findViewById(R.id.btn_fun_next).performClick();
		assertEquals("c01,c04", shadowOf(chooser).getResultIntent().getStringExtra("interest_class_id"));
		assertEquals("体育篮球,艺术绘画", shadowOf(chooser).getResultIntent().getStringExtra("interest_class_name"));
	}

	/** The chooser left for a while and then by back returns no choice. */
	@Test
	public void interestChooserLeftByBackReturnsNone() throws Exception {
		StudyRun.loggedIn();
		ActivityController<ChooseInterestedClass> c = Robolectric.buildActivity(ChooseInterestedClass.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseInterestedClass.class)).setup();
		// A full pause-to-resume cycle runs before back, and the result must still be cancelled
		// afterwards.
		c.pause().stop().restart().start().resume();
		c.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}

	/** A class group that comes as null in the members' answer draws a row without a name. */
	@Test
	public void nullClassGroupDrawsAnEmptyRow() {
		// Gson turns the single null element into a null group, which the adapter must draw at
		// position 0 with an empty name.
		OrgStructEntity.ListStructClass answer = new Gson().fromJson("{\"success\":true,\"classGroup\":[null]}", OrgStructEntity.ListStructClass.class);
		ClassAdapter adapter = new ClassAdapter(RuntimeEnvironment.getApplication());
		adapter.updateData(answer.getClassGroup());
		View row = adapter.getGroupView(0, false, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("", ((TextView) row.findViewById(R.id.groupname)).getText().toString());
	}

	/** The detail screen by its own intent, as the lists start it. */
	private static DetailResourse open(String id) throws Exception {
		return (DetailResourse) AppRun.open(new Intent(RuntimeEnvironment.getApplication(), DetailResourse.class).putExtra("id", id));
	}

	/** The detail screen once its resource has loaded. */
	private static DetailResourse detail(String id) throws Exception {
		final DetailResourse d = open(id);
		// A filled introduction marks the resource as loaded.
		AppRun.check("introduction", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) d.findViewById(R.id.video_introduce)).getText().length() > 0;
			}
		});
		return d;
	}
}
