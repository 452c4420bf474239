// Replacement for tv.avfun's row animation (not served by any registry): type 0 expands a GONE
// view to its measured height, type 1 collapses a visible view and leaves it GONE.
package tv.avfun.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {
	private final View view;
	private final int type;
	private final int height;

	public ExpandCollapseAnimation(View view, int duration, int type) {
		this.view = view;
		this.type = type;
		setDuration(duration);
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		height = view.getMeasuredHeight();
		if (type == 0) {
			// shown at once, so that the animation set on it gets drawn and runs
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float shown = type == 0 ? interpolatedTime : 1 - interpolatedTime;
		view.getLayoutParams().height = interpolatedTime < 1 ? (int) (height * shown) : ViewGroup.LayoutParams.WRAP_CONTENT;
		if (type == 1 && interpolatedTime >= 1) {
			view.setVisibility(View.GONE);
		}
		view.requestLayout();
	}
}
