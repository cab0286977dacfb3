/*
 * Shows one of two dialog kinds, chosen by the type given to the constructor: a progress dialog,
 * or a confirm dialog whose OK and cancel buttons only close it. dismissDialog closes only the
 * progress dialog.
 */
package com.talbetec.tool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对一些对话框自定义类
 *
 */
public class DialogTools {
	public static final int PROGRESS_DIALOG = 0;//显示进度对话框
	
	public static final int CONFIRM_DIALOG = 1;//显示确认对话框
	
	int type;//显示对话框类型
	String title;//对话框标题
	String message;//对话框内容
	Context mContext;
	ProgressDialog mProgressDialog;
	AlertDialog.Builder mBuilder;
	
	/**
	 * 获取显示的对话框类型与内容
	 * @param context
	 * @param type 指定显示对话框类型
	 * @param title 要显示的对话框标题
	 * @param message 要显示的对话框内容
	 */
	public DialogTools(Context context,int type,String title,String message){
		mContext=context;
		this.type = type;
		this.title = title;
		this.message = message;
	}
	
	public void showDialog(){
		switch (type) {
		case PROGRESS_DIALOG:
			// Indeterminate and cancelable, with an empty title, so the stored title goes unused
			// here; each call replaces mProgressDialog, and dismissDialog reaches only the latest
			// one.
			mProgressDialog = ProgressDialog.show(mContext, "",
					message, true, true);
			break;
		case CONFIRM_DIALOG:
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setTitle(title)
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;

		// Any other type shows nothing.
		default:
			break;
		}
	}
	
	public void dismissDialog(){
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
	}
}
