/*
 * Checks SearchResultActivity, started with a word extra. Matching posts are listed newest first
 * with their thread id and are loaded a page at a time, while an all-digit word opens that thread
 * directly.
 */
package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends ForumTest {
	static Intent search(String word) {
		return new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("word", word);
	}

	@Test
	public void aWordListsMatchingPostsPagedByTheirCount() throws Exception {
		post("needle thread", null, "技术宅", null);
		for (int i = 1; i <= 16; i++) {
			post("reply " + i + (i % 2 == 0 ? " needle" : ""), "1", null, null);
		}
		final SearchResultActivity results = start(SearchResultActivity.class, search("needle"));
		settle(results);
		// The thread and the 8 even replies match, giving 9 rows, newest first, each with pid set
		// to the thread's id.
		assertEquals(9, results.data.size());
		assertEquals(1, results.totalpage);
		assertEquals("1", results.data.get(0).get("pid"));
		assertTrue(results.data.get(0).get("content").toString().contains("reply 16 needle"));
		for (int i = 17; i <= 30; i++) {
			post("reply " + i + " needle", "1", null, null);
		}
		final SearchResultActivity more = start(SearchResultActivity.class, search("needle"));
		settle(more);
		// The 14 new matches make 23. A page holds 15, so there are 2 pages, and scrolling near
		// the end loads the other 8.
		assertEquals(15, more.data.size());
		assertEquals(2, more.totalpage);
		more.actualListView.setSelection(more.actualListView.getCount() - 2);
		waitUntil(() -> more.data.size() == 23);
		more.actualListView.performItemClick(null, 1, 1);
		assertEquals("1", shadowOf(more).getNextStartedActivity().getStringExtra("pid"));
	}

	@Test
	public void anAllDigitWordOpensThatThread() throws Exception {
		SearchResultActivity results = start(SearchResultActivity.class, search("42"));
		// "42" is all digits, so the screen finishes and opens thread 42 instead.
		assertTrue(results.isFinishing());
		Intent thread = shadowOf(results).getNextStartedActivity();
		assertEquals(Post_Detail_Activity.class.getName(), thread.getComponent().getClassName());
		assertEquals("42", thread.getStringExtra("pid"));
		// An empty word keeps the screen open, and destroying it shuts down its executorService.
		ActivityController<SearchResultActivity> empty = Robolectric.buildActivity(SearchResultActivity.class, search("")).setup();
		assertFalse(empty.get().isFinishing());
		empty.destroy();
		assertTrue(empty.get().executorService.isShutdown());
	}
}
