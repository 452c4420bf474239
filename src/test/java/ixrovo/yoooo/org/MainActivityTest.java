package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ixrovo.yoooo.db.DBService;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ForumTest {
	static MainActivity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ixrovo.yoooo.org");
		final MainActivity main = start(MainActivity.class, intent);
		waitUntil(() -> !main.isload && main.data.size() > 0);
		return main;
	}

	static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.home_item_title);
			if (title != null) {
				rows.append(title.getText()).append(" | ")
						.append(((TextView) list.getChildAt(i).findViewById(R.id.home_item_time_id)).getText()).append(" | ")
						.append(((TextView) list.getChildAt(i).findViewById(R.id.home_item_comment)).getText()).append('\n');
			}
		}
		return rows.toString();
	}

	static AlertDialog confirmHint() {
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return hint;
	}

	@Test
	public void startShowsTheFirstChannelWithMenus() throws Exception {
		post("hello forum", null, "综合版1", null);
		final MainActivity main = launch();
		waitUntil(() -> new DBService(main).getChanns().contains("新番") && new DBService(main).getUser() != null);
		String rows = rows(main.actualListView);
		System.out.println("MainActivity " + main.getSupportActionBar().getTitle() + ":\n" + rows);
		assertTrue(rows.contains("hello forum"));
		assertEquals("综合版1", main.chann);
		// first run: the right menu shows with its hint
		assertTrue(main.findViewById(R.id.menu_frame_right).isShown());
		assertNotNull(main.findViewById(R.id.slidleft_search));
		confirmHint();
		main.sm.showContent();

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(Settings_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_item_content_new);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals("综合版1", edit.getStringExtra("chann"));

		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
