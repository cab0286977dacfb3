/*
 * Exercises the row menu of the mine list (navigation 2), where item 0 deletes and item 1 edits,
 * and EditYunke opened by intent with a lesson id. Results are checked by asking the server again
 * through act 500 or act 521, never by trusting the screen.
 */
package com.talbetec.yunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.EditYunke;
import com.talbetec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 and 4: editing (EditYunke, acts 500/502) and deleting (act 503) from mine's row menu. */
@RunWith(RobolectricTestRunner.class)
public class YunkeMineTest {

	@Test
	public void editFromMinesRowMenuStoresTheChange() throws Exception {
		String user = YunkeRun.newUser();
		String id = YunkeRun.lesson(user, "旧标题 " + user);
		MainActivity main = YunkeRun.login(user);
		YunkeRun.open(main);
		ListView mine = YunkeRun.pick(main, 2);
		YunkeRun.rows(mine, 1);
		// Item 1 of the row menu opens EditYunke for that row.
		YunkeRun.rowMenu(mine, 1, 1);
		Activity edit = AppRun.next(main);
		assertTrue(edit instanceof EditYunke);
		EditText title = (EditText) edit.findViewById(R.id.yunke_title);
		EditText content = (EditText) edit.findViewById(R.id.yunke_content);
		// The fields fill from the lesson after the screen opens, so the test waits for them
		// before typing over them.
		YunkeRun.shows(title, "旧标题 " + user);
		YunkeRun.shows(content, "内容 旧标题 " + user);
		title.setText("新标题 " + user);
		content.setText("新内容");
		edit.findViewById(R.id.btn_fun_next).performClick();
		YunkeRun.toast(R.string.edt_info_success);
		// The stored title and content are read back from the server, not from the screen.
		assertEquals("新标题 " + user, YunkeRun.post("act", "500", "id", id).getAsJsonObject("yunkeEntity").get("title").getAsString());
		assertEquals("新内容", YunkeRun.post("act", "500", "id", id).getAsJsonObject("yunkeEntity").get("content").getAsString());
	}

	@Test
	public void deleteFromMinesRowMenuRemovesTheRow() throws Exception {
		String user = YunkeRun.newUser();
		YunkeRun.lesson(user, "要删的课 " + user);
		YunkeRun.lesson(user, "留下的课 " + user);
		MainActivity main = YunkeRun.login(user);
		YunkeRun.open(main);
		ListView mine = YunkeRun.pick(main, 2);
		YunkeRun.rows(mine, 2);
		// Newest first, so row 2 is the first published lesson, 要删的课.
		YunkeRun.rowMenu(mine, 2, 0);
		YunkeRun.toast(R.string.delete_yunke_success);
		YunkeRun.rows(mine, 1);
		assertTrue(YunkeRun.row(mine, 1).contains("留下的课 " + user));
		// The server's own list of the user's lessons keeps only the other lesson.
		assertEquals("留下的课 " + user + "\n", YunkeRun.titles("act", "521", "username", user, "pageid", "1"));
	}

	@Test
	public void editNeedsItsFieldsAndALessonThatStillExists() throws Exception {
		String user = YunkeRun.newUser();
		String id = YunkeRun.lesson(user, "课 " + user);
		YunkeRun.signedIn(user);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditYunke.class).putExtra("id", id);
		Activity edit = AppRun.open(intent);
		EditText title = (EditText) edit.findViewById(R.id.yunke_title);
		YunkeRun.shows(title, "课 " + user);
		// Each empty field is refused with its own toast, with the title checked before the
		// content.
		title.setText("");
		edit.findViewById(R.id.btn_fun_next).performClick();
		YunkeRun.toast(R.string.title_null);
		title.setText("课 " + user);
		((EditText) edit.findViewById(R.id.yunke_content)).setText("");
		edit.findViewById(R.id.btn_fun_next).performClick();
		YunkeRun.toast(R.string.content_null);

		// Deleting the lesson on the server makes a freshly opened EditYunke fail to load it.
		YunkeRun.post("act", "503", "id", id, "username", user);
		AppRun.open(intent);
		YunkeRun.toast(R.string.query_info_error);
	}
}
