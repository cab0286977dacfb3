/*
 * Thin Dialog subclass that passes context and theme straight to Dialog and adds no behaviour.
 */
package com.talbetec.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 自定义样式的对话框，由ConfirmDialog的Builder创建
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}
}
