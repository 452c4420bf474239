/*
 * Drives the thread screen against the ForumServer in the inherited server field. Tests post
 * through the server, then open Post_Detail_Activity from a tapped main-list row, a thread address
 * or a built intent. They then read its data rows, freshly built row views and dialogs. Pages,
 * pulls and quote lookups finish later, so results are awaited with settle and waitUntil.
 */
package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.httpclient.Cookie;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import forum.ForumServer;

import com.actionbarsherlock.widget.ShareActionProvider;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import android.os.AsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostDetailTest extends ForumTest {
	/** A thread in 综合版1 with 45 replies, every tenth by its poster; its first post's id. */
	static String thread() throws Exception {
		// The poster's cookies are reused for replies 10, 20, 30 and 40, and every other reply
		// gets fresh cookies, so only those four rows come from the thread's own poster.
		Cookie[] poster = cookies();
		post(poster, "the first post", null, "综合版1", null);
		for (int i = 1; i <= 45; i++) {
			post(i % 10 == 0 ? poster : cookies(), "reply " + i, "1", null, null);
		}
		return "1";
	}

	/** Opens the thread as a tap on its row in the main list does. */
	static Post_Detail_Activity open() throws Exception {
		MainActivity main = MainActivityTest.launch();
		main.actualListView.performItemClick(null, 1, 1);
		// Robolectric records the intent MainActivity starts for the tap instead of launching it,
		// so the detail screen is started from that intent by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		Post_Detail_Activity detail = start(Post_Detail_Activity.class, intent);
		settle(detail);
		return detail;
	}

	static TextView timeView(BaseListActivity activity, int row) {
		// A fresh row view is built for the position, so the typeface read is the one getView
		// sets.
		return (TextView) activity.adaper.getView(row, null, activity.actualListView).findViewById(R.id.home_item_time_id);
	}

	@Test
	public void readPageAndJump() throws Exception {
		thread();
		final Post_Detail_Activity detail = open();
		// The 21 rows are the opening post plus replies 1 to 20. A page therefore holds 20
		// replies, and 45 replies make 3 pages.
		assertEquals(21, detail.data.size());
		assertEquals("the first post", detail.data.get(0).get("content"));
		assertEquals("reply 20", detail.data.get(20).get("content"));
		assertEquals(3, detail.totalpage);
		// Reply 10 came from the poster, so its time is bold; reply 9 did not, so its time is
		// normal.
		assertEquals(Typeface.BOLD, timeView(detail, 10).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, timeView(detail, 9).getTypeface().getStyle());

		// Selecting the second-to-last row appends page 2, giving 21 + 20 = 41 rows.
		detail.actualListView.setSelection(detail.actualListView.getCount() - 2);
		waitUntil(() -> detail.data.size() == 41);
		assertEquals("reply 21", detail.data.get(21).get("content"));

		Menu menu = optionsMenu(detail);
		// Item 111 opens the jump dialog, whose label gives the current and the total page.
		tap(detail, menu, 111);
		AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前2/3页", ((TextView) jump.findViewById(R.id.jumpage_pagesize)).getText().toString());
		((EditText) jump.findViewById(R.id.jump_edit)).setText("9");
		// Page 9 is past the last of 3, so page 3 is loaded instead and replaces the rows with
		// replies 41 to 45.
		press(jump, AlertDialog.BUTTON_POSITIVE);
		settle(detail);
		assertEquals(5, detail.data.size());
		assertEquals("reply 41", detail.data.get(0).get("content"));

		// The pull fails while the server is down. The new server starts empty, so thread()
		// rebuilds the thread with the same ids before the retry.
		server.stop();
		pull(detail);
		settle(detail);
		server = new ForumServer(80);
		thread();
		pull(detail);
		// The pull puts page 2 in front of page 3, giving 20 + 5 = 25 rows from reply 21. So the
		// failed pull did not move the page the next pull asks for.
		waitUntil(() -> detail.data.size() == 25);
		assertEquals("reply 21", detail.data.get(0).get("content"));

		// Activity.showDialog keeps one dialog per id, so the reference from the first tap is the
		// dialog shown again.
		tap(detail, menu, 111);
		((EditText) jump.findViewById(R.id.jump_edit)).setText("0");
		// Page 0 loads page 1, and the empty entry below still leaves page 1's 21 rows.
		press(jump, AlertDialog.BUTTON_POSITIVE);
		settle(detail);
		assertEquals("the first post", detail.data.get(0).get("content"));
		tap(detail, menu, 111);
		((EditText) jump.findViewById(R.id.jump_edit)).setText("");
		press(jump, AlertDialog.BUTTON_POSITIVE);
		settle(detail);
		assertEquals(21, detail.data.size());
		// A pull on page 1 adds nothing, as no page comes before it.
		pull(detail);
		settle(detail);
		assertEquals(21, detail.data.size());
		tap(detail, menu, 111);
		((EditText) jump.findViewById(R.id.jump_edit)).setText("99999999999");
		// A number past int's range still lands on the last page.
		press(jump, AlertDialog.BUTTON_POSITIVE);
		settle(detail);
		assertEquals("reply 41", detail.data.get(0).get("content"));
	}

	@Test
	public void rowOpensItsLineAndCopies() throws Exception {
		post("hello [x] world\nsecond line", null, "综合版1", null);
		post("quoting", "1", null, null);
		final Post_Detail_Activity detail = open();
		View row = detail.adaper.getView(0, null, detail.actualListView);
		final View line = row.findViewById(R.id.opt_line);
		// The first tap shows the row's opt_line; after the second tap the test waits for the line
		// to be gone rather than checking at once.
		detail.actualListView.performItemClick(row, 1, 1);
		assertEquals(View.VISIBLE, line.getVisibility());
		detail.actualListView.performItemClick(row, 1, 1);
		waitUntil(() -> line.getVisibility() == View.GONE);

		row.findViewById(R.id.home_item_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text drops the bracketed [x], the spaces and the line break.
		assertEquals("helloworldsecondline", clipboard.getText().toString());
	}

	static String quote(Post_Detail_Activity detail, int row, int link) {
		LinearLayout quotes = (LinearLayout) detail.adaper.getView(row, null, detail.actualListView)
				.findViewById(R.id.home_item_reply_line);
		quotes.getChildAt(link).performClick();
		// Idling the main looper runs the work the click posted, so the preview dialog exists
		// before it is read. The result reads like "No.2 the thread".
		shadowOf(Looper.getMainLooper()).idle();
		Dialog preview = ShadowDialog.getLatestDialog();
		return ((TextView) preview.findViewById(R.id.reply_dialog_comment)).getText() + " "
				+ ((TextView) preview.findViewById(R.id.reply_dialog_title)).getText();
	}

	@Test
	public void quoteLinksPreviewTheirPost() throws Exception {
		post("elsewhere", null, "技术宅", null);
		post("the thread", null, "综合版1", null);
		post(">>No.2\n>>No.1\n>>No.99\nthree quotes", "2", null, null);
		Post_Detail_Activity detail = open();
		// The quote lines move out of the content into replys, in the order written.
		assertEquals("[2, 1, 99]", detail.data.get(1).get("replys").toString());
		assertEquals("three quotes", detail.data.get(1).get("content").toString().trim());
		assertEquals("No.2 the thread", quote(detail, 1, 0));
		// No.1 sits in another board, not on this page, so its preview, like the not-found text
		// for No.99, is only awaited.
		quote(detail, 1, 1);
		waitUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.reply_dialog_title)).getText()
				.toString().equals("elsewhere"));
		quote(detail, 1, 2);
		waitUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.reply_dialog_title)).getText()
				.toString().startsWith("什么也找不到"));
		synchronized (server) { // the lookup of No.1 waits while the on-page No.2 is shown
			quote(detail, 1, 1);
			assertEquals("No.2 the thread", quote(detail, 1, 0));
		}
		waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Once every background task is done, the latest preview still shows No.2, so the late
		// answer for No.1 must not overwrite it.
		assertEquals("the thread", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.reply_dialog_title)).getText().toString());
	}

	@Test
	public void shareCarriesTheFirstPostAndAddress() throws Exception {
		post("share me", null, "综合版1", null);
		Post_Detail_Activity detail = open();
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getDeclaredMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Method getIntent = model.getDeclaredMethod("getIntent");
		getIntent.setAccessible(true);
		// ActivityChooserModel keeps one model per history file. Its get and getIntent are opened
		// with setAccessible to read the intent the share provider was given.
		Intent share = (Intent) getIntent.invoke(get.invoke(null, detail, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the first post's content followed directly by the thread's address.
		assertEquals("share mehttp://h.acfun.tv/t/1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aThreadLinkOpensTheThread() throws Exception {
		post("linked", null, "综合版1", null);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://h.acfun.tv/t/1"));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(Post_Detail_Activity.class.getName(), target.activityInfo.name);
		Post_Detail_Activity detail = start(Post_Detail_Activity.class, view);
		settle(detail);
		// The intent carries no pid extra, so the id comes from the address, and the title reads
		// NO.1.
		assertEquals("NO.1", detail.getSupportActionBar().getTitle());
		assertEquals("linked", detail.data.get(0).get("content"));
	}
}
