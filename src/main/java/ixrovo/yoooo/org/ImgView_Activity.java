package ixrovo.yoooo.org;

import ixrovo.yoooo.net.ImageDownload;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import tv.avfun.util.lzlist.ImageLoader;

/**
 * Shows the image at the "img" extra; the save item downloads it into the folder named by the
 * "imgpath" setting.
 */
public class ImgView_Activity extends SherlockActivity {
	private static final int MENU_SAVE = 1;
	private String img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("achprefer", MODE_PRIVATE);
		setTheme(preferences.getBoolean("night_style", false) ? R.style.Theme_nightstyle : R.style.Theme_hstyle);
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		img = getIntent().getStringExtra("img");
		new ImageLoader(this).DisplayImage(img, imageView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 1, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case MENU_SAVE:
			save();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.show();
		final ImageDownload download = new ImageDownload();
		download.setImgLoadListener(new ImageDownload.ImgLoadListener() {
			public void onProgressChanged(final int progress) {
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.setProgress(progress);
					}
				});
			}
		});
		new Thread() {
			public void run() {
				String message;
				try {
					download.DownloadImg(img, ImgView_Activity.this);
					String folder = getSharedPreferences("achprefer", MODE_PRIVATE).getString("imgpath", "ixrovo");
					message = "已保存到 " + new File(Environment.getExternalStorageDirectory(), folder).getPath();
				} catch (Exception e) {
					e.printStackTrace();
					message = "保存失败";
				}
				final String text = message;
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(ImgView_Activity.this, text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
