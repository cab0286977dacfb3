/*
 * Robolectric tests for the study space, each run against the app's server as a fresh user who
 * reaches the screens through StudyRun. Every test drives real views (menu taps, navigation picks,
 * pulls, list ends and row taps) and then checks the started intents, toasts and list contents.
 * Tests that leave the hot list do so quickly, through StudyRun.studyAt or a finally block.
 * Private helpers use reflection to point a fragment at a closed port or to call its loader, so
 * that failures and late answers can be produced on demand.
 */
package com.talbetec.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.modle.ResourceEntity;
import com.talbetec.service.UpLoadVideoService;
import com.talbetec.ui.DetailResourse;
import com.talbetec.ui.HotResources;
import com.talbetec.ui.LatestResource;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.ResourceFavorites;
import com.talbetec.ui.ResourseClassify;
import com.talbetec.ui.ResourseSearch;
import com.talbetec.ui.ResourseSearchResult;
import com.talbetec.ui.UpLoadResourse;
import com.talbetec.ui.UploadRecord;
import com.talbetec.view.KeywordsFlow;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The study space's jobs, each run by a new user from the side menu's study row. */
@RunWith(RobolectricTestRunner.class)
public class StudySpaceTest {
	/** Job 1: hot (ad strip, most favoured first) and latest, 10 a page, a pull reloads the first, the end adds the next; a tap opens its row. */
	@Test
	public void resourceListsPageAndOpenTheTappedRow() throws Exception {
		// The hot list is opened by hand here rather than through studyAt, because this test
		// inspects it before leaving.
		MainActivity main = StudyRun.newUser();
		StudyRun.menu(main, R.id.menu_item_study);
		HotResources hot = StudyRun.fragment(main, R.id.resource_content_frame, HotResources.class);
		try {
			ListView list = StudyRun.list(hot, R.id.resourse_list);
			assertTrue(StudyRun.rows(list, 10));
			// 12 is the 10 rows of the first page plus two headers: the pull header at 0 and the
			// ad strip at 1.
			assertEquals(12, list.getCount());
			assertNotNull(list.getAdapter().getView(1, null, list).findViewById(R.id.ad_gallery));
			for (int i = 1; i < 10; i++) {
				// This checks that favourite counts never rise down the page, which is the hot
				// list's most-favoured-first order.
				assertTrue(count(list, i - 1) >= count(list, i));
			}
			StudyRun.pull(list);
			assertTrue(StudyRun.refreshed(list));
			// After the pull, the count is still 12, so the refresh replaced the first page
			// instead of adding to it.
			assertEquals(12, list.getCount());
			AppRun.end(list);
			// Reaching the end must bring a second page, shown by more than 10 rows.
			assertTrue(StudyRun.rows(list, 11));

			// The ad strip opens nothing; the first row opens the first resource.
			StudyRun.click(list, 1);
			// A null here means the tap on position 1, the ad strip, started no activity.
			assertNull(shadowOf(main).getNextStartedActivity());
			StudyRun.click(list, 2);
			Intent detail = shadowOf(main).getNextStartedActivity();
			assertEquals(DetailResourse.class.getName(), detail.getComponent().getClassName());
			// Position 2 is the first resource row. The detail must receive that row's id.
			assertEquals(((ResourceEntity) list.getItemAtPosition(2)).getId(), detail.getStringExtra("id"));
		} finally {
			// This runs in finally so that the hot list, and its self-flinging ad strip, is left
			// even when an assertion above fails.
			StudyRun.nav(main, 1);
		}
		// The hot list's view is gone, and the ad strip's timer with it.
		Field timer = HotResources.class.getDeclaredField("mTimer");
		timer.setAccessible(true);
		try {
			((Timer) timer.get(hot)).schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			throw new AssertionError("the ad timer still runs");
		} catch (IllegalStateException cancelled) {
		}

		ListView newest = StudyRun.list(StudyRun.fragment(main, R.id.resource_content_frame, LatestResource.class), R.id.resourse_list);
		assertTrue(StudyRun.rows(newest, 10));
		for (int i = 1; i < 10; i++) {
			// Times are compared as strings from newest to oldest. This orders them correctly only
			// while every row's time text has the same fixed-width layout.
			assertTrue(StudyRun.row(newest, i - 1, R.id.favorite_time).compareTo(StudyRun.row(newest, i, R.id.favorite_time)) >= 0);
		}
		StudyRun.pull(newest);
		assertTrue(StudyRun.refreshed(newest));
		// The latest list has only the pull header, so 10 rows plus 1 header make 11.
		assertEquals(11, newest.getCount());
		StudyRun.click(newest, 1);
		assertEquals(((ResourceEntity) newest.getItemAtPosition(1)).getId(), shadowOf(main).getNextStartedActivity().getStringExtra("id"));
		// The detail covers the main screen, which saves its state (the hot list it started with is gone).
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnSaveInstanceState(main, new Bundle());
	}

