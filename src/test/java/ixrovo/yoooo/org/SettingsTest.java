/*
 * Checks Settings_Activity. Each control writes the achprefer preferences, and a MainActivity
 * started afterwards follows them. The path and font dialogs, the cache clear and repeated version
 * taps are checked against MainActivity, FileCache and the stored user cookie.
 */
package ixrovo.yoooo.org;

import static org.junit.Assert.*;

import ixrovo.yoooo.db.DBService;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.io.File;

import org.apache.commons.httpclient.Cookie;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.avfun.util.lzlist.FileCache;

public class SettingsTest extends ForumTest {
	@Test
	public void togglesAreSavedAndFollowed() throws Exception {
		post("a picture", null, "综合版1", picture());
		Settings_Activity settings = start(Settings_Activity.class, null);
		SharedPreferences preferences = settings.getSharedPreferences("achprefer", 0);
		// Each toggle is one click. set_imgflag_t is clicked twice and must end with imgflag false
		// and the set_imgfalg_rb box unchecked.
		settings.findViewById(R.id.set_noimg_rb).performClick();
		settings.findViewById(R.id.set_night_style).performClick();
		settings.findViewById(R.id.set_animfalg_rb).performClick();
		settings.findViewById(R.id.set_imgflag_t).performClick();
		settings.findViewById(R.id.set_imgflag_t).performClick();
		assertTrue(preferences.getBoolean("noimg", false) && preferences.getBoolean("night_style", false)
				&& preferences.getBoolean("animfalg", false) && !preferences.getBoolean("imgflag", true));
		assertFalse(((CheckBox) settings.findViewById(R.id.set_imgfalg_rb)).isChecked());

		// A MainActivity launched now uses the night theme, wraps its list adapter in the
		// bottom-in animation and hides row images.
		MainActivity main = MainActivityTest.launch();
		assertEquals(R.style.Theme_nightstyle, main.getThemeResId());
		assertTrue(((HeaderViewListAdapter) main.actualListView.getAdapter()).getWrappedAdapter() instanceof SwingBottomInAnimationAdapter);
		View row = main.adaper.getView(0, null, main.actualListView);
		assertEquals(View.GONE, row.findViewById(R.id.home_item_img).getVisibility());
	}

	@Test
	public void pathFontCacheAndNewCookie() throws Exception {
		Settings_Activity settings = start(Settings_Activity.class, null);
		SharedPreferences preferences = settings.getSharedPreferences("achprefer", 0);
		settings.findViewById(R.id.set_path).performClick();
		AlertDialog path = ShadowAlertDialog.getLatestAlertDialog();
		EditText pathEdit = (EditText) path.findViewById(R.id.set_path_edit);
		// The path dialog starts at ixrovo, and pictures is then shown under /sdcard/.
		assertEquals("ixrovo", pathEdit.getText().toString());
		pathEdit.setText("pictures");
		press(path, AlertDialog.BUTTON_POSITIVE);
		assertEquals("下载路径：/sdcard/pictures/", ((TextView) settings.findViewById(R.id.set_path)).getText());
		settings.findViewById(R.id.set_path).performClick();
		// The same dialog comes back, and an empty path keeps pictures.
		pathEdit.setText("");
		press(path, AlertDialog.BUTTON_POSITIVE);
		assertEquals("pictures", preferences.getString("imgpath", null));

		settings.findViewById(R.id.set_font).performClick();
		AlertDialog font = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) font.findViewById(R.id.setfont_seek)).setProgress(12);
		// Seek progress 12 reads +2 in the dialog and on the screen. A main-list title then
		// measures 18 once divided by scaledDensity.
		assertEquals("+2", ((TextView) font.findViewById(R.id.setfont_size)).getText());
		assertEquals("+2", ((TextView) settings.findViewById(R.id.set_font_size)).getText());
		post("sized", null, "综合版1", null);
		MainActivity main = MainActivityTest.launch();
		TextView title = (TextView) main.adaper.getView(0, null, main.actualListView).findViewById(R.id.home_item_title);
		assertEquals(18f, title.getTextSize() / main.getResources().getDisplayMetrics().scaledDensity, 0.01);

		File cached = new FileCache(settings).getFile("http://staticbbs.acfun.tv/Images/1.jpg");
		// A file placed where FileCache keeps that image's address must be gone after the clear.
		assertTrue(cached.createNewFile());
		settings.findViewById(R.id.set_clear).performClick();
		assertFalse(cached.exists());
		assertEquals("清除完成", ShadowToast.getTextOfLatestToast());

		Cookie before = ((Cookie[]) new DBService(main).getUser().get("Cookies"))[0];
		for (int i = 0; i < 5; i++) {
			// Five taps bring a toast whose digits give the taps still needed. After that many
			// more taps, a new cookie is stored, and its value differs from the one before.
			settings.findViewById(R.id.set_version).performClick();
		}
		String hint = ShadowToast.getTextOfLatestToast();
		int left = Integer.parseInt(hint.replaceAll("\\D", ""));
		for (int i = 0; i < left; i++) {
			settings.findViewById(R.id.set_version).performClick();
		}
		waitUntil(() -> "成功！稍等一会再发言！".equals(ShadowToast.getTextOfLatestToast()));
		Cookie after = ((Cookie[]) new DBService(main).getUser().get("Cookies"))[0];
		assertNotEquals(before.getValue(), after.getValue());
	}
}
