package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ixrovo.yoooo.db.DBService;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ForumTest {
	static MainActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ixrovo.yoooo.org");
		return start(MainActivity.class, intent);
	}

	@Test
	public void startShowsTheFirstChannelWithMenus() throws Exception {
		post("hello forum", null, "综合版1", null);
		final MainActivity main = launch();
		waitUntil(() -> main.data.size() == 1 && new DBService(main).getChanns().contains("新番")
				&& new DBService(main).getUser() != null);
		for (int i = 0; i < main.actualListView.getChildCount(); i++) System.out.println("row: " + main.actualListView.getChildAt(i));
		System.out.println(main.chann + " " + main.data);
		assertNotNull(main.findViewById(R.id.slidleft_search));
		assertNotNull(main.findViewById(R.id.menu_frame_right));
	}
}
