// Replacement for the SlidingMenu library (not served by any registry): a left and a right menu
// laid over the content, shown by calls or by a horizontal swipe. Only the members the app calls.
package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public final FrameLayout content;
	public final FrameLayout menu;
	final FrameLayout secondaryMenu;
	private int mode = LEFT;
	private int touchMode = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;
	private Drawable shadow;
	private Drawable secondaryShadow;
	private int shadowWidth;
	private float fadeDegree;
	private float downX;
	private float downY;
	private boolean swiped;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		menu = panel(Gravity.LEFT);
		secondaryMenu = panel(Gravity.RIGHT);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(menu);
		addView(secondaryMenu);
		setWillNotDraw(false);
	}

	private FrameLayout panel(int gravity) {
		FrameLayout panel = new FrameLayout(getContext());
		panel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		panel.setClickable(true);
		panel.setVisibility(View.GONE);
		return panel;
	}

	public void setSecondaryMenu(int res) {
		inflate(getContext(), res, secondaryMenu);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchMode = touchMode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE || secondaryMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * animate is ignored here and the menu appears at once, unlike the library's SlidingMenu,
	 * which slides it in when animate is true.
	 */
	public void showMenu(boolean animate) {
		show(menu);
	}

	/**
	 * animate is ignored here too, while the library slides the right menu in.
	 */
	public void showSecondaryMenu(boolean animate) {
		show(secondaryMenu);
	}

	public void showContent() {
		show(null);
	}

	private void show(View panel) {
		if (panel != null && panel.getBackground() == null) {
			// the menu stands on the window's own background (the theme is set by then)
			TypedArray a = getContext().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			panel.setBackground(a.getDrawable(0));
			a.recycle();
		}
		menu.setVisibility(panel == menu ? View.VISIBLE : View.GONE);
		secondaryMenu.setVisibility(panel == secondaryMenu ? View.VISIBLE : View.GONE);
		invalidate();
	}

	/** The offset is the width of content left in sight beside an open menu. */
	public void setBehindOffsetRes(int res) {
		int offset = getResources().getDimensionPixelSize(res);
		((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
		((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = offset;
		requestLayout();
	}

	public void setShadowWidthRes(int res) {
		shadowWidth = getResources().getDimensionPixelSize(res);
	}

	public void setShadowDrawable(int res) {
		shadow = getResources().getDrawable(res);
	}

	public void setSecondaryShadowDrawable(int res) {
		secondaryShadow = getResources().getDrawable(res);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// the uncovered strip of content is dimmed, with the menu's shadow along its edge
		if (menu.getVisibility() == View.VISIBLE) {
			dim(canvas, menu.getRight(), getWidth());
			drawShadow(canvas, shadow, menu.getRight(), menu.getRight() + shadowWidth);
		} else if (secondaryMenu.getVisibility() == View.VISIBLE) {
			dim(canvas, 0, secondaryMenu.getLeft());
			drawShadow(canvas, secondaryShadow, secondaryMenu.getLeft() - shadowWidth, secondaryMenu.getLeft());
		}
	}

	private void dim(Canvas canvas, int left, int right) {
		canvas.save();
		canvas.clipRect(left, 0, right, getHeight());
		canvas.drawColor(Color.argb((int) (fadeDegree * 255), 0, 0, 0));
		canvas.restore();
	}

	private void drawShadow(Canvas canvas, Drawable drawable, int left, int right) {
		if (drawable != null) {
			drawable.setBounds(left, 0, right, getHeight());
			drawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiped = false;
			// a touch on the content beside an open menu closes the menu
			View open = menu.getVisibility() == View.VISIBLE ? menu : secondaryMenu;
			if (isMenuShowing() && (downX < open.getLeft() || downX > open.getRight())) {
				showContent();
				return true;
			}
			return false;
		}
		float dx = ev.getX() - downX;
		if (swiped) {
			return true;
		}
		if (ev.getAction() != MotionEvent.ACTION_MOVE || !slidingEnabled
				|| Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop()
				|| Math.abs(dx) < Math.abs(ev.getY() - downY)) {
			return false;
		}
		int margin = touchMode == TOUCHMODE_FULLSCREEN ? getWidth() : getWidth() / 5;
		if (isMenuShowing()) {
			showContent();
		} else if (dx > 0 && downX <= margin && mode != RIGHT) {
			showMenu(true);
		} else if (dx < 0 && downX >= getWidth() - margin && mode != LEFT) {
			showSecondaryMenu(true);
		} else {
			return false;
		}
		swiped = true;
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// reached when no child took the touch: the swipe is followed here
		onInterceptTouchEvent(ev);
		return true;
	}
}
