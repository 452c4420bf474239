/*
 * Shows search results for the word passed in the intent, with the side menu locked. A term made
 * only of digits is treated as a thread id: the activity finishes and opens the thread screen with
 * that id. Any other term gets a search loader, and the first page loads through the inherited
 * getdata.
 */
package ixrovo.yoooo.org;

import ixrovo.yoooo.loader.DataloaderSearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultActivity extends BaseListActivity implements
		AdapterView.OnItemLongClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		chann = intent.getStringExtra("word");
		// matches() needs the whole term to match, so only a non-empty all-digit term counts as a
		// thread id. CASE_INSENSITIVE changes nothing for digits.
		Pattern pattern = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(chann);
		getSupportActionBar().setTitle(chann);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SlidingMenu sm = getSlidingMenu();
		sm.setSlidingEnabled(false);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// listitemintent points at the thread screen.
		listitemintent = new Intent(this, Post_Detail_Activity.class);
		adaper = new ListViewAdaper(this, data, 0, preferences.getBoolean(
				"noimg", false), false, null);
		if (matcher.matches()) {
			// a numeric search term is a thread id: open the thread directly
			finish();
			// The intent is rebuilt so the thread id goes in as the pid extra the thread screen
			// reads.
			listitemintent = new Intent(this, Post_Detail_Activity.class);
			listitemintent.putExtra("pid", chann);
			startActivity(listitemintent);
		} else {
			loader = new DataloaderSearch();
		}
		actualListView.setDividerHeight(0);
		actualListView.setAdapter(adaper);
		getdata(new ListDataToLoad(1, false, false, false, false, false, false));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returning false leaves long presses unconsumed and does nothing else.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		return false;
	}

}
