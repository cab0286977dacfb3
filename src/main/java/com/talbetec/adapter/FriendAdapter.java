/*
 * Feeds an expandable friend roster in which each MyRosterGroup is a group row and its UserEntity
 * users are child rows. A group row shows the group's name, an online figure and a new-message
 * badge. Each child bind shows a display name and signature, makes the avatar open FriendInfo, and
 * starts a LoadAvatar task. That task first shows a rounded default image, then fetches the
 * friend's vCard avatar over the XMPP connection on a background thread, rounds it and greys it
 * for unavailable friends. toRoundCorner shapes both the default and the fetched images, and
 * loadUserAvatar does the blocking fetch.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.modle.MyRosterGroup;
import com.talbetec.modle.UserEntity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.ui.FriendInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 好友列表适配器
 */
public class FriendAdapter extends BaseExpandableListAdapter{
    protected Context mContext;
    /**
     * Held by reference: updateData swaps in the caller's list, so changes the caller makes to it
     * appear after the next notify.
     */
    private List<MyRosterGroup> mGroupData;
    private LayoutInflater mInflater;
	private static final String TAG = "FriendAdapter";
  
    public FriendAdapter(Context context) {
        mContext = context;
        mGroupData = new ArrayList<MyRosterGroup>();
        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Keeps a reference to the given list rather than a copy, after clearing the list it held
     * before (unless that is the given list).
     */
    public void updateData(final List<MyRosterGroup> groups){
        if (groups != mGroupData) {
        	mGroupData.clear();
        }
        mGroupData = groups;
        notifyDataSetChanged();
        
    }
     
    public int getGroupCount() {
        return mGroupData.size();
    }

    /*获取点击的组对应项的人数*/
    public int getChildrenCount(int groupPosition) {
        // The child count is the group's own getGroupCount value, while getChild reads entries of
        // getUsers() by index.
        return mGroupData.get(groupPosition).getGroupCount();
    }
  
    /*获取组下相应的MyRosterGroup实例*/
    public MyRosterGroup getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }
  
    public UserEntity getChild(int groupPosition, int childPosition) {
    	MyRosterGroup group = mGroupData.get(groupPosition);
    	// A null group entry yields a null child.
    	if(group!=null){
    		return group.getUsers().get(childPosition);
    	}
        return null;
    }
  
    /*获取组ID*/
    public long getGroupId(int groupPosition) {
        return 0;
    }
  
    /*获取组下人的ID*/
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    public boolean hasStableIds() {
        return true;
    }

