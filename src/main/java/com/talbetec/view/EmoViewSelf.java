/*
 * Shows the user's own emotion images as pages of five-column grids in a ViewPager, with a row of
 * indicator dots below. init loads the image paths, works out the page count and slices the list
 * into pages of PAGE_SIZE. It builds one AddEmoAdapter grid per page and flags the last grid as
 * the end page. Each adapter reports back to this view, which forwards selections to the listener
 * given to setEmoSelectListener. addEmotion later either appends to the last page's adapter or
 * rebuilds every page and dot.
 */
package com.talbetec.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbetec.R;
import com.talbetec.adapter.AddEmoAdapter;
import com.talbetec.base.EmoSelectListener;
import com.talbetec.tool.Config;
import com.talbetec.tool.FileUtils;
import com.talbetec.tool.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class EmoViewSelf extends LinearLayout implements EmoSelectListener
{
	
	private String TAG = "EmoView";

	private ImageView mImageView;

	private LayoutInflater mInflater;

	private ViewPager mViewPager;

	// 每页的表情个数与总的页数
	public static int PAGE_SIZE = 10;
	/**
	 * Static, so every instance shares it: each init overwrites it, addEmotion increments it, and
	 * page building, dots and addEmotion all read it as this view's page count.
	 */
	public static int PAGE_NUM = 1;

	private ViewGroup indicatorViewGroup;
	private ImageView[] mImageViews;
	private ArrayList<View> mPageViews;
	private MyPagerAdapter pageAdapter;


	private Context mContext;
	private EmoSelectListener emoSelectListener;

	private List<String> emotionList;
	/**
	 * One adapter per page, kept in page order, so index PAGE_NUM - 1 is the last page's adapter.
	 */
	private List<AddEmoAdapter> gridViewList;
	
	private SharePreferenceUtil share;

	public EmoViewSelf(Context context)
	{
		super(context);
		mContext = context;
		init();
	}

	public EmoViewSelf(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init()
	{
		share = new SharePreferenceUtil(mContext, Config.SHARE_FILE);
		loadSelfEmotion();
		int pageNum = pageNum();
		gridViewList = new ArrayList<AddEmoAdapter>();
		if(pageNum <= 0) pageNum = 1;
		PAGE_NUM = pageNum;
		mImageViews = new ImageView[PAGE_NUM];
		mInflater = LayoutInflater.from(mContext);
		View view = mInflater.inflate(R.layout.emo_self_layout, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);

		indicatorViewGroup = (ViewGroup) view.findViewById(R.id.indicator);
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		mPageViews = new ArrayList<View>();
		pageAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(pageAdapter);
 

		initIndicator();
		CreateEmoView();
 
		this.addView(view);
	}

 
	private void CreateEmoView()
	{
		/**
		 * 滚动图片
		 */
		for (int i = 0; i < PAGE_NUM; i++)
		{
			List<String> tabItems = new ArrayList<String>();

			int start = PAGE_SIZE * i;
			// Pages take consecutive slices with the end clipped to the list size: 13 paths give
			// page 0 indices 0–9 and page 1 indices 10–12, while exactly 10 paths give page 1 an
			// empty slice (start 10, end 10).
			int end = (PAGE_SIZE * (i + 1) > emotionList.size()) ? (emotionList.size()) : PAGE_SIZE
					* (i + 1);
			for (int j = start; j < end; j++)
			{
				tabItems.add(emotionList.get(j));
			}

			Log.v(TAG, "size =" + tabItems.size());

			if (i == PAGE_NUM - 1)
			{

				mPageViews.add(CreateGridView(tabItems, true));
			}
			else
			{
				mPageViews.add(CreateGridView(tabItems, false));
			}
		}
	}

	/**
	 * 表情加上末尾的 "+" 所需的页数，init 和 addEmotion 都按它分页
	 */
	private int pageNum()
	{
		// Worked values: 0 paths give ceil(1/10) = 1 page, 9 give ceil(10/10) = 1, and 10 give
		// ceil(11/10) = 2.
		return (int) Math.ceil((double)(emotionList.size() + 1) / PAGE_SIZE);
	}

	private void loadSelfEmotion()
	{
		// 从本地提取自定义表情的路径，构造list
		emotionList = new ArrayList<String>();
		emotionList = FileUtils.getSlefEmotion(share.getId());
	}

	private View CreateGridView(final List<String> tabItems, boolean endPage)
	{
		GridView gridView = new GridView(mContext);
		gridView.setPadding(1, 2, 1, 2);
		gridView.setFocusableInTouchMode(false);
		AddEmoAdapter adapter = new AddEmoAdapter(mContext);
		adapter.setEndPage(endPage);
		gridView.setAdapter(adapter);
		adapter.setListItems(tabItems);
		adapter.setListener(this);
		// The items are set after the adapter is attached to the grid, so this call is what makes
		// the grid show them.
		adapter.notifyDataSetChanged();

		gridView.setNumColumns(5);
		gridView.setBackgroundColor(Color.rgb(214, 211, 214));
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);

		gridView.setLayoutParams(lp);
		gridView.setGravity(Gravity.CENTER);
		
		gridViewList.add(adapter);
		return gridView;
	}

	/**
	 * 初始化小圆点
	 */
	private void initIndicator()
	{
		for (int i = 0; i < mImageViews.length; i++)
		{
			mImageView = new ImageView(mContext);
			mImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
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
		// The listener reads the mImageViews field on each page change, so it still matches after
		// addEmotion swaps in a larger array.
		setViewPageLisetener();
	}
 
	private void setViewPageLisetener()
	{
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{

				for (int i = 0; i < mImageViews.length; i++)
				{
					if (i == position)
					{
						mImageViews[i].setImageResource(R.drawable.dot_selected);
					}
					else
					{
						mImageViews[i].setImageResource(R.drawable.dot_unselected);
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
		// Forwards the selection unchanged; setEmoSelectListener must be called before the first
		// selection arrives, because the field is used without a check.
		emoSelectListener.onEmoSelect(type, object);
	}

	/**
	 * Adds a path either to the last page or, once the emotions and the "+" slot need more pages
	 * than PAGE_NUM (pageNum(), the rule init() lays pages out by), by rebuilding all pages. With PAGE_SIZE 10 and 2 pages, the
	 * 20th emotion triggers the rebuild.
	 */
	public void addEmotion(String path) {
		emotionList.add(path);
		// pageNum() is recomputed after the append, and a single new path raises it by at most
		// one, so one increment of PAGE_NUM is enough.
		if(pageNum() > PAGE_NUM) {	//需要新开一个page
			
			PAGE_NUM++;
			mImageViews = new ImageView[PAGE_NUM];
			indicatorViewGroup.removeAllViews();
			
			// Both lists are emptied so that CreateEmoView rebuilds from page 0 and gridViewList
			// indices line up with the pages again.
			mPageViews.clear();
			gridViewList.clear();
			CreateEmoView();
			initIndicator();
			// Setting the adapter again makes the pager reload its pages and its count from
			// mPageViews.
			mViewPager.setAdapter(pageAdapter);
		} else {	//在最后一个page上面加一个
			// The path is already in emotionList; here it only goes to the last page's adapter, so
			// that grid shows it without a rebuild.
			AddEmoAdapter adapter = gridViewList.get(PAGE_NUM - 1);
			adapter.addEmotion(path);
		}
	}

	/**
	 * Serves the prebuilt views in mPageViews, and each view is its own page key, which is why
	 * isViewFromObject compares identities.
	 */
	class MyPagerAdapter extends PagerAdapter
	{
		public int getCount()
		{
			return mPageViews.size();
		}

		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		/**
		 * Removes the page from the pager but keeps it in mPageViews, so instantiateItem can add
		 * the same view back.
		 */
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
}
