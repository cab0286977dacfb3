/*
 * Support-library fragment base that declares setup hooks and fetches an XMPP connection from
 * BaseXmpp in a background task, delivering it to onConnectionFinished on the UI thread without
 * any progress dialog. Toasts and the connection both use the hosting activity as context.
 */
package com.talbetec.base;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.talbetec.service.BaseXmpp;

import org.jivesoftware.smack.XMPPConnection;

public abstract class BaseConnectFragment extends Fragment {

	/**
	 * 查找视图
	 */

	protected abstract void findViews();

	/**
	 * 设置监听事件
	 */

	protected abstract void bindEvent();

	/**
	 * 初始化值
	 */
	protected abstract void initValues();
	
	/**
	 * 完成连接之后
	 */
	protected abstract void onConnectionFinished(XMPPConnection connection);
	
	/**
	 * 创建连接
	 */
	protected void asyncCreateXMPPConnection() {
		new CreateConnection().execute(null, null);
	}
	
	protected void loadData() {}
	
    public void makeTextShort(String value) {
        // getActivity() is null once the fragment is detached, so these toasts need the fragment
        // to be attached.
        Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
    }

    public void makeTextShort(int resid) {
        Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT).show();
    }

    public void makeTextLong(String value) {
        Toast.makeText(getActivity(), value, Toast.LENGTH_LONG).show();
    }

	class CreateConnection extends AsyncTask<Void, Void, XMPPConnection> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected XMPPConnection doInBackground(Void... params) {
			// Reads the host activity from the worker thread.
			return BaseXmpp.getConnection(getActivity());

		}

		@Override
		protected void onPostExecute(XMPPConnection result) {
			onConnectionFinished(result);
		}
		
	}
}
