/*
 * Shows one thread as a paged list of posts and lets the user reply, jump to a page, favorite and
 * share it. onCreate takes the thread id from a link or from intent extras, works out the page
 * count and starts the first load through the inherited getdata with a detail loader.
 * DataLoadFinsh then rebuilds the share intent from the first loaded post. A reply button in a row
 * opens a preview dialog, which is filled from posts already loaded or else by a background
 * GetRefTheadTask that writes into the dialog held in mtempdialog. Dialog id 1001 is the page-jump
 * dialog, and any other id is the reply preview.
 */
package ixrovo.yoooo.org;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.loader.DataloaderDetailimpl;
import ixrovo.yoooo.net.HtmlParser;
import ixrovo.yoooo.net.HttpSend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.jsoup.HttpStatusException;

import tv.avfun.util.lzlist.ImageLoader;

public class Post_Detail_Activity extends BaseListActivity implements
		AdapterView.OnItemLongClickListener {
	/**
	 * Thread id for this screen. It is also copied into chann and used in share text, favorites
	 * and replies.
	 */
	private String pid;
	/**
	 * Read from the database in onCreate and flipped by the favorites menu item.
	 * onCreateOptionsMenu uses it to pick that item's title.
	 */
	private boolean isfavorite = false;
	private ShareActionProvider actionProvider;
	public ImageLoader imageLoader;
	/**
	 * Preview dialog that the running GetRefTheadTask writes its result into. It is set just
	 * before the task starts.
	 */
	private Dialog mtempdialog;
	/**
	 * Last reference lookup started. It is cancelled before a new preview is prepared, so an old
	 * result cannot land in the new preview.
	 */
	private AsyncTask<String, Object, Void> mRefasyncTask;
	/**
	 * Bar with the multiple-reply and cancel buttons. Menu item 222 shows it and its cancel button
	 * hides it.
	 */
	private LinearLayout  mutilple_reply_line;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setIsDeatail(true);

		imageLoader = new ImageLoader(this);

		SlidingMenu sm = getSlidingMenu();
		// The side menu cannot be swiped open on this screen.
		sm.setSlidingEnabled(false);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		actualListView.setOnItemLongClickListener(this);

		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			// opened from a link: the thread id is the second path segment
			List<String> segments = intent.getData().getPathSegments();
			// A path like /t/12345 splits into the segments t and 12345, so index 1 is the id. On
			// this path postuid and totalpage are not set here.
			pid = segments.get(1);
			chann = pid;
			getSupportActionBar().setTitle("NO." + pid);
		} else {
			postuid = intent.getStringExtra("uid");
			pid = intent.getStringExtra("pid");
			chann = pid;
			getSupportActionBar().setTitle("NO." + pid);
			String comment = intent.getStringExtra("comments");

			if (comment != null && comment != "" && !comment.equals("")) {
				int totalcount = Integer.parseInt(comment);

				// Pages hold 20 posts, so this rounds up: 45 comments give 45/20 = 2 plus 1 for
				// the remainder, so 3 pages. 40 comments give exactly 2.
				if (totalcount % 20 == 0) {
					totalpage = totalcount / 20;
				} else {
					totalpage = totalcount / 20 + 1;
				}
			} else {
				totalpage = 1;
			}
		}
		adaper = new ListViewAdaper(this, data, 1, preferences.getBoolean(
				"noimg", false), false, pid);
		adaper.setReplyButtonListener(new ReplyButtonCkListener());
		adaper.setPostUid(postuid);
		// Whether this thread is already saved decides the favorites item's title and what a tap
		// on it does.
		isfavorite = new DBService(this).isFoved(pid);

		loader = new DataloaderDetailimpl();
		actualListView.setDividerHeight(2);
		actualListView.setAdapter(adaper);
		// The first load always starts at page 1, whatever totalpage is.
		getdata(new ListDataToLoad(1, false, false, false, false, false, false));
		
		mutilple_reply_line = (LinearLayout) findViewById(R.id.home_multiple_reply_line);
		
		TextView reply_btn = (TextView) mutilple_reply_line.findViewById(R.id.multiple_reply_btn);
		reply_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		TextView cancel_btn = (TextView) mutilple_reply_line.findViewById(R.id.multiple_cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Hides the bar with an 800 ms fade-out and takes the adapter out of multiple
				// mode. The redraw shows rows in single mode again.
				mutilple_reply_line.setVisibility(View.GONE);
				AlphaAnimation  animation = new AlphaAnimation(1.0f,0);
				animation.setDuration(800);
				mutilple_reply_line.startAnimation(animation);
				adaper.setMultiple(false);
				adaper.notifyDataSetChanged();
								
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Id 111 is the one onOptionsItemSelected maps to the page-jump dialog.
		menu.add(1, 111, 1, "跳页").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);

		// 分享
		MenuItem actionItem = menu
				.findItem(R.id.menu_item_share_action_provider_action_bar);

		// The provider handles taps on its own view, so it is given the intent now and after each
		// load.
		actionProvider = (ShareActionProvider) actionItem.getActionProvider();
		actionProvider.setShareIntent(createShareIntent());

		if (isfavorite) {
			menu.findItem(R.id.menu_item_favorites).setTitle("已收藏");
		}

		return true;
	}

	@Override
	public void DataLoadFinsh() {
		// actionProvider is null until the menu is created, so a load that finishes first is
		// skipped. onCreateOptionsMenu then builds the intent from whatever data exists.
		if (actionProvider != null) {
			actionProvider.setShareIntent(createShareIntent());
		}
	}

	/**
	 * The text is the first post's content followed by the thread address. Before any post is
	 * loaded it is the address alone.
	 */
	private Intent createShareIntent() {
		String shareurl;
		if (data.size() > 0) {
			HashMap<String, Object> map = data.get(0);
			shareurl = map.get("content") + "http://h.acfun.tv/t/" + pid;
		} else {
			shareurl = "http://h.acfun.tv/t/" + pid;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareurl);
		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 111:
			// The jump dialog is not offered while a load is running (isload).
			if (!isload) {
				showDialog(1001);
			}
			break;
		case 222:
			// Fades the multiple-reply bar in over 800 ms and switches the adapter into multiple
			// mode.
			mutilple_reply_line.setVisibility(View.VISIBLE);
			AlphaAnimation  animation = new AlphaAnimation(0.0f,1);
			animation.setDuration(800);
			mutilple_reply_line.startAnimation(animation);
			mutilple_reply_line.setVisibility(View.VISIBLE);
			adaper.setMultiple(true);
			adaper.notifyDataSetChanged();
			break;
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_item_reply:
			intent = new Intent(Post_Detail_Activity.this, Edit_Activity.class);
			intent.putExtra("from", false);
			intent.putExtra("pid", pid);
			startActivity(intent);
			break;
		case R.id.menu_item_favorites:
			// Tapping the item toggles the stored favorite and updates the title and a toast to
			// match.
			if (isfavorite) {
				new DBService(Post_Detail_Activity.this).delFov(pid);
				isfavorite = false;
				item.setTitle("收藏");
				Toast.makeText(Post_Detail_Activity.this, "取消成功",
						Toast.LENGTH_SHORT).show();
			} else {
				// Adding needs the first post, for its time-and-id and content. With no data
				// loaded the tap does nothing.
				if (data.size() > 0) {
					final HashMap<String, Object> map = data.get(0);

					new DBService(Post_Detail_Activity.this).addFavorites(map
							.get("timeandid").toString(), pid, map.get(
							"content").toString());
					isfavorite = true;
					item.setTitle("已收藏");
					MobclickAgent.onEvent(Post_Detail_Activity.this, "favo");
					Toast.makeText(Post_Detail_Activity.this, "收藏成功",
							Toast.LENGTH_SHORT).show();
					// Also sends the favorite to the server with the device id and Wi-Fi MAC
					// address. This runs off the UI thread; failures are only printed and the
					// local favorite stays.
					new Thread() {
						public void run() {
							TelephonyManager telephonyManager = (TelephonyManager) Post_Detail_Activity.this
									.getSystemService(Context.TELEPHONY_SERVICE);
							String imei = telephonyManager.getDeviceId();
							WifiManager wifi = (WifiManager) Post_Detail_Activity.this
									.getSystemService(Context.WIFI_SERVICE);
							WifiInfo info = wifi.getConnectionInfo();
							String macaddress = "";
							if (info != null) {
								macaddress = info.getMacAddress();
							}

							try {
								HttpSend.FovPost(imei, macaddress, pid, map.get(
										"content").toString(), map
										.get("timeandid").toString());
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
			break;
		case R.id.menu_item_share_action_provider_action_bar:
			actionProvider.setShareIntent(createShareIntent());
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rows are offset by one from data, so position 1 is data.get(0). A long press on position
	 * count-2 is ignored. Any other row opens the reply editor with that post's id as rpid.
	 * Returning false leaves the long press unconsumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		if (position != parent.getCount() - 2) {
			Intent intent = new Intent(this, Edit_Activity.class);
			intent.putExtra("from", false);
			intent.putExtra("rpid", data.get(position - 1).get("pid")
					.toString());
			intent.putExtra("pid", pid);
			startActivity(intent);
		}

		return false;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(Post_Detail_Activity.this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(Post_Detail_Activity.this);
	}

	/**
	 * Dialogs created through showDialog are reused, so each preview resets every field here
	 * rather than in onCreateDialog. The local pid shadows the field and is the referenced post's
	 * id from the bundle.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id != 1001) {
			String pid = args.getString("pid");
			boolean isinTheThead = false;
			dialog.setCanceledOnTouchOutside(true);
			TextView titleview = (TextView) dialog
					.findViewById(R.id.reply_dialog_title);
			TextView timeidview = (TextView) dialog
					.findViewById(R.id.reply_dialog_time_id);
			final TextView commentview = (TextView) dialog
					.findViewById(R.id.reply_dialog_comment);
			ImageView imgview = (ImageView) dialog
					.findViewById(R.id.reply_dialog_img);
			// The referenced post is looked for among the posts already loaded; the first match
			// fills the dialog and ends the loop.
			for (int i = 0; i < data.size(); i++) {
				HashMap<String, Object> map = data.get(i);
				if (((String) map.get("pid")).equals(pid)) {
					isinTheThead = true;
					// A lookup still running for an earlier preview would fill this one.
					if (mRefasyncTask != null) {
						mRefasyncTask.cancel(true);
					}
					commentview.setText("No." + map.get("pid"));
					String timeandid = (String) map.get("timeandid");
					// The time-and-id line is bold when it contains the thread poster's uid. With
					// an empty time-and-id the typeface stays as the previous preview left it.
					if (timeandid != "" && !timeandid.equals("")) {
						if (postuid != "" && !postuid.equals("")) {
							if (timeandid.contains(postuid)) {
								timeidview.setTypeface(Typeface
										.defaultFromStyle(Typeface.BOLD));
							} else {
								timeidview.setTypeface(Typeface
										.defaultFromStyle(Typeface.NORMAL));
							}
						} else {
							timeidview.setTypeface(Typeface
									.defaultFromStyle(Typeface.NORMAL));
						}
					}
					timeidview.setText(Html.fromHtml(timeandid));
					titleview.setText(Html.fromHtml(map.get("content")
							.toString()));
					// The thumbnail URL is displayed while the tag keeps the img entry, which
					// ImgviewCkListener opens full size. With the noimg preference on, or with no
					// thumbnail, the image is hidden.
					String imageUrl = map.get("thimg").toString();

					SharedPreferences preferences = getSharedPreferences(
							"achprefer", Context.MODE_PRIVATE);
					boolean isnoimg = preferences.getBoolean("noimg", false);

					if (!isnoimg) {
						if (imageUrl != "" && !imageUrl.equals("")) {
							imgview.setVisibility(View.VISIBLE);
							imgview.setOnClickListener(new ImgviewCkListener());
							imgview.setTag(map.get("img"));
							imageLoader.DisplayImage(imageUrl, imgview);
						} else {
							imgview.setVisibility(View.GONE);
						}
					} else {
						imgview.setVisibility(View.GONE);
					}
					break;
				}
			}
			if (!isinTheThead) {
				// the referenced post is not on this page: load it from the server
				if (mRefasyncTask != null
						&& mRefasyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mRefasyncTask.cancel(true);
				}
				// The lookup task writes into whichever dialog is stored here, so it must be set
				// before execute.
				mtempdialog = dialog;

				// Placeholder text until the lookup reports back.
				titleview.setText("加载中....");
				timeidview.setText("");
				commentview.setText("");
				imgview.setVisibility(View.GONE);

				mRefasyncTask = new GetRefTheadTask().execute(pid);
			}
		} else {
			final Dialog dialogM = dialog;
			TextView pagesize = (TextView) dialog
					.findViewById(R.id.jumpage_pagesize);
			// Shows the current page over the page count, taken from indexpage and totalpage.
			pagesize.setText("当前" + String.valueOf(indexpage) + "/"
					+ String.valueOf(totalpage) + "页");

			EditText pageedit = (EditText) dialog.findViewById(R.id.jump_edit);
			// The input is cleared on every showing because the dialog is reused.
			pageedit.setText("");

			pageedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// The soft keyboard is forced visible once the page field gains focus.
						dialogM.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

		}

		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Pull to refresh steps back one page before the earliest page loaded (proviouspage): from 3
	 * it loads page 2, and from 2 it loads page 1 with the third flag off. At page 1 it reloads
	 * page 1.
	 */
	public void onRefresh(PullToRefreshBase refreshView) {
		if (proviouspage > 1) {
			proviouspage--;
			if (proviouspage > 1) {
				getdata(new ListDataToLoad(proviouspage, true, true, true,
						true, false, false));
			} else if (proviouspage == 1) {
				getdata(new ListDataToLoad(proviouspage, true, true, false,
						true, false, false));
			} else {
				getdata(new ListDataToLoad(1, false, true, false, false, false,
						false));
			}

		} else {
			getdata(new ListDataToLoad(1, false, true, false, false, false,
					false));
		}
	}

	/**
	 * Only layouts and buttons are set up here. All content comes from onPrepareDialog each time
	 * the dialog is shown.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		if (id == 1001) {
			View view = inflater.inflate(R.layout.jumpage_dialog, null);
			builder.setView(view)
					.setPositiveButton(R.string.signin,
							new DialogButtonClickListener())
					.setNegativeButton(R.string.cancel,
							new DialogButtonClickListener());
			dialog = builder.create();
		} else {
			View view = inflater.inflate(R.layout.reply_view_dialog, null);
			builder.setView(view);
			dialog = builder.create();
		}
		return dialog;
	}

	private final class DialogButtonClickListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE: {
				Dialog dialogM = (Dialog) dialog;

				EditText pageedit = (EditText) dialogM
						.findViewById(R.id.jump_edit);

				String pageed = pageedit.getEditableText().toString();
				// Input is clamped to 1..totalpage: with 5 pages, 9 becomes 5 and 0 becomes 1, and
				// digits beyond int range count as past the last page. Empty input just closes the
				// dialog.
				if (pageed != "" && !pageed.equals("")) {
					int inputpage;
					try {
						inputpage = Integer.parseInt(pageed);
					} catch (NumberFormatException e) {
						inputpage = totalpage;
					}

					if (inputpage > totalpage) {
						inputpage = totalpage;
					}
					if (inputpage < 1) {
						inputpage = 1;
					}
					if (inputpage == 1) {
						getdata(new ListDataToLoad(inputpage, false, false,
								false, false, false, false));
					} else {
						getdata(new ListDataToLoad(inputpage, false, false,
								true, false, false, false));
					}

				} else {
					dialog.cancel();
				}

				break;
			}
			case Dialog.BUTTON_NEGATIVE: {
				dialog.cancel();
				break;
			}
			}
		}
	}

	/**
	 * The view's tag holds the full image value set in onPrepareDialog or onProgressUpdate. It is
	 * passed on to the image viewer.
	 */
	private final class ImgviewCkListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(Post_Detail_Activity.this,
					ImgView_Activity.class);
			intent.putExtra("img", v.getTag().toString());
			startActivity(intent);
		}
	}

	/**
	 * Looks up a referenced post not on the loaded page. The result map goes out through
	 * publishProgress with ret set to 200 on success, the HTTP status code on an HTTP error, or 1
	 * on any other failure.
	 */
	public class GetRefTheadTask extends AsyncTask<String, Object, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String mpid = params[0];
			try {
				HashMap<String, Object> map = HtmlParser.getRefData(mpid);
				map.put("ret", 200);
				publishProgress(map);
			} catch (HttpStatusException e) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ret", e.getStatusCode());
				publishProgress(map);
			} catch (Exception e1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ret", 1);
				publishProgress(map);
				e1.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... progress) {

			// Runs on the UI thread and fills mtempdialog the same way the loaded-post path in
			// onPrepareDialog does. Unlike that path, it does not set the bold typeface.
			HashMap<String, Object> map = (HashMap<String, Object>) progress[0];
			int ret = (Integer) map.get("ret");
			TextView titleview = (TextView) mtempdialog
					.findViewById(R.id.reply_dialog_title);
			TextView timeidview = (TextView) mtempdialog
					.findViewById(R.id.reply_dialog_time_id);
			final TextView commentview = (TextView) mtempdialog
					.findViewById(R.id.reply_dialog_comment);
			ImageView imgview = (ImageView) mtempdialog
					.findViewById(R.id.reply_dialog_img);

			if (ret == 200) {

				commentview.setText("No." + map.get("pid"));
				String timeandid = (String) map.get("timeandid");

				if (timeandid != "" && !timeandid.equals("")) {
					timeidview.setText(Html.fromHtml(timeandid));
				}
				titleview.setText(Html.fromHtml(map.get("content").toString()));
				String imageUrl = map.get("thimg").toString();

				SharedPreferences preferences = getSharedPreferences(
						"achprefer", Context.MODE_PRIVATE);
				boolean isnoimg = preferences.getBoolean("noimg", false);

				if (!isnoimg) {
					if (imageUrl != "" && !imageUrl.equals("")) {
						imgview.setVisibility(View.VISIBLE);
						imgview.setOnClickListener(new ImgviewCkListener());
						imgview.setTag(map.get("img"));
						imageLoader.DisplayImage(imageUrl, imgview);
					} else {
						imgview.setVisibility(View.GONE);
					}
				} else {
					imgview.setVisibility(View.GONE);
				}
			} else {
				// Besides 1 and 404, any other code is shown as a number.
				if (ret == 1) {
					titleview.setText("获取失败...|д` )");
				} else if (ret == 404) {
					titleview.setText("什么也找不到.可能被删除..404 |д` )");
				} else {
					titleview.setText("错误码：" + ret);
				}
			}

		}

	}

	/**
	 * Each reply button's tag carries the referenced post id. showDialog(1002) goes through
	 * onCreateDialog once and onPrepareDialog every time.
	 */
	public class ReplyButtonCkListener implements View.OnClickListener {
		@SuppressLint("NewApi")
		public void onClick(View v) {
			final Bundle args = new Bundle();
			args.putString("pid", v.getTag().toString());

			showDialog(1002, args);
		}
	}
}
