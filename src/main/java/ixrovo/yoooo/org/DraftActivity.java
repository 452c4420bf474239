/*
 * Shows saved drafts on the base list screen, loading them through DataLoderDraft. A tap records
 * the row's _id and content and opens a dialog offering copy or delete; delete removes the draft
 * through DBService and reloads page 1. The sliding menu is turned off and the home button closes
 * the screen.
 */
package ixrovo.yoooo.org;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.loader.DataLoderDraft;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;

public class DraftActivity extends BaseListActivity {
	private String mContentText = "";
	private int m_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.mydraft));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SlidingMenu sm = getSlidingMenu();
		sm.setSlidingEnabled(false);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Replaces the base listener set in super.onCreate, so rows open the dialog instead of
		// expanding or starting an intent.
		actualListView.setOnItemClickListener(new DraftItemClickListener());
		actualListView.setDivider(getResources().getDrawable(R.drawable.listview_divider));
		actualListView.setDividerHeight(0);
		// Adapter and loader are set before getdata, since the load uses both.
		adaper = new ListViewAdaper(DraftActivity.this, data, 3, true, true, null);
		loader = new DataLoderDraft();
		actualListView.setAdapter(adaper);
		getdata(new ListDataToLoad(1, false, false, false, false, false, false));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}

		// Home is handled here yet still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		// The dialog is created once by showDialog and then reused; its listener reads
		// mContentText and m_id at click time, so it always acts on the last row tapped.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 设置Alert对话框标题
		String[] items = { "复制", "删除" };
		builder.setTitle("选择").setItems(items, new DialogInterface.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:

					// The clipboard class depends on API level: the content one from 11, the text
					// one below; levels up to 7 copy nothing.
					if (Build.VERSION.SDK_INT > 7) {
						if (Build.VERSION.SDK_INT >= 11) {
							ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							cm.setText(mContentText);
						}
						else {
							android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							cm.setText(mContentText);
						}
					}

					break;
				case 1:
					DBService service = new DBService(DraftActivity.this);
					service.delDraft(m_id);
					// Reloads as a full load so the deleted draft drops out of the list.
					getdata(new ListDataToLoad(1, false, false, false, false, false, false));
					break;
				}

			}
		});

		return builder.create();

	}

	private final class DraftItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position - 1 skips the row ahead of the data, as in the base class.
			HashMap<String, Object> map = data.get(position - 1);
			m_id = (Integer) map.get("_id");
			mContentText = (String) map.get("content");
			// Any id gets the same dialog, since onCreateDialog ignores it.
			showDialog(10001);

		}

	}

}
