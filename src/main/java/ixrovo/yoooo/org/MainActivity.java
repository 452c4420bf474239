/*
 * Main screen that shows the home post list with a sliding menu on each side, loads channel and
 * user data on background threads and routes menu, dialog and fragment callbacks. onCreate either
 * makes both side fragments or looks them up after a restore, registers this activity as their
 * listener, and wraps the home adapter in a slide-in animation when the saved preference asks for
 * it. Channel picks reload page 1 of the chosen channel, and the left menu opens favorites or the
 * search dialog. After a data load, the two guide dialogs are shown in turn until each one's
 * preference flag has been saved.
 */
package ixrovo.yoooo.org;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.loader.Dataloaderimpl;
import ixrovo.yoooo.net.HtmlParser;
import ixrovo.yoooo.net.HttpSend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseListActivity implements AdapterView.OnItemLongClickListener,
		SlidRightFragment.FragmentItemClickListener, SlidLeftFragment.SlidLeftFragmentClickListener {
	public static final int REFRESHID = 110;
	public static final int CONTENT_NEW = 111;
	SlidingMenu sm;

	protected SlidLeftFragment mLeftFrag;
	protected SlidRightFragment mRightFrag;
	/**
	 * Holds the time of the last back press, so a second press within 2000 ms closes the screen.
	 */
	private int navpos = -1;
	private long firstTime = 0;
	private HashMap<String, Object> map;
	ArrayList<String> channs = new ArrayList<String>();
	private final int EX_SUCCESS = 100;
	private final int EX_ERROR = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forceShowActionBarOverflowMenu();
		// On a restore the fragment manager has already recreated the fragments, so they are found
		// by container id instead of being added twice.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mLeftFrag = new SlidLeftFragment();
			t.replace(R.id.menu_frame, mLeftFrag);
			t.commit();

			FragmentTransaction rt = this.getSupportFragmentManager().beginTransaction();
			mRightFrag = new SlidRightFragment();
			rt.replace(R.id.menu_frame_right, mRightFrag);
			rt.commit();
		} else {
			mLeftFrag = (SlidLeftFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			mRightFrag = (SlidRightFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame_right);
		}
		// Both paths must set the listeners, since a restored fragment has no reference to this
		// new activity.
		mRightFrag.setFragmentItemClickListener(this);
		mLeftFrag.setFragmentItemClickListener(this);
		sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow_right);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		setSlidingActionBarEnabled(false);
		sm.setSecondaryShadowDrawable(R.drawable.shadow);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		MobclickAgent.onError(this);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();

		listitemintent = new Intent(this, Post_Detail_Activity.class);
		actualListView.setOnItemLongClickListener(this);
		SharedPreferences preferences = getSharedPreferences("achprefer", Context.MODE_PRIVATE);
		// Type 0 selects the home row layout; favorites mode is off and no post id is given, and
		// the noimg flag comes from preferences.
		adaper = new ListViewAdaper(this, data, 0, preferences.getBoolean("noimg", false), false, null);
		totalpage = -1;
		loader = new Dataloaderimpl();
		boolean isanim = preferences.getBoolean("animfalg", false);
		// The animation wrapper takes the adapter, so the plain adapter stays available for data
		// changes either way.
		if (isanim) {
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adaper);
			swingBottomInAnimationAdapter.setAbsListView(actualListView);
			actualListView.setDividerHeight(0);
			actualListView.setAdapter(swingBottomInAnimationAdapter);
		} else {
			actualListView.setDividerHeight(0);
			actualListView.setAdapter(adaper);
		}
		getCookie();
		getChannel();
	}

	/**
	 * Sets the framework's hidden permanent-menu-key flag to false through reflection, so the
	 * action bar shows its overflow button; any failure is ignored and leaves the default
	 * behaviour.
	 */
	private void forceShowActionBarOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The first back press shows a toast and is consumed; a second press within 2000 ms
		// finishes the activity. For example, presses 1500 ms apart exit, while presses 2500 ms
		// apart only show the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK && !sm.isMenuShowing()) {
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出.", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			break;
		// Opens the editor for a new post in the current channel, with "from" set to true to mark
		// a new thread rather than a reply.
		case R.id.menu_item_content_new:
			Intent intent1 = new Intent(this, Edit_Activity.class);
			intent1.putExtra("from", true);
			intent1.putExtra("chann", chann);
			startActivity(intent1);
			break;
		case R.id.menu_settings:
			Intent intent = new Intent(this, Settings_Activity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are one ahead of data indexes, so position 1 reads data item 0; the row
		// at count minus 2 is skipped. Returning false leaves the event unconsumed.
		if (position != parent.getCount() - 2) {
			Intent intent = new Intent(this, Edit_Activity.class);
			intent.putExtra("from", false);
			intent.putExtra("pid", data.get(position - 1).get("pid").toString());
			startActivity(intent);
		}
		return false;
	}

	/**
	 * Fetches channel names on a worker thread and stores them in the database; failures are only
	 * printed.
	 */
	public void getChannel() {
		new Thread() {
			@Override
			public void run() {
				try {
					String[] chans = HtmlParser.getChannel();
					new DBService(MainActivity.this).addtoChann(chans);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created with the activity on the UI thread, so its toasts run there; only the error code
	 * shows anything, and success is ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case EX_ERROR:
				Toast.makeText(MainActivity.this, "Cookie获取失败 请重试...", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * On a worker thread, sends the stored user to get a fresh cookie and replaces the saved user
	 * when the reply reports success. A missing map or "success" value throws while unboxing, and
	 * the catch reports it as an error.
	 */
	public void getCookie() {
		new Thread() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> umap = new DBService(MainActivity.this).getUser();
					map = HttpSend.getCookie(umap);
					Boolean success = (Boolean) map.get("success");
					Message msg = new Message();
					if (success) {
						new DBService(MainActivity.this).delUser();
						new DBService(MainActivity.this).saveUser(map);
						msg.what = EX_SUCCESS;
						handler.sendMessage(msg);
					} else {
						msg.what = EX_ERROR;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = EX_ERROR;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void ItemClick(String chann) {
		toggle();
		this.chann = chann;
		getSupportActionBar().setTitle(chann);
		// Loads page 1 of the chosen channel and scrolls back to the top, then bumps the channel's
		// use count in the database.
		getdata(new ListDataToLoad(1, false, false, false, false, false, false));
		actualListView.setSelection(0);
		new DBService(this).ChannaddNum(chann);
	}

	@Override
	public void onBackPressed() {
		if (sm.isMenuShowing()) {
			sm.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		final int showid = id;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Id 3 builds the search dialog; every other id shows the slide guide image, and
		// confirming it saves "isknowleft" for id 2 or "isknowslide" for any other id.
		if (id != 3) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.slide);
			builder.setView(imageView).setPositiveButton("知道了！", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final SharedPreferences preferences = getSharedPreferences("achprefer", Context.MODE_PRIVATE);
					if (showid == 2) {
						preferences.edit().putBoolean("isknowleft", true).commit();
					} else {
						preferences.edit().putBoolean("isknowslide", true).commit();
					}
				}
			});
		} else {
			View view = getLayoutInflater().inflate(R.layout.search_dialog, null);
			builder.setView(view).setPositiveButton(R.string.signin, new DialogButtonClickListener())
					.setNegativeButton(R.string.cancel, new DialogButtonClickListener());
		}
		return builder.create();
	}

	private final class DialogButtonClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				EditText wordedit = (EditText) ((Dialog) dialog).findViewById(R.id.search_edit);
				String word = wordedit.getEditableText().toString();
				// An empty word just closes the dialog, a single character shows a toast, and two
				// or more characters, such as "ab", open the search results.
				if (word == "" || word.equals("")) {
					dialog.cancel();
				} else {
					if (word.length() > 1) {
						MobclickAgent.onEvent(MainActivity.this, "search");
						Intent intent = new Intent(MainActivity.this, SearchResultActivity.class);
						intent.putExtra("word", word);
						startActivity(intent);
					} else {
						Toast.makeText(MainActivity.this, "关键字长度必须大于1", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			}
		}
	}

	@Override
	public void ItemClick(int id) {
		switch (id) {
		case R.id.slidleft_favorite:
			Intent intent = new Intent(this, Favorites_Activity.class);
			startActivity(intent);
			break;
		case R.id.slidleft_search:
			showDialog(3);
			break;
		}
	}

	@Override
	public void DataLoadFinsh() {
		// Shows the right-menu guide with the secondary menu open until it is confirmed, and only
		// then the left-menu guide with the left menu open, so at most one guide appears per load.
		boolean isknowslide = preferences.getBoolean("isknowslide", false);
		if (!isknowslide) {
			showDialog(1);
			sm.showSecondaryMenu(true);
		} else {
			boolean isknowleft = preferences.getBoolean("isknowleft", false);
			if (!isknowleft) {
				showDialog(2);
				sm.showMenu(true);
			}
		}
	}
}
