/*
 * Abstract activity base that declares view lookup, event binding and value setup hooks for
 * subclasses, and supplies toast shortcuts and a list-choice dialog builder.
 */
package com.talbetec.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {

	/**
	 * 查找视图
	 */

	public abstract void findViews();

	/**
	 * 设置监听事件
	 */

	public abstract void bindEvent();

	/**
	 * 初始化值
	 */
	public abstract void initValues();
	
	/**
	 * Optional hook; does nothing unless a subclass overrides it.
	 */
	public void loadData() {
	}
	
    public void makeTextShort(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    public void makeTextShort(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    public void makeTextLong(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
    
    /**
	 * 获取弹出选择框
	 * @param context
	 * @param title
	 * @param items
	 * @param dialogListener
	 */	
	public AlertDialog getPickDialog(Context context, int title, String[] items, DialogInterface.OnClickListener dialogListener) {
		// Builds a cancelable dialog whose item taps go to dialogListener; the dialog is only
		// created here, so the caller must call show().
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
		.setCancelable(true)
        .setItems(items, dialogListener);
        return builder.create();
	}
}
