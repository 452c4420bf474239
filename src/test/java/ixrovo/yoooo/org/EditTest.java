package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.net.HtmlParser;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import forum.ForumServer;

public class EditTest extends ForumTest {
	/** Writes text in the editor the intent opens and sends it; returns the toast that follows. */
	static String write(Intent intent, String text) throws Exception {
		Edit_Activity edit = start(Edit_Activity.class, intent);
		EditText content = (EditText) edit.findViewById(R.id.edit_content);
		content.append(text);
		Menu menu = optionsMenu(edit);
		tap(edit, menu, 2);
		Intent send = shadowOf(edit).getNextStartedService();
		if (send == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		assertTrue(edit.isFinishing());
		ShadowToast.reset();
		Robolectric.buildService(SendService.class, send).create().startCommand(0, 1);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aReplyToAPostReachesTheThreadWithItsQuote() throws Exception {
		post("the thread", null, "综合版1", null);
		Post_Detail_Activity detail = PostDetailTest.open();
		View row = detail.adaper.getView(0, null, detail.actualListView);
		row.findViewById(R.id.home_item_reply).performClick();
		Intent reply = shadowOf(detail).getNextStartedActivity();
		assertEquals("发送成功", write(reply, "my answer"));
		assertEquals("[1]", HtmlParser.getPostDetail("1", 1).get(1).get("replys").toString());
		assertEquals("my answer", HtmlParser.getPostDetail("1", 1).get(1).get("content").toString().trim());
	}

	@Test
	public void aNewThreadFromTheMainListShowsInItsForum() throws Exception {
		MainActivity main = MainActivityTest.launch();
		tap(main, optionsMenu(main), R.id.menu_item_content_new);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("发送成功", write(intent, "a new thread"));
		assertEquals("a new thread", HtmlParser.getPost("综合版1", 1).get(0).get("content"));
		assertEquals("内容不能为空", write(intent, "  "));
	}

	@Test
	public void aRefusedPostBecomesADraftToCopyOrDelete() throws Exception {
		MainActivity main = MainActivityTest.launch();
		tap(main, optionsMenu(main), R.id.menu_item_content_new);
		Intent intent = shadowOf(main).getNextStartedActivity();
		server.stop();
		server = new ForumServer(80); // it knows the stored cookie no more
		assertEquals("发送失败,稍后试试", write(intent, "kept text"));

		Edit_Activity edit = start(Edit_Activity.class, intent);
		tap(edit, optionsMenu(edit), 3);
		DraftActivity drafts = start(DraftActivity.class, shadowOf(edit).getNextStartedActivity());
		settle(drafts);
		assertEquals("kept text", drafts.data.get(0).get("content"));
		drafts.actualListView.performItemClick(null, 1, 1);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) drafts.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("kept text", clipboard.getText().toString());
		drafts.actualListView.performItemClick(null, 1, 1);
		shadowOf(choose).clickOnItem(1);
		settle(drafts);
		assertEquals(View.VISIBLE, drafts.findViewById(R.id.time_out_text).getVisibility());
	}

	@Test
	public void overlappingSendsKeepTheirOwnTextAndNotification() throws Exception {
		final MainActivity main = MainActivityTest.launch();
		waitUntil(() -> new DBService(main).getUser() != null);
		SendService service = Robolectric.buildService(SendService.class).create().get();
		ShadowToast.reset();
		service.onStartCommand(new Intent().putExtra("content", "to a missing thread").putExtra("from", false).putExtra("pid", "7"), 0, 1);
		service.onStartCommand(new Intent().putExtra("content", "a new thread").putExtra("chann", "综合版1"), 0, 2);
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("to a missing thread", new DBService(service).getDrafts().get(0).get("content"));
		assertTrue(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
