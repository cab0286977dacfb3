/*
 * Compound view that inflates common_expression_layout, adds it as its child and keeps the
 * EmoViewSystem found in it, so that setSystemEmoSelectListener can forward a listener to that
 * view.
 */
package com.talbetec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talbetec.R;
import com.talbetec.base.EmoSelectListener;

public class CommonExpression extends LinearLayout{
	
	private LayoutInflater mInflate;
	private EmoViewSystem emo_sys;
	public CommonExpression(Context context) {
		super(context);
		init(context);
	}
	 public CommonExpression(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * Both constructors run this, so emo_sys is set before any listener can be passed on.
	 */
	private void init(Context context){
		mInflate=LayoutInflater.from(context);
		View view = mInflate.inflate(R.layout.common_expression_layout, null);
		emo_sys = (EmoViewSystem)view.findViewById(R.id.emoview_sys);
		addView(view);
	}
	public void setSystemEmoSelectListener(EmoSelectListener listener){
		emo_sys.setEmoSelectListener(listener);
	}
}
