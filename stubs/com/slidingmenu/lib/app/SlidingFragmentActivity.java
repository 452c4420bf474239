// Replacement for the SlidingMenu library's activity (not served by any registry): the content
// view and both menus live in one SlidingMenu. Only the members the app calls.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		View.inflate(this, layoutResID, slidingMenu.content);
		super.setContentView(slidingMenu);
	}

	public void setBehindContentView(int layoutResID) {
		View.inflate(this, layoutResID, slidingMenu.menu);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** The action bar stays in place above the menus either way. */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	public void toggle() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			slidingMenu.showMenu(true);
		}
	}
}