	/** A page of the latest list that fails is asked for again at the next end; a second end while it comes asks for none. */
	@Test
	public void failedPageComesAtTheNextEnd() throws Exception {
		MainActivity main = StudyRun.newUser();
		StudyRun.studyAt(main, 1);
		LatestResource latest = StudyRun.fragment(main, R.id.resource_content_frame, LatestResource.class);
		ListView list = StudyRun.list(latest, R.id.resourse_list);
		assertTrue(StudyRun.rows(list, 10));
		// AppRun.url hands back the fragment's current address while pointing the fragment at a
		// closed port. The address is kept so it can be restored below.
		String url = AppRun.url(latest, AppRun.CLOSED);
		AppRun.end(list);
		assertTrue(AppRun.toast(R.string.load_data_error));
		// After the failure, the loading footer must be hidden again, or the next end could not be
		// told apart from a load in progress.
		assertEquals(View.GONE, latest.getView().findViewById(R.id.loading).getVisibility());

		AppRun.url(latest, url);
		// Two ends in a row: the first asks for page 2 again, and the second arrives while that
		// request is out and must not ask for another.
		AppRun.end(list);
		AppRun.end(list);
		// This fetches page 2 directly, with the parameters the list uses, to learn how many rows
		// it should add and which row comes first.
		JSONArray second = new JSONObject(AppRun.post(url, "act", "402", "pageid", "2", "pagecount", "10")).getJSONArray("resourceList");
		assertTrue(StudyRun.rows(list, 11));
		// The pause gives any second, duplicate request time to land. The exact count below would
		// then show the extra rows.
		Thread.sleep(1000);
		AppRun.idle();
		assertEquals(11 + second.length(), list.getCount());
		// Position 11 is the first row after the header and the 10 rows of page 1, so it must be
		// page 2's first entry.
		assertEquals(second.getJSONObject(0).getString("id"), ((ResourceEntity) list.getItemAtPosition(11)).getId());
	}

	/** A list left while its request is out takes no late failure: my favourites, then the categories. */
	@Test
	public void listLeftBeforeItsFailureTakesNone() throws Exception {
		MainActivity main = StudyRun.newUser();
		// Position 2 of the navigation is my favourites and position 3 is the categories. Each
		// gets its own request that fails after its fragment is removed.
		StudyRun.studyAt(main, 2);
		leaveBeforeFailure(main, StudyRun.fragment(main, R.id.resource_content_frame, ResourceFavorites.class), "loadFavoriteResources");
		StudyRun.nav(main, 3);
		leaveBeforeFailure(main, StudyRun.fragment(main, R.id.resource_content_frame, ResourseClassify.class), "loadClassifyResources");
	}