    /*自定义view设置组视图，可以设置组的图标等表演状态的操作*/
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
    	View mView  = convertView;
        if (mView == null) {
        	// Inflated only when no row is recycled; the views are looked up on every bind because
        	// no holder is kept.
        	mView = mInflater.inflate(R.layout.group_view, null);
        }
        MyRosterGroup info = getGroup(groupPosition);
        TextView groupName = (TextView) mView.findViewById(R.id.groupname);
        TextView onlineno = (TextView) mView.findViewById(R.id.onlineno);
        groupName.setText(info.getGroupName());
        onlineno.setText(info.getOnlineTotalPercent());
        ImageView chat_paopao = (ImageView)mView.findViewById(R.id.chat_paopao);
        // INVISIBLE rather than GONE keeps the badge's space, so the row layout doesn't shift when
        // messages arrive.
        if(info.hasNewMsg()){
        	chat_paopao.setVisibility(View.VISIBLE);
        }else{
        	chat_paopao.setVisibility(View.INVISIBLE);
        }
        return mView;
    }
  
    /*展开的子项视图*/
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View mView  = convertView;
        if (mView == null) {
        	mView  = mInflater.inflate(R.layout.friend_list_item, null);
        }
        final UserEntity user = getChild(groupPosition, childPosition);
        ImageView avatar = (ImageView)mView.findViewById(R.id.user_avatar);
        // Starts one avatar task per bind; the default avatar is shown until the task finishes.
        // The tag keeps a late task from setting its avatar on a row recycled for another friend.
        avatar.setTag(user.getJid());
        new LoadAvatar(avatar, user.getJid(), user.getStatus()).execute();
        avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent info = new Intent(mContext, FriendInfo.class);
				info.putExtra("userId", user.getJid());
				// The group name is read at click time from the list held then, not from the list
				// held at bind time.
				info.putExtra("groupName", mGroupData.get(groupPosition).getGroupName());
				mContext.startActivity(info);
				
			}
		});
        TextView userName = ((TextView)mView.findViewById(R.id.nickname));
        // A non-empty name containing "@" is cut by parseName to the part before it, so user@host
        // shows user. A non-empty name without "@" shows as is, and a null or empty name falls
        // back to the same cut of the jid.
        if(user.getName() != null && user.getName().length() > 0){
        	if(user.getName() .contains("@")){
        		userName.setText(StringUtils.parseName(user.getName()));
        	}else{
        		userName.setText(user.getName());
        	}
	    }else{
	    	userName.setText(StringUtils.parseName(user.getJid()));
	    }
        
        TextView sign = ((TextView)mView.findViewById(R.id.signature));
        sign.setText(user.getSignature());
        return mView;
    }
  
    /**
     * This is a blocking network call, so it runs from LoadAvatar.doInBackground. It returns null
     * when the vCard has no avatar, when the bytes don't decode, or when loading throws; errors
     * are only logged.
     */
    public Bitmap loadUserAvatar(XMPPConnection connection, String jid){
		Bitmap bit = null;
		VCard vcard = new VCard();
		try {
			vcard.load(connection, jid);
			byte[] avatar = vcard.getAvatar();
			if(avatar != null){
				bit = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
			}
		} catch (XMPPException e) {
			Log.v(TAG,  "loadUserAvatar XMPPException =" +  e.getMessage());
		} catch (Exception e){
			Log.v(TAG,  "loadUserAvatar Exception =" +  e.getMessage());
		}
    	
    	return bit;
    }
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    } 
    /**
     * Copies the bitmap into a new ARGB_8888 bitmap of the same size, keeping only the pixels
     * inside an oval. A rounded rect whose x and y radii are half the width and height fills the
     * bounds as an ellipse; for example, 100x80 gives radii 50 and 40. SRC_IN then draws the
     * source only where that opaque shape lies, leaving the corners transparent. The halves use
     * integer division, so a width of 101 gives a radius of 50.
     */
    public Bitmap toRoundCorner(Bitmap bitmap){
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        Bitmap output = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(output);  
  
        // Only this color's full alpha matters, because SRC_IN replaces its RGB with the bitmap's
        // pixels.
        final int color = 0xff424242;      
        final Paint paint = new Paint();
        // Turns on anti-aliasing and bitmap filtering for all drawing on this canvas, which
        // smooths the oval edge.
        final PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);  
        final Rect rect = new Rect(0, 0, width, height);  
        final RectF rectF = new RectF(rect);  
        final float roundPx = width/2;  
        final float roundPy = height/2;    
        paint.setAntiAlias(true);  
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);  
        paint.setColor(color);  
        canvas.drawRoundRect(rectF, roundPx, roundPy, paint);  
  
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawBitmap(bitmap, rect, rect, paint);  
        return output;
    }
    
    /**
     * 加载用户头像
     *
     */
    class LoadAvatar extends AsyncTask<Void,Void,Drawable>{
    	/**
    	 * The ImageView the task writes to; onPostExecute compares its tag with jid before
    	 * writing.
    	 */
    	final ImageView avatar;
        final String jid;
        final Presence.Type onlineType;
    	public LoadAvatar(ImageView avatar, String jid, Presence.Type onlineType){
    		this.avatar = avatar;
    		this.jid = jid;
    		this.onlineType = onlineType;
    	}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            //设置默认头像
			Bitmap defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.user_avatar_default);
            avatar.setImageBitmap(toRoundCorner(defaultImage));
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable drawable = null;
            Bitmap bit = loadUserAvatar(BaseXmpp.getConnection(mContext), jid);
            if(bit != null){
            	Bitmap roundCorner = toRoundCorner(bit);
                drawable = new BitmapDrawable(mContext.getResources(), roundCorner);
                //设置灰度
                if (onlineType == Presence.Type.unavailable){
                   	// mutate gives the drawable its own state, so the grey filter does not spread
                   	// to other drawables sharing it. Zero saturation turns the avatar greyscale
                   	// for an unavailable friend.
                   	drawable = drawable.mutate();
                    ColorMatrix cm = new ColorMatrix();	
                    cm.setSaturation(0);
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                    drawable.setColorFilter(cf);
                }else if(onlineType == Presence.Type.subscribe){
                	
                }else if(onlineType == Presence.Type.unsubscribe){
                	
                }                
            }
			return drawable;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
            // A null result, or a row now bound to another friend, leaves the avatar in place.
            if(result != null && jid.equals(avatar.getTag())){
                avatar.setImageDrawable(result);
            }
		}    	
    }
}
