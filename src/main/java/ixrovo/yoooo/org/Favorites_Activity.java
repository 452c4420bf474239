package ixrovo.yoooo.org;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.loader.DataloaderimplFavo;
import ixrovo.yoooo.net.HttpSend;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Lists the saved favourites. Tapping one opens its thread; a long press removes it here and on
 * the favourites server.
 */
public class Favorites_Activity extends BaseListActivity implements AdapterView.OnItemLongClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("收藏夹");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SlidingMenu sm = getSlidingMenu();
		sm.setSlidingEnabled(false);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		listitemintent = new Intent(this, Post_Detail_Activity.class);
		actualListView.setOnItemLongClickListener(this);
		actualListView.setDividerHeight(0);
		adaper = new ListViewAdaper(this, data, 2, true, true, null);
		loader = new DataloaderimplFavo();
		actualListView.setAdapter(adaper);
		getdata(new ListDataToLoad(1, false, false, false, false, false, false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of data indexes, and the footer row is skipped.
		if (position != parent.getCount() - 2) {
			final String pid = data.get(position - 1).get("pid").toString();
			new DBService(this).delFov(pid);
			new Thread() {
				public void run() {
					String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
					WifiInfo info = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo();
					HttpSend.DelPost(imei, info != null ? info.getMacAddress() : "", pid);
				}
			}.start();
			getdata(new ListDataToLoad(1, false, false, false, false, false, false));
		}
		return true;
	}
}
