/*
 * Keyword cloud: feedKeyword queues up to MAX strings, and go2Show replaces all children with one
 * TextView per keyword, each on its own row of height/MAX at a random horizontal spot with random
 * size and colour, animated in. Called before the view has a size, go2Show stores the animation
 * type and onLayout replays it once a size exists. The queued keywords stay after showing, so
 * rubKeywords is needed before a new set can be fed.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;
import java.util.Vector;

/**
 * 关键字飞入效果：关键字随机分布在各行，点击关键字回调监听器
 */
public class KeywordsFlow extends FrameLayout {

	/** 一次最多显示的关键字数 */
	private static final int MAX = 10;
	/** 从右侧飞入 */
	private static final int ANIMATION_IN = 1;

	private static final int[] COLORS = { 0xff1565c0, 0xff2e7d32, 0xffc62828,
			0xff6a1b9a, 0xffef6c00, 0xff00695c, 0xff37474f };

	private Vector<String> vecKeywords;
	private long animDuration = 800;
	private View.OnClickListener itemClickListener;
	private Random random;
	/** 尚未测量时记下要显示的动画类型，布局完成后再显示 */
	private int pendingAnimType = 0;

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		vecKeywords = new Vector<String>(MAX);
		random = new Random();
	}

	public void setDuration(long duration) {
		animDuration = duration;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * 添加关键字，已满时返回false
	 */
	public boolean feedKeyword(String keyword) {
		if (vecKeywords.size() < MAX) {
			vecKeywords.add(keyword);
			return true;
		}
		return false;
	}

	/**
	 * 清空待显示的关键字
	 */
	public void rubKeywords() {
		vecKeywords.clear();
	}

	/**
	 * 显示已添加的关键字
	 * 
	 * @param animType
	 *            1:从右侧飞入，2:从左侧飞入
	 */
	public void go2Show(int animType) {
		// Type 0 is the "nothing pending" marker, so a 0 passed here before layout is never
		// replayed.
		if (getWidth() == 0 || getHeight() == 0) {
			pendingAnimType = animType;
			return;
		}
		pendingAnimType = 0;
		// Children from the previous show are removed at once, without animation.
		removeAllViews();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a content height of 500 gives rows 50 pixels high, keyword i starting at y =
		// 50*i; MAX rows fill the height.
		int rowHeight = height / MAX;
		Paint paint = new Paint();
		for (int i = 0; i < vecKeywords.size(); i++) {
			TextView txt = new TextView(getContext());
			txt.setText(vecKeywords.get(i));
			// nextInt(9) yields 0..8, so text sizes range from 14 to 22 sp.
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(9));
			txt.setTextColor(COLORS[random.nextInt(COLORS.length)]);
			txt.setSingleLine(true);
			txt.setGravity(Gravity.CENTER);
			txt.setOnClickListener(itemClickListener);

			paint.setTextSize(txt.getTextSize());
			// Measures the text at the view's pixel size to find how far it can be shifted, with 2
			// pixels of slack.
			int txtWidth = (int) paint.measureText(vecKeywords.get(i)) + 2;
			// Example: content width 400 and text width 100 give left in 0..300, keeping the text
			// inside; text wider than the content is pinned at 0.
			int left = width > txtWidth ? random.nextInt(width - txtWidth + 1) : 0;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.LEFT | Gravity.TOP);
			params.leftMargin = getPaddingLeft() + left;
			params.topMargin = getPaddingTop() + i * rowHeight;
			addView(txt, params);
			txt.startAnimation(getAnimIn(animType, left, width));
		}
	}

	private AnimationSet getAnimIn(int animType, int left, int width) {
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		ScaleAnimation scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		// Example with width 400 and left 100: type 1 starts 300 to the right, at the content's
		// right edge; any other type starts at -300, half the width past the left edge.
		float fromX = animType == ANIMATION_IN ? width - left : -left - width / 2;
		TranslateAnimation translate = new TranslateAnimation(fromX, 0, 0, 0);
		set.addAnimation(alpha);
		set.addAnimation(scale);
		set.addAnimation(translate);
		set.setDuration(animDuration);
		return set;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingAnimType != 0 && getWidth() > 0 && getHeight() > 0) {
			// The pending type is cleared before posting so further layout passes do not queue the
			// show again.
			final int animType = pendingAnimType;
			pendingAnimType = 0;
			// 不能在布局过程中添加子View
			post(new Runnable() {
				@Override
				public void run() {
					go2Show(animType);
				}
			});
		}
	}
}
