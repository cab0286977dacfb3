/*
 * Shows the built-in smileys as pages of seven-column grids in a ViewPager, with indicator dots
 * below. init sizes the dot array from the static PAGE_NUM, builds the dots and then builds one
 * grid per page. Each grid holds PAGE_SIZE - 1 resource ids, taken in order from
 * SmileyParser.DEFAULT_SMILEY_RES_IDS, followed by a delete icon. Each page's EmoAdapter handles
 * its grid's item clicks and reports to this view. This view then forwards each selection to the
 * listener set with setEmoSelectListener.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbetec.R;
import com.talbetec.adapter.EmoAdapter;
import com.talbetec.base.EmoSelectListener;
import com.talbetec.tool.SmileyParser;

import java.util.ArrayList;
import java.util.List;

public class EmoViewSystem extends LinearLayout implements EmoSelectListener
{

	private String TAG = "EmoViewSystem";

	private ImageView mImageView;

	private LayoutInflater mInflate;

	private ViewPager mViewPager;

	private ViewGroup indicatorViewGroup;

	private ImageView[] mImageViews;

	private ArrayList<View> mPageViews;

	// 每页装载的图片的个数,每页显示21个图片，最后一个图片显示删除按钮，因此这里减1
	public static int PAGE_SIZE = 21;

	// 总的表情图片的个数
	private static int IMAGE_NUM = 40;
	
	// 总的页数
	public static int PAGE_NUM = (int) Math.ceil((double) IMAGE_NUM / PAGE_SIZE);

	/**
	 * Page index handed to each EmoAdapter; initEmotionView resets it to 0, so the pages get 0 and
	 * 1.
	 */
	private int pageNum = 0;

	private Context mContext;
	
	private EmoSelectListener emoSelectListener;

	public EmoViewSystem(Context context)
	{
		super(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
		init(context);
	}

	public EmoViewSystem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
		init(context);
	}

	/**
	 * 初始化总区域
	 * @param context
	 */
	private void init(Context context)
	{
		mContext = context;
		mInflate = LayoutInflater.from(context);
		// 总体
		mImageViews = new ImageView[PAGE_NUM];
		View view = mInflate.inflate(R.layout.expression_view, null);
		// 表情图片
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// 表情下小圆点
		indicatorViewGroup = (ViewGroup) view.findViewById(R.id.indicator);

		mPageViews = new ArrayList<View>();

		mViewPager.setAdapter(new MyPagerAdapter());

		initIndicator();
		initEmotionView();
	
		this.addView(view);
		
		setViewPageLisetener();
	}

	/**
	 * 初始化小圆点
	 */
	private void initIndicator()
	{
		for (int i = 0; i < mImageViews.length; i++)
		{
			mImageView = new ImageView(mContext);
			mImageView.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mImageView.setPadding(0, 0, 10, 0);
			if (i == 0)
			{
				mImageView.setImageResource(R.drawable.dot_selected);
			}
			else
			{
				mImageView.setImageResource(R.drawable.dot_unselected);
			}

			mImageViews[i] = mImageView;
			indicatorViewGroup.addView(mImageViews[i]);
		}
		setViewPageLisetener();
	}
 
	/**
	 * 初始化页面中的表情
	 */
	private void initEmotionView()
	{
		pageNum = 0;
		for (int i = 0; i < PAGE_NUM; i++)
		{
			mPageViews.add(initGridView(i));
		}

	}

	/**
	 * 初始化表情页面
	 * @param id 页码
	 */
	private View initGridView(int id)
	{
		GridView gridView = new GridView(mContext);
		gridView.setPadding(1, 2, 1, 2);
		gridView.setFocusableInTouchMode(false);
		List<Object> tabItems = new ArrayList<Object>();	// tabItems 中包含int资源ID
		// Each page takes PAGE_SIZE - 1 = 20 ids, with the end clipped to IMAGE_NUM. PAGE_NUM =
		// ceil(40 / 21) = 2, so page 0 gets indices 0–19 and page 1 gets 20–39.
		// DEFAULT_SMILEY_RES_IDS must therefore hold at least IMAGE_NUM entries.
		int start = id * (PAGE_SIZE - 1);
		int end = ((id + 1) * (PAGE_SIZE - 1) > IMAGE_NUM) ? IMAGE_NUM
				: (id + 1) * (PAGE_SIZE - 1);
		for (int j = start; j < end; j++) {
			tabItems.add(SmileyParser.DEFAULT_SMILEY_RES_IDS[j]);
		}
		// The delete icon is appended after the smileys on every page, giving 21 cells, which fill
		// three rows of seven.
		tabItems.add(R.drawable.emotion_del_normal);
		// Passes the current page index, then advances it for the next grid.
		EmoAdapter adapter = new EmoAdapter(mContext, pageNum++);
		adapter.setListItems(tabItems);
		adapter.setEmoSelectListener(this);
		gridView.setAdapter(adapter);
		// The adapter is both the grid's data source and its click handler, and it reports through
		// the listener set just above.
		gridView.setOnItemClickListener(adapter);
		gridView.setNumColumns(7);
		gridView.setBackgroundColor(Color.rgb(226, 227, 229));
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 5;
		gridView.setLayoutParams(lp);
		gridView.setGravity(Gravity.TOP);
		return gridView;
	}
	
	private void setViewPageLisetener()
	{
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
			
				// Only the dot whose index equals the new page position is shown as selected.
				for (int i = 0; i < mImageViews.length; i++)
				{
					if (i == position)
					{
						mImageViews[i].setImageResource(R.drawable.dot_selected);
					}
					else
					{
						mImageViews[i]
								.setImageResource(R.drawable.dot_unselected);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				
			}
		});

	}
	
	public EmoSelectListener getEmoSelectListener()
	{
		return emoSelectListener;
	}

	public void setEmoSelectListener(EmoSelectListener emoSelectListener)
	{
		this.emoSelectListener = emoSelectListener;
	}
	
	public void onEmoSelect(int type, Object object)
	{
		// A listener must have been set before any smiley is picked, since the field is used
		// without a check.
		emoSelectListener.onEmoSelect(type, object);
	}
	
	class MyPagerAdapter extends PagerAdapter
	{
		public int getCount()
		{
			return mPageViews.size();
		}

		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself, so identity is enough to match a view
			// to its key.
			return view == object;
		}

		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(mPageViews.get(position));
		}

		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mPageViews.get(position));
			return mPageViews.get(position);
		}

		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		public Parcelable saveState()
		{
			return null;
		}

		public void startUpdate(View container)
		{
		}

		public void finishUpdate(View container)
		{
		}

	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	
}
