package com.talbetec.study;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.talbetec.AppRun;
import com.talbetec.R;
import com.talbetec.ui.HotResources;
import com.talbetec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpikeStudy {
	@Test
	public void spike() throws Exception {
		long t0 = System.currentTimeMillis();
		Thread w = new Thread() {
			public void run() {
				for (int k = 0; k < 6; k++) {
					try { Thread.sleep(60000); } catch (InterruptedException e) { return; }
					System.out.println("=== DUMP " + k);
					for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
						StringBuilder sb = new StringBuilder("THREAD " + e.getKey().getName() + "\n");
						for (StackTraceElement el : e.getValue()) sb.append("    at ").append(el).append("\n");
						if (sb.indexOf("talbetec") >= 0 || e.getKey().getName().contains("Main")) System.out.println(sb);
					}
				}
			}
		};
		w.setDaemon(true);
		w.start();
		String u = StudyRun.register("st");
		System.out.println("registered " + u);
		MainActivity main = StudyRun.login(u);
		System.out.println("login took " + (System.currentTimeMillis() - t0));
		StudyRun.menu(main, R.id.menu_item_study);
		System.out.println("menu clicked " + (System.currentTimeMillis() - t0));
		HotResources hot = StudyRun.fragment(main, R.id.resource_content_frame, HotResources.class);
		ListView list = (ListView) hot.getView().findViewById(android.R.id.list);
		System.out.println("rows " + StudyRun.rows(list, 10) + " " + list.getCount() + " headers " + list.getHeaderViewsCount());
		System.out.println(AppRun.screen(main));
		list.performItemClick(list.getChildAt(0), 2, 2);
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("next " + next + " " + (next == null ? null : next.getStringExtra("id")));
		System.out.println("took " + (System.currentTimeMillis() - t0));
	}
}
