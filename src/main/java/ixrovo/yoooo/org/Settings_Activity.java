/*
 * Shows and edits the app's settings, all kept in the "achprefer" preferences. Each checkbox
 * writes its own boolean key as it changes, and the text beside it carries the checkbox as its
 * tag, so a tap on the text toggles the box and takes the same path. The download folder and font
 * size are edited in managed dialogs, built once in onCreateDialog and refreshed in
 * onPrepareDialog each time they open. The font size is saved on every seek bar move. Tapping the
 * version line enough times fetches a fresh cookie on a worker thread and replaces the stored
 * user, with the result shown through the handler.
 */
package ixrovo.yoooo.org;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.net.HttpSend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.util.HashMap;

import tv.avfun.util.lzlist.FileCache;

public class Settings_Activity extends SherlockActivity implements
		View.OnClickListener,CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener {

	private final int EX_SUCCESS = 100;
	private final int EX_ERROR = 101;
	private HashMap<String, Object> map;
	/**
	 * Number of version taps that triggers getCookie, chosen in onCreate between 200 and 399.
	 */
	private int count;
	/**
	 * Version taps so far. It is only compared for equality with count, so the fetch fires at most
	 * once per activity instance.
	 */
	private int initcount = 0;
	private int ccount = 0;
	private TextView pathText;
	private SeekBar fontseek;
	private TextView fontText;
	/**
	 * Size label on the settings page; dialogSizeText is the matching label inside the font
	 * dialog, and onProgressChanged updates both together.
	 */
	private TextView mFontSizeText;
	private TextView dialogSizeText;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences=this.getSharedPreferences("achprefer", MODE_PRIVATE);
		// The theme is chosen before setContentView so the layout inflates with it.
		// onCheckedChanged only saves the choice, which takes effect the next time this runs.
		if (preferences.getBoolean("night_style", false)) {
			setTheme(R.style.Theme_nightstyle);
		}else{
			setTheme(R.style.Theme_hstyle);
		}
		
		this.setContentView(R.layout.setting_layout);
		// Math.random() is in [0,1), so the cast yields 200 to 399; for example 0.5 gives 300.
		count = (int) (200 + 200 * Math.random());
		getSupportActionBar().setTitle("设置");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView version = (TextView) this.findViewById(R.id.set_version);
	
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version.setText("版本：" + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setOnClickListener(this);

		TextView feedback = (TextView) this.findViewById(R.id.set_feedback);
		feedback.setOnClickListener(this);

		CheckBox cb = (CheckBox) this.findViewById(R.id.set_noimg_rb);
		cb.setChecked(preferences.getBoolean("noimg", false));
		cb.setOnCheckedChangeListener(this);
		
		TextView noimgtt=(TextView) this.findViewById(R.id.set_noimg_t);
		// The label holds its checkbox as a tag. onClick flips the box, which runs
		// onCheckedChanged and saves the key, so saving stays in one place.
		noimgtt.setTag(cb);
		noimgtt.setOnClickListener(this);

		CheckBox nightstyle_cb = (CheckBox) this.findViewById(R.id.set_night_style_rb);
		nightstyle_cb.setChecked(preferences.getBoolean("night_style", false));
		nightstyle_cb.setOnCheckedChangeListener(this);
		
		TextView nightstyletv=(TextView) this.findViewById(R.id.set_night_style);
		nightstyletv.setTag(nightstyle_cb);
		nightstyletv.setOnClickListener(this);
		
		
		CheckBox imgflag_cb = (CheckBox) this.findViewById(R.id.set_imgfalg_rb);
		imgflag_cb.setChecked(preferences.getBoolean("imgflag", false));
		imgflag_cb.setOnCheckedChangeListener(this);
		
		TextView imgflagtv=(TextView) this.findViewById(R.id.set_imgflag_t);
		imgflagtv.setTag(imgflag_cb);
		imgflagtv.setOnClickListener(this);
		
		
		CheckBox animfalg_cb = (CheckBox) this.findViewById(R.id.set_animfalg_rb);
		animfalg_cb.setChecked(preferences.getBoolean("animfalg", false));
		animfalg_cb.setOnCheckedChangeListener(this);
		
		TextView animflagtv=(TextView) this.findViewById(R.id.set_animflag_t);
		animflagtv.setTag(animfalg_cb);
		animflagtv.setOnClickListener(this);
		
		
		
		
		TextView clear_btn = (TextView) this.findViewById(R.id.set_clear);
		clear_btn.setOnClickListener(this);
		
		
		pathText = (TextView) this.findViewById(R.id.set_path);
		pathText.setOnClickListener(this);
		// Only the folder name is stored; "ixrovo" is used when nothing has been saved.
		String path = preferences.getString("imgpath", "ixrovo");
		pathText.setText("下载路径：/sdcard/" + path + "/");
		
		
		fontText = (TextView) this.findViewById(R.id.set_font);
		fontText.setOnClickListener(this);
		mFontSizeText=(TextView) this.findViewById(R.id.set_font_size);
		// Font size is stored as seek bar progress with 10 as the default, and getViewSeekText
		// shows it relative to 10.
		int size=preferences.getInt("fontsize", 10);
		String vstr=getViewSeekText(size);
		mFontSizeText.setText(vstr);
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_version:
			initcount++;
			// On the fifth tap the toast names the taps left. With count 250 it says 245, and the
			// 250th tap calls getCookie.
			if (initcount == 5) {
				Toast.makeText(this, "再点" + (count - 5) + "次可以重新做人",
						Toast.LENGTH_LONG).show();
			}
			if (count == initcount) {
				getCookie();
			}
			break;
		case R.id.set_feedback:
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.set_noimg_t:
			CheckBox cb = (CheckBox) v.getTag();
			cb.setChecked(cb.isChecked() ? false : true);
			break;
		case R.id.set_night_style:
			CheckBox nightstyle_cb = (CheckBox) v.getTag();
			nightstyle_cb.setChecked(nightstyle_cb.isChecked() ? false : true);
			Toast.makeText(this, "重启应用后后生效。", Toast.LENGTH_LONG).show();
			break;
		case R.id.set_imgflag_t:
			CheckBox imgck = (CheckBox) v.getTag();
			imgck.setChecked(imgck.isChecked() ? false : true);
			break;
		case R.id.set_animflag_t:
			CheckBox animck = (CheckBox) v.getTag();
			animck.setChecked(animck.isChecked() ? false : true);
			Toast.makeText(this, "重启应用后后生效。", Toast.LENGTH_LONG).show();
			break;
		case R.id.set_clear:
			// The button stays disabled for the rest of this screen, and clear() runs here on the
			// UI thread.
			v.setEnabled(false);
			FileCache fileCache = new FileCache(this);
			fileCache.clear();
			Toast.makeText(this, "清除完成", Toast.LENGTH_LONG).show();
			break;
		case R.id.set_path:
			// Dialog id 1 is the path editor and any other id is the font dialog; onCreateDialog
			// and onPrepareDialog branch the same way.
			showDialog(1);
			break;
		case R.id.set_font:
			showDialog(2);
			break;
			
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow just closes this screen.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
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

	/**
	 * Each case saves the new state under the key onCreate reads for that box. The local
	 * preferences shadows the field but opens the same file.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences preferences;
		switch (buttonView.getId()) {
		case R.id.set_noimg_rb:
			preferences = this.getSharedPreferences("achprefer",
					Context.MODE_PRIVATE);
			if (isChecked) {
				preferences.edit().putBoolean("noimg", true).commit();
			} else {
				preferences.edit().putBoolean("noimg", false).commit();
			}
			break;
		case R.id.set_night_style_rb:
			preferences = this.getSharedPreferences("achprefer",
					Context.MODE_PRIVATE);
			if (isChecked) {
				preferences.edit().putBoolean("night_style", true).commit();
				setTheme(R.style.Theme_Sherlock);
			} else {
				preferences.edit().putBoolean("night_style", false).commit();
				setTheme(R.style.Theme_hstyle);
			}
			break;
		case R.id.set_imgfalg_rb:
			preferences = this.getSharedPreferences("achprefer",
					Context.MODE_PRIVATE);
			if (isChecked) {
				preferences.edit().putBoolean("imgflag", true).commit();
			} else {
				preferences.edit().putBoolean("imgflag", false).commit();
			}
			break;
		case R.id.set_animfalg_rb:
			preferences = this.getSharedPreferences("achprefer",
					Context.MODE_PRIVATE);
			if (isChecked) {
				preferences.edit().putBoolean("animfalg", true).commit();
			} else {
				preferences.edit().putBoolean("animfalg", false).commit();
			}
			break;
		}
	}

	/**
	 * Fetches a new cookie set off the UI thread. On success the stored user is deleted before the
	 * new map is saved, so the new map replaces the old user.
	 */
	public void getCookie() {
		new Thread() {
			@Override
			public void run() {
				try {
					map = HttpSend.getCookie(null);
					// A null map or a missing "success" entry fails the unboxing and lands in the
					// catch, which reports EX_ERROR like a refused request.
					boolean success = (Boolean) map.get("success");
					Message msg = new Message();
					if (success) {
						new DBService(Settings_Activity.this).delUser();
						new DBService(Settings_Activity.this).saveUser(map);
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

	/**
	 * Built during construction on the main thread, so the worker's results are toasted there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case EX_SUCCESS:
				Toast.makeText(Settings_Activity.this, "成功！稍等一会再发言！",
						Toast.LENGTH_SHORT).show();
				break;
			case EX_ERROR:

				Toast.makeText(Settings_Activity.this, "重新做人失败 请重试...",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * Called once per id, after which the dialog is kept and reused, so values that change between
	 * showings are reset in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		if (id == 1){
			View view = inflater.inflate(R.layout.setpath_dialog, null);
			EditText pathedit = (EditText) view
					.findViewById(R.id.set_path_edit);
			SharedPreferences preferences = this.getSharedPreferences(
					"achprefer", Context.MODE_PRIVATE);
			String path = preferences.getString("imgpath", "ixrovo");
			pathedit.setText(path);
			builder.setView(view)
					.setPositiveButton(R.string.signin,
							new DialogButtonClickListener())
					.setNegativeButton(R.string.cancel,
							new DialogButtonClickListener());
		}else{
			View view = inflater.inflate(R.layout.setfont_dialog, null);
			// Uses the preferences field set in onCreate. The seek bar starts at the stored size,
			// and this activity listens to it.
			int size=preferences.getInt("fontsize", 10);
			String vstr=getViewSeekText(size);
			dialogSizeText=(TextView) view.findViewById(R.id.setfont_size);
			dialogSizeText.setText(vstr);
			
			fontseek = (SeekBar) view.findViewById(R.id.setfont_seek);
			fontseek.setProgress(size);
			fontseek.setOnSeekBarChangeListener(this);
			// The font dialog has only a positive button, which just closes it, since each move is
			// already saved.
			builder.setView(view)
					.setPositiveButton(R.string.signin,
							new DialogButtonClickListenerWithFont());
		}
		return builder.create();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// Runs before every showing and reloads the stored path or size into the reused dialog.
		if (id == 1){
			EditText pathedit = (EditText) dialog
					.findViewById(R.id.set_path_edit);
			SharedPreferences preferences = this.getSharedPreferences(
					"achprefer", Context.MODE_PRIVATE);
			String path = preferences.getString("imgpath", "ixrovo");
			pathedit.setText(path);
		}else{
			int size=preferences.getInt("fontsize", 10);
			SeekBar fontseekBar=(SeekBar) dialog.findViewById(R.id.setfont_seek);
			fontseekBar.setProgress(size);
		}
	
	}
	
	private final class DialogButtonClickListener implements
	DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:

				EditText imgpathedit = (EditText) ((Dialog) dialog)
						.findViewById(R.id.set_path_edit);

				String imgpath = imgpathedit.getEditableText().toString();
				// An empty entry closes the dialog and keeps the old path. Anything else is saved,
				// and the label is rebuilt from the stored value.
				if (imgpath == "" || imgpath.equals("")) {
					dialog.cancel();
				} else if (imgpath.length() > 0) {
					SharedPreferences preferences = Settings_Activity.this
							.getSharedPreferences("achprefer",
									Context.MODE_PRIVATE);
					preferences.edit().putString("imgpath", imgpath).commit();
					String path = preferences.getString("imgpath", "ixrovo");
					pathText.setText("下载路径：/sdcard/" + path + "/");
				} else {
					dialog.cancel();
				}
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			default:
				break;
			}
		}
	}
	private final class DialogButtonClickListenerWithFont implements
	DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
	/**
	 * Saves and shows each new position right away and ignores fromUser. dialogSizeText is set
	 * once the font dialog is built, and that dialog is where this seek bar lives.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		SharedPreferences pre=getSharedPreferences("achprefer",Context.MODE_PRIVATE);
		pre.edit().putInt("fontsize", progress).commit();
		String vstr=getViewSeekText(progress);
		mFontSizeText.setText(vstr);
		dialogSizeText.setText(vstr);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}

	/**
	 * Shows progress as an offset from 10: 10 gives "默认", 7 gives "-3" and 14 gives "+4". The
	 * three branches cover every number, so the empty start value is always replaced.
	 */
	public String getViewSeekText(int progress) {
		int vp = progress-10;
		String vstr = "";
		if (vp==0)
			vstr = "默认";
		else if (vp < 0)
			vstr = String.valueOf(vp);
		else if (vp > 0)
			vstr = "+" + vp;
		return vstr;
	}
}
