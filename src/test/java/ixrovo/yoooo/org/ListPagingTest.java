package ixrovo.yoooo.org;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import forum.ForumServer;
import ixrovo.yoooo.loader.DataloaderDetailimpl;
import org.jsoup.HttpStatusException;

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

	static void replies(int from, int to) throws Exception {
		for (int i = from; i <= to; i++) {
			post("reply " + i, "1", null, null);
		}
	}

	static void tapLastRow(BaseListActivity list) throws InterruptedException {
		list.actualListView.performItemClick(null, list.actualListView.getCount() - 2, 0);
		settle(list);
	}

	@Test
	public void aThreadsLastRowFetchesNewRepliesAndRetriesAfterFailures() throws Exception {
		post("the first post", null, "综合版1", null);
		replies(1, 15);
		final Post_Detail_Activity detail = PostDetailTest.open();
		detail.loader = (chann, page, context) -> {
			throw new HttpStatusException("refused", 500, "http://h.acfun.tv/t/1");
		};
		detail.onRefresh(detail.pulllistview);
		settle(detail);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.time_out_text).getVisibility());
		detail.loader = new DataloaderDetailimpl();
		detail.findViewById(R.id.time_out_text).performClick();
		settle(detail);
		assertEquals(16, detail.data.size());

		replies(16, 40);
		tapLastRow(detail);
		assertEquals(21, detail.data.size());
		server.stop();
		server = new ForumServer(80); // the thread is gone
		detail.actualListView.setSelection(detail.actualListView.getCount() - 2);
		settle(detail);
		assertEquals(View.VISIBLE, detail.pulllistview.getVisibility());
		post("the first post", null, "综合版1", null);
		replies(1, 40);
		tapLastRow(detail);
		assertEquals(41, detail.data.size());

		server.stop();
		tapLastRow(detail);
		server = new ForumServer(80);
		post("the first post", null, "综合版1", null);
		replies(1, 46);
		tapLastRow(detail);
		assertEquals(47, detail.data.size());
		replies(47, 47);
		tapLastRow(detail);
		assertEquals(48, detail.data.size());
		assertEquals("reply 40", detail.data.get(40).get("content"));
	}
}
