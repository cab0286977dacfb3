/*
 * Serves as an animation listener: when the animation ends, the order given to the constructor
 * decides what follows. Orders 1 and 4 post SwapViews to the window's decor view, so it runs after
 * this callback returns. SwapViews acts only for order 1, so order 4 leads to nothing visible.
 */
package com.talbetec.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;

import com.talbetec.R;
import com.talbetec.ui.EveryDayCouse;

/**
 * 一个Activity实现接口，参数为Activity和暂存顺序值，然后在动画执行完成的监听事件中做相应操作
 */
public class DisplayNextView implements Animation.AnimationListener {
	Activity activity;
	int order;
	Object obj;
	
	public DisplayNextView(Activity activity,int order) {
		this.activity=activity;
		this.order=order;
	}

	public void onAnimationStart(Animation animation) {
		
	}

	public void onAnimationEnd(Animation animation) {
		doSomethingOnEnd(order);
	}

	public void onAnimationRepeat(Animation animation) {
		
	}
	
	public void doSomethingOnEnd(int _order){
		switch (_order) {
		case 1:
			activity.getWindow().getDecorView().post(new SwapViews());
			break;
		case 4:
			activity.getWindow().getDecorView().post(new SwapViews());
			break;
		default:
			break;
		}
	}

	private class SwapViews implements Runnable {
		
		public void run() {
			switch (order) {
			case 1:
				// Opens EveryDayCouse with the extra "front" set to "First", kept out of the back
				// stack by FLAG_ACTIVITY_NO_HISTORY, with the fade and hold transition.
				Intent intent = new Intent();
				intent.setClass(activity, EveryDayCouse.class);
				Bundle bundle = new Bundle();
				bundle.putString("front", "First");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade, R.anim.hold);
				break;

			default:
				break;
			}
		}
	}
}
