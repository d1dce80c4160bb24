// Small working stand-in for the ViewBadger library (com.readystatesoftware.viewbadger.BadgeView),
// not served by any registry: a TextView badge pinned to the top-right corner of a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	private final FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);

	/** Wraps the target in a FrameLayout at its place in its parent and sits on it, hidden. */
	public BadgeView(Context context, View target) {
		super(context);
		setVisibility(GONE);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, mParams);
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		mParams.rightMargin = horizontal;
		mParams.topMargin = vertical;
		setLayoutParams(mParams);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	/** Shows with the in-animation when hidden, hides with the out-animation when shown. */
	public void toggle(Animation animIn, Animation animOut) {
		boolean shown = getVisibility() == VISIBLE;
		Animation anim = shown ? animOut : animIn;
		setVisibility(shown ? GONE : VISIBLE);
		if (anim != null) {
			startAnimation(anim);
		}
	}
}
