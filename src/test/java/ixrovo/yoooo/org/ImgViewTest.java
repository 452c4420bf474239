package ixrovo.yoooo.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImgViewTest extends ForumTest {
	static File save(ImgView_Activity viewer) throws Exception {
		ShadowToast.reset();
		tap(viewer, optionsMenu(viewer), 1);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		String folder = viewer.getSharedPreferences("achprefer", 0).getString("imgpath", "ixrovo");
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		assertEquals("已保存到 " + dir.getPath(), ShadowToast.getTextOfLatestToast());
		return dir.listFiles()[0];
	}

	@Test
	public void aThumbnailOpensTheViewerWhichSavesThePicture() throws Exception {
		String picture = picture();
		post("with a picture", null, "综合版1", picture);
		Post_Detail_Activity detail = PostDetailTest.open();
		final ImageView thumb = (ImageView) detail.adaper.getView(0, null, detail.actualListView).findViewById(R.id.home_item_img);
		waitUntil(() -> thumb.getDrawable() != null);
		thumb.performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals("http://staticbbs.acfun.tv/Images/1.jpg", intent.getStringExtra("img"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImgView_Activity viewer = start(ImgView_Activity.class, intent);
		final ImageView full = (ImageView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		waitUntil(() -> full.getDrawable() != null);
		byte[] bytes = Files.readAllBytes(new File(picture).toPath());
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(save(viewer).toPath())));
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		viewer.getSharedPreferences("achprefer", 0).edit().putString("imgpath", "elsewhere").commit();
		File moved = save(viewer);
		assertEquals("elsewhere", moved.getParentFile().getName());
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(moved.toPath())));
	}
}
