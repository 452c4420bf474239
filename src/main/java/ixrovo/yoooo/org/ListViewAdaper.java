/*
 * Binds a list of string-keyed maps to list rows, picking a home or detail row layout from the
 * integer type and reusing a holder of found views stored as each recycled row's tag. getView
 * reads "timeandid", "comments", "content", "pid", "replys", "thimg" and "img" from each map and
 * shows, hides or fills views according to type and the display flags kept in the base adapter.
 * Font sizes come from the saved offset that setFontSize loads, and SetTextSize applies it on
 * every bind. Click listeners on the copy, reply and image views use the row position or URL
 * stored in the view tags to copy text, open the editor or open the image viewer.
 */
package ixrovo.yoooo.org;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.avfun.util.lzlist.ImageLoader;

public class ListViewAdaper extends MBaseAdaper {
	private Context context;
	private int type;
	private String pid;
	private float mDensity;
	public ImageLoader imageLoader;

	/**
	 * Caches the views found in a row so a recycled row skips the findViewById lookups.
	 */
	static class ListViewHolder {
		TextView title;
		TextView time;
		TextView comment;
		ImageView img;
		View line;
		TextView copy;
		TextView reply;
		CheckBox cb;
	}

	/**
	 * sizeoffset is reset to 0 and then replaced by setFontSize from preferences, and the screen
	 * density is kept to turn the dp paddings of reply links into pixels.
	 */
	public ListViewAdaper(Context context, List<HashMap<String, Object>> data, int type, boolean noimg, boolean isfov,
			String pid) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.data = data;
		this.type = type;
		this.noimg = noimg;
		this.isfov = isfov;
		this.pid = pid;
		mDensity = context.getResources().getDisplayMetrics().density;
		imageLoader = new ImageLoader(context);
		sizeoffset = 0;
		setFontSize(context);
	}

	/**
	 * Only swaps the list reference; the list view redraws only after the caller notifies it.
	 */
	public void setData(List<HashMap<String, Object>> data) {
		this.data = data;
	}

	public void setViewType(boolean noimg) {
		this.noimg = noimg;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The row position doubles as the id, so ids are stable only while the list keeps its order.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		if (convertView == null) {
			// Types 0, 2 and 3 share the home layout; any other type, such as 1, uses the detail
			// layout.
			if (type == 0) {
				convertView = mInflater.inflate(R.layout.home_listview_item, null);
			} else if (type == 2) {
				convertView = mInflater.inflate(R.layout.home_listview_item, null);
			} else if (type == 3) {
				convertView = mInflater.inflate(R.layout.home_listview_item, null);
			} else {
				convertView = mInflater.inflate(R.layout.detail_listview_item, null);
			}
			holder = new ListViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.home_item_title);
			holder.time = (TextView) convertView.findViewById(R.id.home_item_time_id);
			holder.comment = (TextView) convertView.findViewById(R.id.home_item_comment);
			holder.img = (ImageView) convertView.findViewById(R.id.home_item_img);
			holder.line = convertView.findViewById(R.id.home_item_orange_line);
			holder.copy = (TextView) convertView.findViewById(R.id.home_item_copy);
			holder.reply = (TextView) convertView.findViewById(R.id.home_item_reply);
			holder.cb = (CheckBox) convertView.findViewById(R.id.home_list_item_cb);
			SetTextSize(holder);
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
			// Sizes are applied to reused rows as well, so a changed font setting also reaches
			// rows that were created earlier.
			SetTextSize(holder);
		}
		HashMap<String, Object> itemmap = data.get(position);

		String timeandid = (String) itemmap.get("timeandid");
		// The time is bold only when it contains the post's uid; for example, with postuid "abc" a
		// time string holding "abc" turns bold, and an empty postuid always gives normal weight.
		if (timeandid != null && timeandid != "" && !timeandid.equals("")) {
			if (postuid != "" && !postuid.equals("")) {
				if (timeandid.contains(postuid)) {
					holder.time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				} else {
					holder.time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				}
			} else {
				holder.time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			}
			holder.time.setText(Html.fromHtml(timeandid));
		}

		// Type 0 rows hide the highlight line and show the comments value behind a label, or keep
		// its space blank when that value is empty.
		if (type == 0) {
			holder.line.setVisibility(View.GONE);
			String comment = (String) itemmap.get("comments");
			if (comment != "" && !comment.equals("")) {
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setText("回应：" + comment);
			} else {
				holder.comment.setVisibility(View.INVISIBLE);
			}
		} else {
			if (type == 1) {
				if (position == 0) {
					// In type 1 only the first row shows the highlight line, and only when neither
					// the jump flag nor the bottom-refresh flag is set.
					if (!isjump && !isbottomrefersh) {
						holder.line.setVisibility(View.VISIBLE);
					} else {
						holder.line.setVisibility(View.GONE);
					}
				} else {
					holder.line.setVisibility(View.GONE);
				}
				convertView.findViewById(R.id.opt_line).setVisibility(View.GONE);
				holder.cb.setVisibility(View.GONE);
				if (ismultiple) {
					holder.cb.setVisibility(View.VISIBLE);
				}
			} else {
				holder.line.setVisibility(View.GONE);
			}
			@SuppressWarnings("unchecked")
			ArrayList<String> replys = (ArrayList<String>) itemmap.get("replys");
			LinearLayout replyline = (LinearLayout) convertView.findViewById(R.id.home_item_reply_line);
			// A recycled row still holds the previous item's reply links, so they are cleared
			// before this item's links are added.
			replyline.removeAllViews();
			if (replys != null && replys.size() > 0) {
				for (String str : replys) {
					TextView button = new TextView(context);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Paddings are in dp; with a density of 2.0 this gives 4 px top, 48 px right
					// and 20 px bottom.
					button.setPadding(0, (int) (2 * mDensity), (int) (24 * mDensity), (int) (10 * mDensity));
					button.setLayoutParams(layoutParams);
					// The raw reply number is stored as the tag so the shared reply listener can
					// read it back on a click.
					button.setTag(str);
					String vstr = ">>NO." + str;
					SpannableString msp = new SpannableString(vstr);
					msp.setSpan(new UnderlineSpan(), 0, vstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					button.setText(msp);
					// Reply links use the title size, 16 sp plus the saved offset.
					float rsize = sizeoffset + 16;
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, rsize);
					button.setTextColor(Color.parseColor("#779922"));
					button.setOnClickListener(mReplyButtonCkListener);
					replyline.addView(button);
				}
			}
			// URLs in the content become clickable links for every type except 2.
			if (type != 2) {
				holder.title.setAutoLinkMask(Linkify.WEB_URLS);
			} else if (type == 2) {
				holder.title.setAutoLinkMask(0);
			}
			if (type == 3) {
				holder.comment.setVisibility(View.INVISIBLE);
			} else {
				holder.comment.setVisibility(View.VISIBLE);
			}
			holder.comment.setText("No." + itemmap.get("pid"));
			// Storing the position as the tag lets one ButtonCkListener class serve every row; a
			// new listener object is made on each bind.
			holder.copy.setTag(position);
			holder.copy.setOnClickListener(new ButtonCkListener());
			holder.reply.setTag(position);
			holder.reply.setOnClickListener(new ButtonCkListener());
		}
		holder.title.setText(Html.fromHtml(itemmap.get("content").toString()));
		// Favorites mode hides the thumbnail whatever the noimg setting is; otherwise a non-empty
		// "thimg" is loaded, and the full image value from "img" is kept as the tag for the
		// viewer.
		if (isfov) {
			holder.img.setVisibility(View.GONE);
		} else if (!noimg) {
			String imageUrl = itemmap.get("thimg").toString();
			if (imageUrl != "" && !imageUrl.equals("")) {
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setOnClickListener(new ImgviewCkListener());
				holder.img.setTag(itemmap.get("img"));
				imageLoader.DisplayImage(imageUrl, holder.img);
			} else {
				holder.img.setVisibility(View.GONE);
			}
		} else {
			holder.img.setVisibility(View.GONE);
		}
		return convertView;
	}

	public List<HashMap<String, Object>> getData() {
		return data;
	}

	/**
	 * Title gets 16 sp and time and comment get 14 sp, each plus the offset; a saved fontsize of
	 * 12 gives an offset of 2, so 18 sp and 16 sp.
	 */
	public void SetTextSize(ListViewHolder holder) {

		float rsize = sizeoffset + 16;
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, rsize);
		rsize = sizeoffset + 14;
		holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, rsize);
		rsize = sizeoffset + 14;
		holder.comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, rsize);
	}

	/**
	 * Handles both the copy and the reply views, told apart by view id, with the row position read
	 * from the tag.
	 */
	private final class ButtonCkListener implements OnClickListener {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.home_item_copy:
				// Strip HTML tags, bracketed markup and whitespace before copying
				if (Build.VERSION.SDK_INT > 7) {
					// API 11 and later use the content ClipboardManager, older levels the text
					// one; at level 7 or lower nothing is copied and no toast appears. For example
					// "<b>hi</b> [x] a b" is copied as "hiab".
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(String.valueOf(data.get(position).get("content")).replaceAll(
								"(?:\\<.*?>)|(?:\\[.*?])|(?:\\s+)", ""));
					} else {
						android.text.ClipboardManager cm = (android.text.ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(String.valueOf(data.get(position).get("content")).replaceAll(
								"(?:\\<.*?>)|(?:\\[.*?])|(?:\\s+)", ""));
					}
					Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.home_item_reply:
				// Opens the editor as a reply, passing the row's pid as the reply target and the
				// adapter's pid, which is null when built by the main screen.
				Intent intent = new Intent(context, Edit_Activity.class);
				intent.putExtra("from", false);
				intent.putExtra("rpid", data.get(position).get("pid").toString());
				intent.putExtra("pid", pid);
				context.startActivity(intent);
				break;
			}

		}
	}

	/**
	 * Opens the image viewer with the full image value that getView stored in the thumbnail's tag.
	 */
	private final class ImgviewCkListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImgView_Activity.class);
			intent.putExtra("img", v.getTag().toString());
			context.startActivity(intent);
		}
	}
}
