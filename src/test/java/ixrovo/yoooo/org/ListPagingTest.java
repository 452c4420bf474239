package ixrovo.yoooo.org;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import forum.ForumServer;

public class ListPagingTest extends ForumTest {
	@Test
	public void footerPagesPullReloadsAndRetryAfterAFailure() throws Exception {
		for (int i = 1; i <= 25; i++) {
			post("thread " + i, null, "综合版1", null);
		}
		final MainActivity main = MainActivityTest.launch();
		MainActivityTest.confirmHint();
		assertEquals(20, main.data.size());
		assertEquals("thread 25", main.data.get(0).get("content"));
		main.actualListView.setSelection(main.actualListView.getCount() - 2);
		settle(main);
		assertEquals(25, main.data.size());
		assertEquals("thread 1", main.data.get(24).get("content"));

		post("thread 26", null, "综合版1", null);
		pull(main);
		waitUntil(() -> "thread 26".equals(main.data.get(0).get("content")));
		assertEquals(20, main.data.size());

		server.stop();
		main.onRefresh(main.pulllistview);
		settle(main);
		TextView retry = (TextView) main.findViewById(R.id.time_out_text);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(main.getString(R.string.reloading), retry.getText().toString());
		server = new ForumServer(80);
		post("back again", null, "综合版1", null);
		retry.performClick();
		settle(main);
		assertEquals(View.GONE, retry.getVisibility());
		assertTrue(MainActivityTest.rows(main.actualListView).contains("back again"));
	}
}
