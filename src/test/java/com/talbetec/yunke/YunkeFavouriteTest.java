/*
 * Checks the favourite toggle on DetailYunke and the favourites list (navigation 3) against the
 * server. The icon is read by its drawable resource: favorite_yunke_n means unset and
 * favorite_yunke_p means set. Act 515 adds a favourite directly and act 522 page 1 lists the
 * user's favourites. That lets a test set state behind the screen and count what the server has
 * stored.
 */
package com.talbetec.yunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.DetailYunke;
import com.talbetec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7 and 8: favourites from the detail (acts 515/516) and cancelling from my favourites' row menu. */
@RunWith(RobolectricTestRunner.class)
public class YunkeFavouriteTest {

	@Test
	public void theDetailsFavouriteFollowsTheStateAndTheFavouritesList() throws Exception {
		String user = YunkeRun.newUser();
		YunkeRun.lesson(user, "收藏课 " + user);
		MainActivity main = YunkeRun.login(user);
		DetailYunke detail = YunkeRun.detailOfMine(main, "收藏课 " + user);
		ImageView favourite = (ImageView) detail.findViewById(R.id.icon_favorite);
		assertEquals(R.drawable.favorite_yunke_n, YunkeRun.image(favourite));
		favourite.performClick();
		YunkeRun.toast(R.string.add_favorite_success);
		// The icon changes only after the add succeeds, following its toast.
		assertEquals(R.drawable.favorite_yunke_p, YunkeRun.image(favourite));
		detail.findViewById(R.id.btn_fun_back).performClick();

		// The favourites list holds just this lesson.
		ListView favourites = YunkeRun.pick(main, 3);
		YunkeRun.rows(favourites, 1);
		assertTrue(YunkeRun.row(favourites, 1).contains("收藏课 " + user));
		YunkeRun.tap(favourites, 1);
		// The tapped row opens a fresh detail, which must read the favourite state from the server
		// and show it as set.
		detail = (DetailYunke) AppRun.next(main);
		YunkeRun.shows((TextView) detail.findViewById(R.id.yunke_title), "收藏课 " + user);
		favourite = (ImageView) detail.findViewById(R.id.icon_favorite);
		assertEquals(R.drawable.favorite_yunke_p, YunkeRun.image(favourite));
		favourite.performClick();
		YunkeRun.toast(R.string.cancel_favorite_success);
		assertEquals(R.drawable.favorite_yunke_n, YunkeRun.image(favourite));
		// Cancelling removes the favourite on the server too.
		assertEquals(0, YunkeRun.count("act", "522", "username", user, "pageid", "1"));
	}

	@Test
	public void aFavouriteTheScreenDoesNotKnowOfFailsAndKeepsItsIcon() throws Exception {
		String user = YunkeRun.newUser();
		String id = YunkeRun.lesson(user, "别处收藏 " + user);
		YunkeRun.signedIn(user);
		DetailYunke detail = (DetailYunke) AppRun.open(new Intent(RuntimeEnvironment.getApplication(), DetailYunke.class).putExtra("id", id));
		YunkeRun.shows((TextView) detail.findViewById(R.id.yunke_title), "别处收藏 " + user);
		// The favourite is added on the server after the screen has loaded, so the screen still
		// shows it unset and its tap tries to add it again.
		YunkeRun.post("act", "515", "id", id, "username", user);
		ImageView favourite = (ImageView) detail.findViewById(R.id.icon_favorite);
		favourite.performClick();
		YunkeRun.toast(R.string.add_favorite_failed);
		// The failed add leaves the icon unset, and the server still holds exactly the one
		// favourite.
		assertEquals(R.drawable.favorite_yunke_n, YunkeRun.image(favourite));
		assertEquals(1, YunkeRun.count("act", "522", "username", user, "pageid", "1"));
	}

	@Test
	public void cancelFromMyFavouritesRowMenuAndTheEndRowOpensNothing() throws Exception {
		String user = YunkeRun.newUser();
		// The lesson belongs to another account, so the user has it only as a favourite.
		String id = YunkeRun.lesson("wanglaoshi", "王老师的课 " + user);
		YunkeRun.post("act", "515", "id", id, "username", user);
		MainActivity main = YunkeRun.login(user);
		YunkeRun.open(main);
		ListView favourites = YunkeRun.pick(main, 3);
		YunkeRun.rows(favourites, 1);
		// With one data row, position 2 is the end row; tapping it must start no activity.
		YunkeRun.tap(favourites, 2);
		assertNull(shadowOf(main).getNextStartedActivity());
		// The row menu's first item cancels the favourite; the list then reloads empty and the
		// server keeps none.
		YunkeRun.rowMenu(favourites, 1, 0);
		YunkeRun.toast(R.string.cancel_favorite_success);
		YunkeRun.rows(favourites, 0);
		assertEquals(0, YunkeRun.count("act", "522", "username", user, "pageid", "1"));
	}
}
