/*
 * Runs a paged pull-to-refresh list whose rows come from a subclass-set loader on a three-thread
 * pool and are merged into the shared data list on the UI thread. Every load goes through getdata,
 * which sets isload and submits a DataLoaderRunnable. Its ListDataToLoad flags decide whether
 * fetched rows replace the list, go in front, are appended, or replace a trailing partial page.
 * Scrolling to the footer asks for the next page, tapping the last row re-fetches or extends the
 * last page, and pulling down reloads page 1. adaper and loader must be set before the first
 * getdata, since each load uses both.
 */
package ixrovo.yoooo.org;

import ixrovo.yoooo.loader.Dataloader;
import ixrovo.yoooo.loader.DataloaderSearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.HttpStatusException;

import tv.avfun.animation.ExpandCollapseAnimation;

public class BaseListActivity extends SlidingFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener {

	protected PullToRefreshListView pulllistview;
	protected ListView actualListView;
	protected ProgressBar progressBar;
	protected View footview;
	protected ExecutorService executorService;
	protected MBaseAdaper adaper;
	protected Dataloader loader;
	protected Intent listitemintent;
	/**
	 * Uid of the first row, read only in detail or search mode and handed to the adapter.
	 */
	protected String postuid = "";
	protected String chann;
	SharedPreferences preferences;
	/**
	 * Replaced outright by a full load, otherwise changed in place, and only on the UI thread.
	 */
	protected List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private TextView time_outtext;
	/**
	 * Set from the last row's "pagesize" in detail or search mode; -1 lets scrolling ask for
	 * further pages with no upper bound.
	 */
	protected int totalpage;
	/**
	 * Last page asked for at the bottom; rolled back when a next page comes back empty.
	 */
	protected int indexpage = 1;
	/**
	 * True from getdata until a load ends, so the many onScroll calls during one load do not each
	 * queue another.
	 */
	protected boolean isload = false;
	/**
	 * Set when an append fails; tapping the last row then retries indexpage.
	 */
	private boolean isreload = false;
	/**
	 * True while a bottom refresh starts from page 1, whose full size is 21 rows rather than 20.
	 */
	private boolean isfristpage = false;
	/**
	 * First page held; a pull in detail mode loads the page before it.
	 */
	protected int proviouspage = 0;
	private boolean isdetail = false;

