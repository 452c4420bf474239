package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ixrovo.yoooo.db.DBService;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends ForumTest {
	@Test
	public void favouritedThreadIsListedOpensAndIsRemoved() throws Exception {
		post("keep this", null, "综合版1", null);
		MainActivity main = MainActivityTest.launch();
		main.actualListView.performItemClick(null, 1, 1);
		Post_Detail_Activity detail = start(Post_Detail_Activity.class, shadowOf(main).getNextStartedActivity());
		settle(detail);
		Menu menu = optionsMenu(detail);
		tap(detail, menu, R.id.menu_item_favorites);
		assertEquals("已收藏", menu.findItem(R.id.menu_item_favorites).getTitle());
		waitUntil(() -> server.favorites.size() == 1 && server.favorites.iterator().next().endsWith(" 1"));

		main.findViewById(R.id.slidleft_favorite).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		Favorites_Activity favorites = start(Favorites_Activity.class, intent);
		settle(favorites);
		assertEquals(1, favorites.data.size());
		assertEquals("keep this", favorites.data.get(0).get("content"));
		favorites.actualListView.performItemClick(null, 1, 1);
		Intent open = shadowOf(favorites).getNextStartedActivity();
		assertEquals(Post_Detail_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("pid"));

		favorites.actualListView.getOnItemLongClickListener().onItemLongClick(favorites.actualListView, null, 1, 1);
		settle(favorites);
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.time_out_text).getVisibility());
		assertEquals(favorites.getString(R.string.nocomments), ((TextView) favorites.findViewById(R.id.time_out_text)).getText());
		waitUntil(() -> server.favorites.isEmpty());

		tap(detail, menu, R.id.menu_item_favorites);
		assertEquals("收藏", menu.findItem(R.id.menu_item_favorites).getTitle());
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertFalse(new DBService(detail).isFoved("1"));
	}
}
