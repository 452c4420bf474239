package ixrovo.yoooo.org;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ixrovo.yoooo.net.HttpSend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.commons.httpclient.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import forum.ForumServer;

/** Runs each test against a fresh forum stand-in on 127.0.0.1:80. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTest {
	protected ForumServer server;

	@Before
	public void startForum() throws Exception {
		server = new ForumServer(80);
	}

	@After
	public void stopForum() {
		server.stop();
	}

	/** Posts as a fresh client would, through the app's own HttpSend. */
	protected static boolean post(String content, String pid, String forum, String picPath) throws Exception {
		return post(cookies(), content, pid, forum, picPath);
	}

	protected static boolean post(Cookie[] cookies, String content, String pid, String forum, String picPath) throws Exception {
		return HttpSend.NewPost(content, pid, picPath, cookies, forum != null, forum, false);
	}

	protected static Cookie[] cookies() throws Exception {
		return (Cookie[]) HttpSend.getCookie(null).get("Cookies");
	}

	/** A small real JPEG. */
	protected static String picture() throws Exception {
		File f = File.createTempFile("pic", ".jpg");
		FileOutputStream os = new FileOutputStream(f);
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		return f.getPath();
	}

	/** Runs the main looper until the condition holds, as the app's threads post to it. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the list's loads and what they post to the main thread are done. */
	protected static void settle(BaseListActivity activity) throws InterruptedException {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) activity.executorService;
		waitUntil(() -> {
			if (pool.getTaskCount() != pool.getCompletedTaskCount()) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return pool.getTaskCount() == pool.getCompletedTaskCount();
		});
	}

	/** Pulls the list down from its top, as a finger does to refresh it. */
	protected static void pull(BaseListActivity activity) throws InterruptedException {
		activity.actualListView.setSelection(0);
		waitUntil(() -> activity.actualListView.getFirstVisiblePosition() <= 1);
		long t = SystemClock.uptimeMillis();
		activity.pulllistview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 40) {
			activity.pulllistview.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		activity.pulllistview.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** The options menu as the action bar builds it. */
	protected static Menu optionsMenu(Activity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	protected static void tap(Activity activity, Menu menu, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a dialog's button; its listener runs from the main looper. */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