	/**
	 * Detail mode reads pagesize and uid from each result and switches the pull labels when
	 * earlier pages are missing.
	 */
	public void setIsDeatail(boolean isdetail) {
		this.isdetail = isdetail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is chosen before setContentView so the inflated layout picks it up.
		preferences = getSharedPreferences("achprefer", MODE_PRIVATE);
		if (preferences.getBoolean("night_style", false)) {
			setTheme(R.style.Theme_nightstyle);
		}
		else {
			setTheme(R.style.Theme_hstyle);
		}

		// 设置滑动菜单的视图（注意：这些方法写在 setContentView 之前）
		setBehindContentView(R.layout.menu_frame);
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_right);
		// Loads may run on any of three threads; isload keeps the scroll and tap paths from
		// starting one while another is pending.
		executorService = Executors.newFixedThreadPool(3);
		setContentView(R.layout.list_layout);
		pulllistview = (PullToRefreshListView) findViewById(R.id.list);
		// Kept hidden until the first full load brings rows.
		pulllistview.setVisibility(View.INVISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.time_progress);
		time_outtext = (TextView) findViewById(R.id.time_out_text);
		time_outtext.setOnClickListener(this);
		footview = View.inflate(this, R.layout.list_footerview, null);
		footview.setOnClickListener(this);
		actualListView = pulllistview.getRefreshableView();
		actualListView.addFooterView(footview);
		footview.setClickable(false);
		actualListView.setFooterDividersEnabled(false);
		pulllistview.setOnScrollListener(this);
		actualListView.setOnItemClickListener(this);
		pulllistview.setOnRefreshListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Font size is re-read whenever the screen returns, so a setting changed elsewhere shows
		// at once.
		if (adaper != null) {
			adaper.setFontSize(this);
			adaper.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued loads still run to the end; new submissions are refused.
		executorService.shutdown();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time_out_text:
			// The time-out text doubles as a retry button for a failed full load of page 1.
			getdata(new ListDataToLoad(1, false, false, false, false, false, false));
			break;
		}

	}

	// ===================================================翻页
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only lists of more than three items page; reaching the footer means the end is on
		// screen.
		if (totalItemCount > 3) {
			if (view.getLastVisiblePosition() == view.getCount() - 1 && !isload) {
				indexpage++;
				// An unknown page count fetches the next page with no bound check.
				if (totalpage == -1) {
					getdata(new ListDataToLoad(indexpage, true, false, false, false, true, false));
					return;
				}
				// Past the last page, indexpage is clamped back and the footer shows the end
				// message.
				if (indexpage > totalpage) {
					indexpage = totalpage;
					footview.findViewById(R.id.list_footview_progress).setVisibility(View.GONE);
					((TextView) footview.findViewById(R.id.list_footview_text)).setText(R.string.nothing);

				} else {
					footview.findViewById(R.id.list_footview_progress).setVisibility(View.VISIBLE);
					((TextView) footview.findViewById(R.id.list_footview_text)).setText(R.string.loading);
					// The next page carries the adapter's current item type as isjump, which the
					// result passes back through setItemType.
					if (adaper.getItemType()) {
						getdata(new ListDataToLoad(indexpage, true, false, true, false, true, false));
					}
					else {
						getdata(new ListDataToLoad(indexpage, true, false, false, false, true, false));
					}

				}
			}

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * getCount includes one row ahead of the data and the footer, so count - 2 is the last data
	 * row; with 21 rows the count is 23 and position 21 matches.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 最后一项
		if (position == parent.getCount() - 2) {
			// A failed append left isload true, so this retry path does not check it.
			if (isreload) {
				footview.findViewById(R.id.list_footview_progress).setVisibility(View.VISIBLE);
				((TextView) footview.findViewById(R.id.list_footview_text)).setText(R.string.loading);
				getdata(new ListDataToLoad(indexpage, true, false, false, false, false, false));
			}
			else if (!isload && indexpage == totalpage) {
				footview.findViewById(R.id.list_footview_progress).setVisibility(View.VISIBLE);
				((TextView) footview.findViewById(R.id.list_footview_text)).setText(R.string.loading);
				if (indexpage == 1) {
					isfristpage = true;
					// Twenty-one rows means page 1 is full, so page 2 is asked for; otherwise page
					// 1 is fetched again to pick up new rows.
					if (data.size() == 21) {
						indexpage++;
						getdata(new ListDataToLoad(indexpage, true, false, false, false, false, true));
					}
					else {
						getdata(new ListDataToLoad(indexpage, true, false, false, false, false, true));

					}

				}
				else {
					isfristpage = false;
					// With only whole pages held, the next page is asked for; otherwise the
					// current last page is fetched again.
					if (partialRows() == 0) {
						indexpage++;
						getdata(new ListDataToLoad(indexpage, true, false, false, false, false, true));
					}
					else {
						getdata(new ListDataToLoad(indexpage, true, false, false, false, false, true));
					}
				}

			}

		}
		else {

			if (listitemintent != null) {
				// position - 1 skips the row ahead of the data.
				HashMap<String, Object> map = data.get(position - 1);
				listitemintent.putExtra("pid", map.get("pid").toString());
				listitemintent.putExtra("comments", map.get("comments").toString());
				Object object = map.get("uid");
				if (object != null) {
					listitemintent.putExtra("uid", object.toString());
				}
				else {
					// The uid extra is always put, empty when the row has none.
					listitemintent.putExtra("uid", "");
				}
				startActivity(listitemintent);
				return;
			}// if intent

			if (view != null) {
				// Rows without an opt_line do nothing on tap.
				FrameLayout optline = (FrameLayout) view.findViewById(R.id.opt_line);
				if (optline != null) {

					if (optline.getVisibility() == View.GONE) {
						Animation anim = new ExpandCollapseAnimation(optline, 400, 0);
						optline.setAnimation(anim);
					}
					else if (optline.getVisibility() == View.VISIBLE) {
						Animation anim = new ExpandCollapseAnimation(optline, 400, 1);
						optline.startAnimation(anim);
					}

				}
			}

		}

	}

	/**
	 * Rows held on the last page past whole pages of 20. The rows start at page 1, which holds 21,
	 * unless a jump or pull started them at proviouspage.
	 */
	private int partialRows() {
		return (proviouspage > 1 ? data.size() : data.size() - 1) % 20;
	}

	// =====================================================

	public void getdata(ListDataToLoad dataToLoad) {
		// A full load clears the retry text and shows the spinner unless it is a pull refresh,
		// which has its own indicator; appends use the footer instead.
		if (!dataToLoad.isadd) {
			time_outtext.setVisibility(View.GONE);
			if (dataToLoad.isrefersh) {
				progressBar.setVisibility(View.GONE);
			}
			else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		// Set before submitting so onScroll sees it at once.
		isload = true;

		executorService.submit(new DataLoaderRunnable(dataToLoad));
	}

	class DataLoaderRunnable implements Runnable {
		ListDataToLoad dataToLoad;

		DataLoaderRunnable(ListDataToLoad dataToLoad) {
			this.dataToLoad = dataToLoad;
		}

		public void run() {
			final List<HashMap<String, Object>> templist;
			try {
				// Fetched on a pool thread; every change to views or data is posted through
				// runOnUiThread.
				templist = loader.getDatas(chann, dataToLoad.page, BaseListActivity.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A full load, neither an append nor a bottom refresh, replaces the list.
						if (!dataToLoad.isadd && !dataToLoad.isbottomrefersh) {

							progressBar.setVisibility(View.GONE);
							pulllistview.setVisibility(View.VISIBLE);
							data = templist;
						}
						else {
							if (dataToLoad.isprovious) {
								data.addAll(0, templist);
							}
							else {
								if (dataToLoad.isbottomrefersh) {
									// With 21 rows, onItemClick already moved indexpage to 2: rows
									// are appended, or the move is undone when none came.
									// Otherwise page 1 was re-fetched and replaces everything.
									if (isfristpage) {
										if (data.size() == 21) {
											if (templist.size() > 0) {
												data.addAll(templist);
												isfristpage = false;
											}
											else
												indexpage--;

										}
										else {
											data.clear();
											data.addAll(templist);
										}

									}
									else {
										// Whole pages held means the next page was fetched; an
										// empty result undoes the indexpage++ from onItemClick.
										if (partialRows() == 0) {
											if (templist.size() > 0)
												data.addAll(templist);
											else
												indexpage--;

										}
										else {
											// The trailing partial page is stripped before the
											// re-fetched copy is appended, so no rows repeat. For
											// example, 47 rows from page 1 drop 46 % 20 = 6, and 26
											// rows on page 2 drop 26 % 21 = 5.
											if (indexpage == 2) {
												int rsize = data.size() % 21;
												for (int i = 0; i < rsize; i++) {
													data.remove(data.size() - 1);
												}
											}
											else {
												int rsize = partialRows();
												for (int i = 0; i < rsize; i++) {
													data.remove(data.size() - 1);
												}
											}

											data.addAll(templist);
										}
									}

								}

								else {
									data.addAll(templist);
								}

							}
						}

						// An empty list after merging shows the no-comments message instead of the
						// list.
						if (data != null && !data.isEmpty() && data.size() > 0) {
							SharedPreferences preferences = getSharedPreferences("achprefer", MODE_PRIVATE);

							// The no-image preference is read on each load, so a change applies at
							// the next one.
							adaper.setViewType(preferences.getBoolean("noimg", false));// 是否无图
							adaper.setData(data);
							adaper.setIsbottomrefersh(dataToLoad.isbottomrefersh);
							adaper.setItemType(dataToLoad.isjump);
							// An empty page changes nothing; relaying the list out would fire
							// onScroll at the footer and ask for the next page again, endlessly.
							if (!templist.isEmpty())
								adaper.notifyDataSetChanged();
							if (!dataToLoad.isadd) {
								// Selection 1 brings the first data row to the top after a full
								// load.
								actualListView.setSelection(1);
								pulllistview.onRefreshComplete();
							}

							// Only detail mode and search results are read for a page count, from
							// the last row, and a uid, from the first row.
							if (isdetail || loader.getClass().getName().compareTo(DataloaderSearch.class.getName()) == 0) {
								String page = data.get(data.size() - 1).get("pagesize").toString();
								if (page != "" && !page.equals(""))
									totalpage = Integer.valueOf(page);
								Object object = data.get(0).get("uid");
								if (object != null) {
									postuid = object.toString();
								}
								else {
									postuid = "";
								}
								adaper.setPostUid(postuid);
							}

							// Both flags clear only on a non-empty result.
							isload = false;
							isreload = false;
							// A bottom refresh covers the last page, so the footer ends with the
							// end message.
							if (dataToLoad.isbottomrefersh) {
								footview.findViewById(R.id.list_footview_progress).setVisibility(View.GONE);
								((TextView) footview.findViewById(R.id.list_footview_text)).setText(R.string.nothing);
							}
							// 翻页变量更新
							if (dataToLoad.isprovious) {
								proviouspage = dataToLoad.page;
							}
							else if (!dataToLoad.isbottomrefersh) {
								indexpage = dataToLoad.page;
							}
							// A full load, jump or not, makes its page the first one held.
							if (dataToLoad.isjump || !dataToLoad.isadd) {
								if (!dataToLoad.isnext && !dataToLoad.isprovious)
									proviouspage = indexpage;
							}

							if (isdetail) {
								if (dataToLoad.isprovious) {
									pulllistview.onRefreshComplete();
									actualListView.setSelection(templist.size());
								}
								// Rounds up: 45 rows make 3 pages. Fewer pages held than indexpage
								// means earlier pages are missing, so the pull labels offer page
								// proviouspage - 1.
								int datapage = (data.size() + 20 - 1) / 20;
								if (datapage < indexpage) {
									pulllistview.getLoadingLayoutProxy().setPullLabel("下拉获取上一页...");
									pulllistview.getLoadingLayoutProxy().setReleaseLabel("放开获取...");
									int viewpage = proviouspage - 1;
									pulllistview.getLoadingLayoutProxy().setRefreshingLabel("正在载入第" + viewpage + "页");

								}
								else {
									pulllistview.getLoadingLayoutProxy().setPullLabel("下拉刷新...");
									pulllistview.getLoadingLayoutProxy().setReleaseLabel("放开以刷新...");
									pulllistview.getLoadingLayoutProxy().setRefreshingLabel("正在载入");
								}

							}

						}
						else {
							progressBar.setVisibility(View.GONE);
							pulllistview.setVisibility(View.GONE);
							// Disabled so the message cannot be tapped as a retry.
							time_outtext.setEnabled(false);
							time_outtext.setVisibility(View.VISIBLE);
							time_outtext.setText(R.string.nocomments);

						}
						// Runs on the UI thread after every outcome, success or failure.
						DataLoadFinsh();
					}
				});
			} catch (final Exception e1) {
				// A 404 on a full load is shown as an empty list; any other failure offers a retry.
				if (e1 instanceof HttpStatusException && ((HttpStatusException) e1).getStatusCode() == 404 && !dataToLoad.isadd) {

					runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.GONE);
							pulllistview.setVisibility(View.GONE);
							time_outtext.setEnabled(false);
							time_outtext.setVisibility(View.VISIBLE);
							time_outtext.setText(R.string.nocomments);
							DataLoadFinsh();
						}
					});

				} else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (!dataToLoad.isadd) {
							progressBar.setVisibility(View.GONE);
							time_outtext.setVisibility(View.VISIBLE);
							pulllistview.setVisibility(View.INVISIBLE);
						}
						else if (dataToLoad.isprovious) {
							// A failed pull for the previous page keeps the pages held as they were
							// and lets the pull be tried again.
							proviouspage = dataToLoad.page + 1;
							isload = false;
							pulllistview.onRefreshComplete();
						}
						else {
							if (!dataToLoad.isbottomrefersh) {
								// isload stays true, holding off scroll loads until the user taps
								// the last row, which retries through isreload.
								isreload = true;
								footview.findViewById(R.id.list_footview_progress).setVisibility(View.GONE);
								((TextView) footview.findViewById(R.id.list_footview_text)).setText(R.string.reloading);
							}
							else {
								// A failed bottom refresh goes back to the last page, so tapping the
								// last row tries again.
								indexpage = totalpage;
								isload = false;
								footview.findViewById(R.id.list_footview_progress).setVisibility(View.GONE);
								((TextView) footview.findViewById(R.id.list_footview_text)).setText(R.string.nothing);
							}
						}
						DataLoadFinsh();

					}

				});
				// Printed after the UI update is posted, so the trace does not delay it.
				e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing here; subclasses override it to act after each load.
	 */
	public void DataLoadFinsh() {
	}

	/**
	 * isadd keeps the rows held, isrefersh marks a pull refresh, isjump goes to setItemType,
	 * isprovious prepends, isnext keeps proviouspage on a jump, and isbottomrefersh merges at the
	 * end.
	 */
	public class ListDataToLoad {
		public int page;
		public boolean isadd;
		public boolean isrefersh;
		public boolean isjump;
		public boolean isprovious;
		public boolean isnext;
		public boolean isbottomrefersh;

		public ListDataToLoad(int page, boolean isadd, boolean isrefersh, boolean isjump, boolean isprovious, boolean isnext,
				boolean isbottomrefersh) {
			this.page = page;
			this.isadd = isadd;
			this.isrefersh = isrefersh;
			this.isjump = isjump;
			this.isprovious = isprovious;
			this.isnext = isnext;
			this.isbottomrefersh = isbottomrefersh;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {

		// A pull reloads page 1 as a full load that replaces the list.
		getdata(new ListDataToLoad(1, false, true, false, false, false, false));
	}

}
