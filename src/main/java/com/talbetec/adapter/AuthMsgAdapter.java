/*
 * Lists contacts, each with a user id, a name and an add-friend button. The backing list only
 * grows through addMessage and addMessageList, and null input to either is ignored. Tapping a
 * row's button disables it, then a background thread sends an XMPP subscribe presence to that
 * contact and adds a roster entry over the connection from BaseXmpp.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.RecentContact;
import com.talbetec.service.BaseXmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Adapter for showing a list of contacts with an add-friend button.
 */
public class AuthMsgAdapter extends BaseAdapter {

    /** The inflater. */
    protected LayoutInflater inflater;

	private Context mContext;

	protected List<RecentContact> contactList;

 

    public AuthMsgAdapter(Context context) {
    	mContext=context;
        this.inflater = LayoutInflater.from(context);
        contactList = new ArrayList<RecentContact>();
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public RecentContact getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<RecentContact> getContactList() {
		return contactList;
	}

	/**
     * 添加消息列表
     * 
     * @param contactList
     */
    public void addMessageList(List<RecentContact> contactList) {
        if (contactList != null) {
            // Appends to the entries already held, and duplicates are not filtered out.
            this.contactList.addAll(contactList);
            notifyDataSetChanged();
        }
    }
    
    /**
     * 添加消息
     * 
     * @param msg
     */
    public void addMessage(RecentContact msg) {
        if (msg != null) {
            contactList.add(msg);
            notifyDataSetChanged();
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
        	holder=new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.auth_list_item, null);
            holder.userAvatar = (ImageView) convertView
                    .findViewById(R.id.user_avatar);
            holder.userId = (TextView) convertView.findViewById(R.id.user_id);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.user_name);
            holder.support = (Button) convertView.findViewById(R.id.support);
            convertView.setTag(holder);
        }else{
        	holder=(ViewHolder) convertView.getTag();
        }
        final RecentContact msg = contactList.get(position);
        if (msg != null) {
            holder.userId.setText(msg.getUserId());
            // Smack's StringUtils.parseName keeps the part of the JID before the at sign, so only
            // the bare name is shown.
            holder.userName
                    .setText(StringUtils.parseName(msg.getUserName()));
            // A new listener on every bind makes the click use this row's user id, and a recycled
            // row's button is reset from another contact's tap.
            holder.support.setOnClickListener(new SupportListener(msg
                    .getUserId()));
            // Enabled state and label are reset on every bind because a recycled button may have
            // been disabled by an earlier tap.
            holder.support.setEnabled(true);
            holder.support.setText(R.string.contacts_add_back);
            //如果已经添加好友，按钮显示为按下状态
            if(msg.isFriend()){
            	holder.support.setPressed(true);
            }
        }
		return convertView;
	}
     
    public class ViewHolder {
        private ImageView userAvatar;
        private TextView userId;
        private TextView userName;
        private Button support;
    }
    
    
	/**
	* 按钮监听器
	*/
	public class SupportListener implements View.OnClickListener {
		/**
		 * The contact's JID, used both as the subscription target and as the roster entry's name.
		 */
		String jid;
		
		/**
		 * Passed as the only group of the new roster entry.
		 */
		String groupName;
		
		public SupportListener(String jid) {
			super();
			this.jid = jid;
		}

		/**
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			if (v instanceof Button) {
				Button support = (Button) v;
				// The button is disabled and relabelled before the request is sent, so repeat taps
				// send nothing more while the row is bound. It stays disabled even if sending fails.
				support.setEnabled(false);
				support.setText(R.string.supported);
				//发送添加好友请求
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						// Runs off the UI thread because sending packets and changing the roster
						// are network calls.
						try {
							XMPPConnection conn = BaseXmpp
									.getConnection(mContext);
							// Without a connection nothing is sent, and the button stays disabled.
							if (conn != null) {
								Presence subscribe = new Presence(
										Presence.Type.subscribe);
								// The subscribe presence asks the contact for permission to see
								// their presence. createEntry then stores them in the roster under
								// the same JID.
								subscribe.setTo(jid);
								conn
										.sendPacket(subscribe);
								Roster roster = conn.getRoster();
								roster.createEntry(jid,jid, new String[]{groupName});
							}
						} catch (XMPPException e) {
							e.printStackTrace();
						}
						// The result is not used, and onPostExecute does nothing.
						return null;
					}

					protected void onPostExecute(Integer i) {

					}
				}.execute();
			}
		}
		
	}
}
