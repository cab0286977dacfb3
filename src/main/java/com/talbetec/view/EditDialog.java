/*
 * Adds no dialog class of its own: its Builder extends ConfirmDialog's and installs a single-line
 * EditText as the custom content, so create shows the field below the message, and getInput reads
 * the field's current text.
 */
package com.talbetec.view;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 输入对话框：标题、一个输入框，以及取消/确定两个按钮
 */
public class EditDialog {

	public static class Builder extends ConfirmDialog.Builder {
		private EditText input;

		public Builder(Context context) {
			super(context);
			input = new EditText(context);
			input.setSingleLine(true);
			input.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			setContentView(input);
		}

		/**
		 * 输入框中的文字
		 */
		public String getInput() {
			return input.getText().toString();
		}
	}
}
