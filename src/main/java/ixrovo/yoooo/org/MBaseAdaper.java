/*
 * Holds the list data and the display flags that a concrete adapter reads while binding rows, and
 * loads the font-size offset from the "achprefer" preferences. Its own count, item, id and view
 * methods return 0 or null, so a subclass must override them to show rows. The setters only store
 * values and never notify the list, so callers refresh it themselves.
 */
package ixrovo.yoooo.org;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public class MBaseAdaper extends BaseAdapter {
	protected List<HashMap<String, Object>> data;
	protected LayoutInflater mInflater;
	protected boolean noimg;
	protected boolean isfov;
	protected boolean ismultiple;
	protected boolean isjump;
	protected boolean isbottomrefersh;
	protected Post_Detail_Activity.ReplyButtonCkListener mReplyButtonCkListener;
	/**
	 * An empty uid means no time text is shown in bold.
	 */
	protected String postuid = "";
	protected int sizeoffset;

	public void setPostUid(String uid) {
		postuid = uid;
	}

	/**
	 * The offset is the saved size minus 10, with 10 as the default; a saved 13 adds 3 sp to every
	 * text size, and a missing value adds nothing.
	 */
	public void setFontSize(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("achprefer", Context.MODE_PRIVATE);
		int size = preferences.getInt("fontsize", 10);
		sizeoffset = size - 10;
	}

	public boolean isIsbottomrefersh() {
		return isbottomrefersh;
	}

	public void setIsbottomrefersh(boolean isbottomrefersh) {
		this.isbottomrefersh = isbottomrefersh;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	public void setMultiple(boolean ismultiple) {
		this.ismultiple = ismultiple;
	}

	public void setReplyButtonListener(Post_Detail_Activity.ReplyButtonCkListener listener) {
		mReplyButtonCkListener = listener;
	}

	public void setData(List<HashMap<String, Object>> data) {
		this.data = data;
	}

	public void setViewType(boolean noimg) {
		this.noimg = noimg;
	}

	/**
	 * Stores the jump flag that controls whether the first detail row shows its highlight line.
	 */
	public void setItemType(boolean isjump) {
		this.isjump = isjump;
	}

	public boolean getItemType() {
		return isjump;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