	/** The ad strip's close button takes the strip away; a row tapped afterwards opens its own resource. */
	@Test
	public void closedAdStripLeavesRowsOpeningTheirOwn() throws Exception {
		MainActivity main = StudyRun.newUser();
		StudyRun.menu(main, R.id.menu_item_study);
		ListView list = StudyRun.list(StudyRun.fragment(main, R.id.resource_content_frame, HotResources.class), R.id.resourse_list);
		assertTrue(StudyRun.rows(list, 10));
		// btn_delete lives inside the ad strip header at position 1. Tapping it removes that
		// header, so the count falls from 12 to 11.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_delete).performClick();
		AppRun.idle();
		assertEquals(11, list.getCount());
		// With the strip gone, position 1 is the first resource, and it must open its own id
		// rather than one shifted by the removed header.
		StudyRun.click(list, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(((ResourceEntity) list.getItemAtPosition(1)).getId(), detail.getStringExtra("id"));
	}

	/** Job 2: the categories with their counts under their group headers; a child lists its resources. */
	@Test
	public void categoriesOpenTheirResources() throws Exception {
		MainActivity main = StudyRun.newUser();
		StudyRun.studyAt(main, 3);
		ResourseClassify classify = StudyRun.fragment(main, R.id.resource_content_frame, ResourseClassify.class);
		ListView list = (ListView) classify.getView().findViewById(R.id.class_list);
		// The categories list is a plain ListView with no pull header. The rows here are grouped
		// entries, 6 at least.
		assertTrue(StudyRun.rows(list, 6));
		View first = list.getAdapter().getView(0, null, list);
		// Position 0 carries its group header above its first child, so the header text, the child
		// name and its bracketed count all show in one row view.
		assertNotNull(AppRun.find(first, TextView.class, "学科"));
		assertNotNull(AppRun.find(first, TextView.class, "数学"));
		assertNotNull(AppRun.find(first, TextView.class, "(3)"));
		// Position 3 starts the second group, so its view carries that group's header.
		assertNotNull(AppRun.find(list.getAdapter().getView(3, null, list), TextView.class, "兴趣"));

		// Position 5 is a child row, and its keyword id is what the resource list opened next
		// receives.
		StudyRun.click(list, 5);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("k13", next.getStringExtra("keywordId"));
		ListView found = StudyRun.list(AppRun.open(next), R.id.resourse_list);
		assertTrue(StudyRun.rows(found, 2));
		// 3 is the pull header plus the category's 2 resources.
		assertEquals(3, found.getCount());
		assertEquals("实验：会跳舞的葡萄干", StudyRun.row(found, 0, R.id.resourse_name));
		assertEquals("科普：水的三种状态", StudyRun.row(found, 1, R.id.resourse_name));
	}

	/** Job 3: typed text or a tapped floating keyword opens its search results; a result opens its own row. */
	@Test
	public void keywordSearchOpensResults() throws Exception {
		MainActivity main = StudyRun.newUser();
		StudyRun.studyAt(main, 1);
		StudyRun.tap(main, main.getString(R.string.study_search));
		ResourseSearch search = (ResourseSearch) AppRun.next(main);
		((EditText) search.findViewById(R.id.edt_keyword)).setText(" 数学 ");
		search.findViewById(R.id.btn_search).performClick();
		ResourseSearchResult result = (ResourseSearchResult) AppRun.next(search);
		ListView found = StudyRun.list(result, R.id.resourse_list);
		assertTrue(StudyRun.rows(found, 2));
		// The result list holds 2 rows under its pull header.
		assertEquals(3, found.getCount());
		assertEquals("数学：十以内加减法", StudyRun.row(found, 0, R.id.resourse_name));
		StudyRun.click(found, 1);
		// Position 1 is the first result, and it opens the detail with that resource's id.
		assertEquals("r2", shadowOf(result).getNextStartedActivity().getStringExtra("id"));

		final KeywordsFlow flow = (KeywordsFlow) search.findViewById(R.id.key_words_layout);
		AppRun.check("keywords", new Callable<Boolean>() {
			public Boolean call() {
				// The floating keywords are added once they load, and the wait ends only when all
				// 10 are children of the flow.
				return flow.getChildCount() == 10;
			}
		});
		TextView keyword = (TextView) flow.getChildAt(0);
		keyword.performClick();
		// Advancing the main looper by a second lets anything the tap posted with a delay run
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent tapped = shadowOf(search).getNextStartedActivity();
		assertEquals(ResourseSearchResult.class.getName(), tapped.getComponent().getClassName());
		assertEquals(keyword.getText().toString(), tapped.getStringExtra("keyword"));
	}

	/** Job 4: the detail; favourite add and cancel follow the state and my favourites; play; a related one. */
	@Test
	public void detailFavouritesPlaysAndRelates() throws Exception {
		MainActivity main = StudyRun.newUser();
		StudyRun.studyAt(main, 1);
		ListView list = StudyRun.list(StudyRun.fragment(main, R.id.resource_content_frame, LatestResource.class), R.id.resourse_list);
		assertTrue(StudyRun.rows(list, 10));
		// Position 3 is the third row under the pull header. Its id is checked later in my
		// favourites.
		String id = ((ResourceEntity) list.getItemAtPosition(3)).getId();
		StudyRun.click(list, 3);
		final DetailResourse detail = (DetailResourse) AppRun.next(main);
		final TextView intro = (TextView) detail.findViewById(R.id.video_introduce);
		AppRun.check("introduction", new Callable<Boolean>() {
			public Boolean call() {
				return intro.getText().length() > 0;
			}
		});
		Gallery related = (Gallery) detail.findViewById(R.id.recomment_video);
		// The related gallery is already filled by the time the introduction has loaded, and it
		// holds 6 entries.
		assertEquals(6, related.getCount());

		// This first tap adds the resource, so the user starts without it as a favourite. The
		// button's icon switches to the pressed one.
		assertEquals(detail.getString(R.string.add_favorite_success), favourite(detail));
		assertEquals(R.drawable.icon_favorite_pressed, StudyRun.icon(detail, R.id.btn_fun_next));
		// The detail stays alive while the main screen moves to my favourites, so the same detail
		// can cancel the favourite afterwards.
		StudyRun.nav(main, 2);
		ListView mine = StudyRun.list(StudyRun.fragment(main, R.id.resource_content_frame, ResourceFavorites.class), R.id.favorite_list);
		assertTrue(StudyRun.rows(mine, 1));
		// Position 1 is the first row under the favourites list's pull header, and it must be the
		// resource just added.
		assertEquals(id, ((ResourceEntity) mine.getItemAtPosition(1)).getId());
		// The second tap on the same button cancels, and the icon goes back to the plain one.
		assertEquals(detail.getString(R.string.cancel_favorite_success), favourite(detail));
		assertEquals(R.drawable.icon_favorite, StudyRun.icon(detail, R.id.btn_fun_next));

		// Robolectric's network is a mobile one and video without wifi is off: confirm, then play.
		detail.findViewById(R.id.play_video).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		// The video address is built on the app's resource base address and points at an mp4 file.
		assertTrue(play.getData().toString().startsWith(detail.getString(R.string.http_resourse_url)));
		assertTrue(play.getData().toString().endsWith(".mp4"));

		// Tapping gallery item 0 must open another detail, for a resource other than the current
		// one.
		related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
		Intent other = shadowOf(detail).getNextStartedActivity();
		assertEquals(DetailResourse.class.getName(), other.getComponent().getClassName());
		assertFalse(id.equals(other.getStringExtra("id")));
	}

	/** Job 5: a picked video with title and introduction is uploaded; it heads my uploads and latest, and plays. */
	@Test
	public void uploadedVideoShowsAndPlays() throws Exception {
		MainActivity main = StudyRun.newUser();
		// Position 4 is my uploads, whose action bar carries the upload entry tapped next.
		StudyRun.studyAt(main, 4);
		StudyRun.tap(main, main.getString(R.string.study_upload));
		UpLoadResourse upload = (UpLoadResourse) AppRun.next(main);
		upload.findViewById(R.id.add_video).performClick();
		Intent chooser = shadowOf(upload).getNextStartedActivity();
		// The app starts a chooser, and the actual pick request travels inside it as EXTRA_INTENT.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("video/*", pick.getType());
		File video = FakeMedia.video();
		// The fake media file is handed back as the chooser's result, which shows the video's info
		// panel.
		shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(FakeMedia.URI));
		assertEquals(View.VISIBLE, upload.findViewById(R.id.video_info).getVisibility());
		// A unique title lets the new upload be recognised at the top of both lists.
		String title = AppRun.unique("上传");
		((EditText) upload.findViewById(R.id.video_title)).setText(title);
		((EditText) upload.findViewById(R.id.video_introduce)).setText("我的视频");
		upload.findViewById(R.id.btn_fun_next).performClick();
		// Submitting closes the form. The upload itself goes to a service started alongside it.
		assertTrue(upload.isFinishing());
		Intent service;
		// Other services may have been started earlier, so the queue is read until the upload
		// service's intent comes up.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(UpLoadVideoService.class.getName()));
		// Robolectric does not run started services by itself, so the upload service is built and
		// its command run here with that intent.
		Robolectric.buildService(UpLoadVideoService.class, service).create().startCommand(0, 1);
		assertTrue(AppRun.toast(R.string.upload_video_success));

		StudyRun.nav(main, 1);
		ListView newest = StudyRun.list(StudyRun.fragment(main, R.id.resource_content_frame, LatestResource.class), R.id.resourse_list);
		assertTrue(StudyRun.rows(newest, 10));
		// Row 0 of the latest list, the newest, must now be the upload.
		assertEquals(title, StudyRun.row(newest, 0, R.id.resourse_name));
		StudyRun.nav(main, 4);
		ListView mine = StudyRun.list(StudyRun.fragment(main, R.id.resource_content_frame, UploadRecord.class), R.id.resourse_list);
		assertTrue(StudyRun.rows(mine, 1));
		// 2 is the pull header plus this user's single upload.
		assertEquals(2, mine.getCount());
		assertEquals(title, StudyRun.row(mine, 0, R.id.resourse_name));

		StudyRun.click(mine, 1);
		DetailResourse detail = (DetailResourse) AppRun.next(main);
		final TextView intro = (TextView) detail.findViewById(R.id.video_introduce);
		AppRun.check("introduction", new Callable<Boolean>() {
			public Boolean call() {
				return intro.getText().toString().equals("我的视频");
			}
		});
		detail.findViewById(R.id.play_video).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		InputStream in = new URL(play.getData().toString()).openStream();
		// The file served at the play address must match the uploaded file byte for byte, read as
		// UTF-8 text on both sides.
		assertEquals(new String(Files.readAllBytes(video.toPath()), "UTF-8"), new String(in.readAllBytes(), "UTF-8"));
		in.close();
	}

