package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ixrovo.yoooo.db.DBService;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
		MainActivity main = start(MainActivity.class, intent);
		settle(main);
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
		press(hint, AlertDialog.BUTTON_POSITIVE);
		return hint;
	}

	@Test
	public void startShowsTheFirstChannelWithMenus() throws Exception {
		post("hello forum", null, "综合版1", picture());
		final MainActivity main = launch();
		waitUntil(() -> new DBService(main).getChanns().contains("新番") && new DBService(main).getUser() != null);
		String rows = rows(main.actualListView);
		System.out.println("MainActivity " + main.getSupportActionBar().getTitle() + ":\n" + rows);
		assertTrue(rows.contains("hello forum"));
		assertEquals("综合版1", main.chann);
		final ImageView thumb = (ImageView) main.actualListView.getChildAt(1).findViewById(R.id.home_item_img);
		waitUntil(() -> thumb.getDrawable() != null);
		// first run: the right menu shows with its hint
		assertTrue(main.findViewById(R.id.menu_frame_right).isShown());
		assertNotNull(main.findViewById(R.id.slidleft_search));
		confirmHint();
		main.sm.showContent();

		Menu menu = optionsMenu(main);
		tap(main, menu, R.id.menu_settings);
		assertEquals(Settings_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tap(main, menu, R.id.menu_item_content_new);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals("综合版1", edit.getStringExtra("chann"));

		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	static void swipe(View view, float fromX, float toX) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void aChannelTappedInTheRightMenuLoadsAndMovesUp() throws Exception {
		post("a tech thread", null, "技术宅", null);
		final MainActivity main = launch();
		confirmHint();
		main.sm.showContent();
		int width = main.sm.getWidth();
		swipe(main.sm, width - 2, width / 2);
		assertTrue(main.findViewById(R.id.menu_frame_right).isShown());
		ListView channels = (ListView) main.findViewById(R.id.slidright_list);
		int tech = new DBService(main).getChanns().indexOf("技术宅");
		for (int i = 0; i < 2; i++) {
			channels.performItemClick(null, tech, tech);
			settle(main);
		}
		assertEquals("技术宅", main.getSupportActionBar().getTitle());
		assertTrue(rows(main.actualListView).contains("a tech thread"));
		final MainActivity again = launch();
		assertEquals("技术宅", ((ListView) again.findViewById(R.id.slidright_list)).getItemAtPosition(0));
		assertEquals("技术宅", again.chann);
	}

	@Test
	public void firstRunHintsShowRightThenLeftThenNone() throws Exception {
		post("x", null, "综合版1", null);
		final MainActivity main = launch();
		AlertDialog right = confirmHint();
		assertTrue(main.preferences.getBoolean("isknowslide", false));
		main.onRefresh(null);
		settle(main);
		AlertDialog left = confirmHint();
		assertNotSame(right, left);
		assertTrue(main.findViewById(R.id.menu_frame).isShown());
		assertTrue(main.preferences.getBoolean("isknowleft", false));
		main.onRefresh(null);
		settle(main);
		assertFalse(left.isShowing() || right.isShowing());
	}

	@Test
	public void searchDialogChecksTheWord() throws Exception {
		post("x", null, "综合版1", null);
		final MainActivity main = launch();
		confirmHint();
		main.sm.showMenu(true);
		main.findViewById(R.id.slidleft_search).performClick();
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		EditText word = (EditText) search.findViewById(R.id.search_edit);
		word.setText("");
		press(search, AlertDialog.BUTTON_POSITIVE);
		assertFalse(search.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.slidleft_search).performClick();
		word.setText("x");
		press(search, AlertDialog.BUTTON_POSITIVE);
		assertEquals("关键字长度必须大于1", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.slidleft_search).performClick();
		word.setText("forum");
		press(search, AlertDialog.BUTTON_POSITIVE);
		Intent results = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("forum", results.getStringExtra("word"));
	}
}
