/*
 * Tests profile editing for a user who has just registered. The path runs through Settings' "my
 * info" to MyInfo and then EditUserInfo, where every field and both pickers are changed, the
 * profile is saved and an avatar is uploaded. What was saved is then checked on the screens. It is
 * also checked by posting act 110 straight to the person-info HTTP address and reading the JSON
 * reply. FrameTest.content and FrameTest.shows supply the screen lookup and the timed text waits.
 */
package com.talbetec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.ChooseConcernAreas;
import com.talbetec.ui.ChooseInterestedClass;
import com.talbetec.ui.EditUserInfo;
import com.talbetec.ui.GuidePage;
import com.talbetec.ui.MainActivity;
import com.talbetec.ui.MyInfo;
import com.talbetec.ui.Register;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Editing the own profile, reached from Settings' "my info", as a user who just registered. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() {
		AppRun.fresh();
	}

	@After
	public void tearDown() {
		BaseXmpp.closeConnection();
	}

	private static MainActivity registered(String user) throws Exception {
		// Registers a student through the login screen's register button, walks the guide shown
		// after registration, and returns the main screen that follows.
		Register r = CoreRun.registerScreen(AppRun.loginScreen());
		CoreRun.typeRegister(r, user, AppRun.PASSWORD, "新同学", R.id.radio_student);
		return (MainActivity) AppRun.reach(AppRun.throughGuide(AppRun.reach(r, GuidePage.class)), MainActivity.class);
	}

	/** Settings row "my info", then MyInfo, loaded. */
	private static MyInfo myInfo(MainActivity main, final String name) throws Exception {
		main.findViewById(R.id.menu_frame).findViewById(R.id.menu_item_setting).performClick();
		FrameTest.content(main).getView().findViewById(R.id.layout_my_info).performClick();
		MyInfo my = (MyInfo) AppRun.reach(main, MyInfo.class);
		// Waiting for the name confirms that MyInfo's data has loaded before any other field is
		// read.
		assertTrue(FrameTest.shows(my.getWindow().getDecorView(), R.id.user_name, name));
		return my;
	}

	/** MyInfo's edit button, then EditUserInfo with act 110 loaded. */
	private static EditUserInfo editor(MyInfo my, String name) throws Exception {
		my.findViewById(R.id.btn_fun_more).performClick();
		EditUserInfo edit = (EditUserInfo) AppRun.reach(my, EditUserInfo.class);
		assertTrue(FrameTest.shows(edit.getWindow().getDecorView(), R.id.user_nick_name, name));
		return edit;
	}

	/** The stand-in's act 110 answer for the user. */
	static JSONObject act110(String user) throws Exception {
		// Posts act=110 with the user name to the http_person_info address and returns the "info"
		// object of the JSON reply. setDoOutput makes the request a POST. The name is not
		// URL-encoded, so it must be plain text.
		HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.http_person_info)).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("act=110&username=" + user).getBytes("UTF-8"));
		out.close();
		// The "\\A" delimiter makes Scanner return the whole body as one token.
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(s.next()).getJSONObject("info");
	}

	private static Intent started(Activity a) {
		// Idles first so the click's startActivity has run. Each call consumes one started intent
		// and gives null if none is left.
		AppRun.idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Job 8: each field edited, interest classes and concern areas picked, saved with act 115, shown again; the avatar uploaded with act 113. */
	@Test
	public void editSaveAndShowProfile() throws Exception {
		// A fresh name keeps registration from colliding with accounts created by earlier runs.
		final String user = CoreRun.newName();
		MainActivity main = registered(user);
		EditUserInfo edit = editor(myInfo(main, "新同学"), "新同学");

		((EditText) edit.findViewById(R.id.user_nick_name)).setText("小明");
		((EditText) edit.findViewById(R.id.person_sigin)).setText("天天向上");
		((EditText) edit.findViewById(R.id.user_school)).setText("第二小学");
		((EditText) edit.findViewById(R.id.user_class)).setText("三年级二班");
		edit.findViewById(R.id.user_sex).performClick();
		Dialog sex = CoreRun.dialogWith(R.id.check_sex_man);
		sex.findViewById(R.id.check_sex_man).performClick();
		sex.findViewById(R.id.dialog_positive).performClick();
		edit.findViewById(R.id.user_date_birth).performClick();
		Dialog birth = CoreRun.dialogWith(R.id.datepicker);
		((DatePicker) birth.findViewById(R.id.datepicker)).updateDate(2010, 4, 3);
		birth.findViewById(R.id.dialog_positive).performClick();
		assertEquals("2010年5月3日", CoreRun.text(edit.getWindow().getDecorView(), R.id.user_date_birth));

		// interest classes: the picker loads act 440; tap 篮球 and 钢琴, confirm
		edit.findViewById(R.id.layout_interest_class).performClick();
		Intent pick = started(edit);
		final ChooseInterestedClass classes = (ChooseInterestedClass) AppRun.open(pick);
		final ListView list = (ListView) classes.findViewById(R.id.class_list);
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				// The list counts as loaded when the adapter holds the four classes from act 440.
				return list.getAdapter() != null && list.getAdapter().getCount() == 4;
			}
		}, 15000));
		// Positions 0 and 2 are ticked. The text checked below lists them in that order, and
		// interestIds is later saved as the first and third ids, "c01,c03".
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		classes.findViewById(R.id.btn_fun_next).performClick();
		// Robolectric does not route the picker's result back on its own. The pick intent is the
		// request key, and the result code and intent are read from classes and delivered by hand.
		shadowOf(edit).receiveResult(pick, shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
		assertEquals("体育篮球,艺术钢琴", CoreRun.text(edit.getWindow().getDecorView(), R.id.user_interest_class));

		// concern areas: the picker returns the ids and names of the labels ticked (数学, 健康)
		edit.findViewById(R.id.layout_interest_areas).performClick();
		Intent areas = started(edit);
		assertEquals(ChooseConcernAreas.class.getName(), areas.getComponent().getClassName());
		// The concern-area picker is never run. Only its intent is checked, and a result with ids
		// "12,21" and matching names is delivered directly.
		shadowOf(edit).receiveResult(areas, Activity.RESULT_OK,
				new Intent().putExtra("concern_areas_id", "12,21").putExtra("concern_areas_name", "数学,健康"));

		edit.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.edit_info_success));

		// avatar from the album, cropped, uploaded with act 113
		edit.findViewById(R.id.user_avatar).performClick();
		// The avatar choices are in a PopupWindow, so the album button is taken from the latest
		// popup's content view.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_album).performClick();
		Intent album = started(edit);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The album result leads the editor to start a crop intent on the picked uri.
		Intent crop = started(edit);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF3366CC);
		// A 96x96 single-colour bitmap is returned as the crop result under the "data" extra. This
		// is what the editor uploads.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A non-empty portrait in the act 110 answer shows that the upload was stored.
				return act110(user).getString("portrait").length() > 0;
			}
		}, 15000));
		String portrait = act110(user).getString("portrait");
		// The portrait value is appended to http_avatar_url. The body's bytes are counted so the
		// decoded bitmap below can be matched to this file.
		HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.http_avatar_url) + portrait).openConnection();
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		int n = 0;
		while (in.read() >= 0) {
			n++;
		}
		in.close();
		assertTrue(n > 0);
		// A final copy lets the anonymous Callable read the count.
		final int served = n;

		// what was saved shows on the profile screens and comes back to the editor
		MyInfo my = myInfo(main, "小明");
		View v = my.getWindow().getDecorView();
		assertEquals("天天向上", CoreRun.text(v, R.id.user_sigin));
		assertEquals("第二小学", CoreRun.text(v, R.id.user_school));
		assertEquals("三年级二班", CoreRun.text(v, R.id.user_class));
		assertEquals("数学,健康", CoreRun.text(v, R.id.user_interest));
		final ImageView avatar = (ImageView) my.findViewById(R.id.user_avatar);
		assertTrue(AppRun.until(new Callable<Boolean>() {
			public Boolean call() {
				// Volley's ImageLoader delivers its answers in 100 ms batches
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// drawn from the bitmap decoded from the served file
				return avatar.getDrawable() instanceof BitmapDrawable && shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap())
						.getDescription().contains("Bitmap for " + served + " bytes");
			}
		}, 15000));
		JSONObject saved = act110(user);
		// "0" is expected after ticking the man checkbox, while the untouched save below expects
		// "1" for its account.
		assertEquals("0", saved.getString("sex"));
		assertEquals("2010年5月3日", saved.getString("birthday"));
		assertEquals("c01,c03", saved.getString("interestIds"));

		EditUserInfo again = editor(my, "小明");
		assertEquals("数学,健康", CoreRun.text(again.getWindow().getDecorView(), R.id.user_interest_area));
		again.findViewById(R.id.layout_interest_areas).performClick();
		// Reopening the concern-area picker from a fresh editor passes the saved ids under the
		// "interest_class_id" extra.
		assertEquals("12,21", started(again).getStringExtra("interest_class_id"));
	}

	/** Job 8 rule: a save that touches nothing still reaches act 115 (no null field) and keeps the profile. */
	@Test
	public void untouchedSaveSucceeds() throws Exception {
		MainActivity main = AppRun.login("limama");
		EditUserInfo edit = editor(myInfo(main, "李明妈妈"), "李明妈妈");
		// Saves with no field changed.
		edit.findViewById(R.id.btn_fun_next).performClick();
		assertTrue(AppRun.toast(R.string.edit_info_success));
		JSONObject saved = act110("limama");
		assertEquals("李明妈妈", saved.getString("name"));
		assertEquals("1", saved.getString("sex"));
	}
}
