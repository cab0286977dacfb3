package com.talbetec.topic;

import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicSpikeTest {
	@After
	public void tearDown() {
		BaseXmpp.closeConnection();
	}

	@Test
	public void spike() throws Exception {
		long t = System.currentTimeMillis();
		String user = TopicRun.newUser();
		System.out.println("SPIKE user " + (System.currentTimeMillis() - t));
		MainActivity main = TopicRun.login(user);
		System.out.println("SPIKE login " + (System.currentTimeMillis() - t));
		TopicRun.list(main, 2);
		System.out.println("SPIKE list " + (System.currentTimeMillis() - t));
		TopicRun.menuItem(main, com.talbetec.R.id.new_topic);
		System.out.println("SPIKE menu " + TopicRun.next(main));
	}
}
