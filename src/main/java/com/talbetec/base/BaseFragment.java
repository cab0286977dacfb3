/*
 * Support-library fragment base declaring view lookup, event binding and value setup hooks, with
 * toast shortcuts and a list-choice dialog builder.
 */
package com.talbetec.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {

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
	
	public void loadData() {
	}
	
    /**
     * Toasts use getActivity() as context, which is null when the fragment is not attached.
     */
    public void makeTextShort(String value) {
        Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
    }

    public void makeTextShort(int resid) {
        Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT).show();
    }

    public void makeTextLong(String value) {
        Toast.makeText(getActivity(), value, Toast.LENGTH_LONG).show();
    }
    
    /**
	 * 获取弹出选择框
	 * @param context
	 * @param title
	 * @param items
	 * @param dialogListener
	 */	
	public AlertDialog getPickDialog(Context context, int title, String[] items, DialogInterface.OnClickListener dialogListener) {
		// Uses the given context rather than the fragment's activity; the dialog is cancelable and
		// must be shown by the caller.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
		.setCancelable(true)
        .setItems(items, dialogListener);
        return builder.create();
	}
}