	/** Sends the list's request to a closed port and takes the list away before the failure comes back. */
	private static void leaveBeforeFailure(MainActivity main, Fragment list, String load) throws Exception {
		// The address is swapped without being restored, because the fragment is removed straight
		// after.
		AppRun.url(list, AppRun.CLOSED);
		Method m = list.getClass().getDeclaredMethod(load);
		m.setAccessible(true);
		// The private loader is called by name through reflection so the request goes out
		// immediately.
		m.invoke(list);
		main.getSupportFragmentManager().beginTransaction().remove(list).commit();
		// executePendingTransactions makes the removal take effect now, before the failed request
		// can come back.
		main.getSupportFragmentManager().executePendingTransactions();
		Thread.sleep(1000);
		// The sleep lets the refused connection fail, and idling delivers that failure to the
		// removed fragment. The test passes if handling it throws nothing.
		AppRun.idle();
	}

	private static int count(ListView list, int item) {
		// item excludes headers. The favourite count text must parse as a whole number.
		return Integer.parseInt(StudyRun.row(list, item, R.id.favorite_count));
	}

	/** Taps the favourite button and waits for the answer's toast. */
	private static String favourite(DetailResourse detail) throws Exception {
		// Resetting first makes sure the toast read below comes from this tap and not from an
		// earlier one.
		ShadowToast.reset();
		detail.findViewById(R.id.btn_fun_next).performClick();
		AppRun.check("favourite answer", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}
}
