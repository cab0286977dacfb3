/*
 * Hosts two emotion panels, built-in and custom, behind a pair of tab buttons, all inflated from
 * one layout. Clicking a button shows its panel, hides the other one and moves the highlight
 * background to the clicked button. Callers reach the EmoViewSystem and EmoViewSelf inside only
 * through the listener setters and notifyEmoChanged, which forward straight to them.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talbetec.R;
import com.talbetec.base.EmoSelectListener;

public class ExpressionGroup extends LinearLayout
{
	private static String TAG = "ExpressionGroup";
	private Context mContext;

	private LayoutInflater mInflate;

	private Button btn_system;

	private Button btn_self;

	private LinearLayout emotion_system;

	private LinearLayout emotion_self;

	private EmoViewSystem emo_sys;

	private EmoViewSelf emo_self;

	public ExpressionGroup(Context context)
	{
		super(context);
		init(context);
	}

	public ExpressionGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		mInflate = LayoutInflater.from(context);
		View view = mInflate.inflate(R.layout.expression_group, null);
		btn_system = (Button) view.findViewById(R.id.btn_system);
		btn_self = (Button) view.findViewById(R.id.btn_self);
		emotion_system = (LinearLayout) view.findViewById(R.id.emotion_system);
		emotion_self = (LinearLayout) view.findViewById(R.id.emotion_self);
		// Both emotion views are looked up by id in the inflated layout, so that layout must
		// declare them with these classes.
		emo_sys = (EmoViewSystem) view.findViewById(R.id.emoview_sys);
		emo_self = (EmoViewSelf) view.findViewById(R.id.emoview_self);
		this.addView(view);

		btn_system.setOnClickListener(clickListener);
		btn_self.setOnClickListener(clickListener);
		
	}

	/**
	 * One listener serves both buttons, and the clicked view's id decides which panel becomes
	 * visible.
	 */
	OnClickListener clickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btn_system:
				emotion_self.setVisibility(View.GONE);
				emotion_system.setVisibility(View.VISIBLE);
				// A transparent background clears the highlight from the inactive button.
				btn_self.setBackgroundColor(Color.TRANSPARENT);
				btn_system.setBackgroundResource(R.drawable.emotion_button);
				invalidate();
				break;

			case R.id.btn_self:
				emotion_system.setVisibility(View.GONE);
				emotion_self.setVisibility(View.VISIBLE);
				btn_self.setBackgroundResource(R.drawable.emotion_button);
				btn_system.setBackgroundColor(Color.TRANSPARENT);
				invalidate();
				break;
			};

		
		}

	};

	/**
	 * Call this before the user can pick a smiley, since the system panel forwards selections to
	 * its listener without a check.
	 */
	public void setSystemEmoSelectListener(EmoSelectListener listener)
	{
		emo_sys.setEmoSelectListener(listener);
	}

	public void setSelfEmoSelectListener(EmoSelectListener listener)
	{
		emo_self.setEmoSelectListener(listener);
	}

	/**
	 * The custom panel either appends the new path to its last page or rebuilds all of its pages.
	 */
	public void notifyEmoChanged(String path)
	{
		emo_self.addEmotion(path);
	}
}
