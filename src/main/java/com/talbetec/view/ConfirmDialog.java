/*
 * Builder-based dialog: the setters store resolved strings, a custom view and two optional
 * listeners, and create inflates confirm_dialog, fills it and attaches it to a new ConfirmDialog
 * with CustomDialogTheme. Each button and the message row is shown only when its text was given,
 * and the custom view replaces whatever the content container held.
 */
package com.talbetec.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbetec.R;

/**
 * 确认对话框：标题、提示信息或自定义内容，以及取消/确定两个按钮
 */
public class ConfirmDialog extends CustomDialog {

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Every field starts null; a null text hides its row in create, while a null title is passed
	 * to setText as it is.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			// Resource ids are resolved at once with the builder's context, so only the resulting
			// strings are kept.
			this.title = context.getString(title);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public ConfirmDialog create() {
			LayoutInflater inflater = LayoutInflater.from(context);
			final ConfirmDialog dialog = new ConfirmDialog(context,
					R.style.CustomDialogTheme);
			View layout = inflater.inflate(R.layout.confirm_dialog, null);

			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);

			Button positive = (Button) layout.findViewById(R.id.dialog_positive);
			if (positiveButtonText != null) {
				positive.setText(positiveButtonText);
				positive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With a listener set, the click does not dismiss the dialog; the listener
						// receives the dialog and has to close it itself. Without one, the click
						// only dismisses.
						if (positiveButtonClickListener != null) {
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						} else {
							dialog.dismiss();
						}
					}
				});
			} else {
				// A button whose setter was never called keeps a null text and is removed from the
				// layout.
				positive.setVisibility(View.GONE);
			}

			Button negative = (Button) layout.findViewById(R.id.dialog_negative);
			if (negativeButtonText != null) {
				negative.setText(negativeButtonText);
				negative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						} else {
							dialog.dismiss();
						}
					}
				});
			} else {
				negative.setVisibility(View.GONE);
			}

			TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
			if (message != null) {
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}
			// 自定义内容放在提示信息下面
			if (contentView != null) {
				LinearLayout content = (LinearLayout) layout.findViewById(R.id.dialog_content);
				// A view can have only one parent, so calling create twice with the same content
				// view fails at addView.
				content.removeAllViews();
				content.addView(contentView);
			}

			// Width fills the dialog window and height follows the content.
			dialog.setContentView(layout, new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			return dialog;
		}
	}
}
