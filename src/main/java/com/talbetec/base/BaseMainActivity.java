/*
 * Base for activities built on BaseActivityFrame that fetches an XMPP connection from BaseXmpp in
 * the background, always showing a cancelable progress dialog until the result reaches
 * onConnectionFinished.
 */
package com.talbetec.base;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talbetec.R;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.BaseActivityFrame;

import org.jivesoftware.smack.XMPPConnection;

public abstract class BaseMainActivity extends BaseActivityFrame {
	
	public BaseMainActivity(int title) {
		// The title resource id is handed straight to BaseActivityFrame.
		super(title);
	}
	
	/**
	 * 创建连接
	 */
	protected void asyncCreateXMPPConnection() {
		new CreateConnection().execute(null, null);
	}
	
	/**
	 * 完成连接之后
	 * @param connection
	 */
	protected abstract void onConnectionFinished(XMPPConnection connection);

	class CreateConnection extends AsyncTask<Void, Void, XMPPConnection> {
		private ProgressDialog process_dialog=null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike BaseConnectActivity there is no flag here; the dialog shows for every
			// connection attempt.
			if(process_dialog==null)
				process_dialog=ProgressDialog.show(BaseMainActivity.this, "", getString(R.string.connecting_server),  true, true);
		}

		@Override
		protected XMPPConnection doInBackground(Void... params) {
			return BaseXmpp.getConnection(BaseMainActivity.this);
		}

		@Override
		protected void onPostExecute(XMPPConnection result) {
			// Dismissed first so the callback runs with no dialog over the screen.
			closedProcessDialog();
			onConnectionFinished(result);
		}
		
		private void closedProcessDialog() {
			if(process_dialog!=null&&process_dialog.isShowing())
			process_dialog.dismiss();
		}
	}
}
