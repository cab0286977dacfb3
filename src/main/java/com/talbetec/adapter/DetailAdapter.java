/*
 * Backs a chat ListView with a list of MessageEntity objects and draws each one as one of eight
 * row kinds: text, image, voice or location. Each kind has a left form for the other party's
 * layouts and a right form for the user's own. getItemViewType turns each message's layout id into
 * a type, and getView either inflates a row through createView or reuses one whose holder sits in
 * its tag, then fills it through the shared holder fields. Avatars come from XMPP vCards through
 * the LoadAvatar task, are cached in myAvatar and friendAvatar, and are clipped round by
 * toRoundCorner. Click listeners open images, maps, voice playback, a friend's profile, or a
 * copy/share/search menu.
 */
package com.talbetec.adapter;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.R;
import com.talbetec.modle.MessageEntity;
import com.talbetec.service.BaseXmpp;
import com.talbetec.tool.Config;
import com.talbetec.tool.LogUtils;
import com.talbetec.tool.SharePreferenceUtil;
import com.talbetec.tool.SmileyParser;
import com.talbetec.tool.StringUtils;
import com.talbetec.ui.FriendInfo;
import com.talbetec.ui.PersonnelLocation;
import com.talbetec.ui.TalkMessageImageView;
import com.talbetec.view.MenuPopView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

public class DetailAdapter extends BaseAdapter {
	private static final String TAG = LogUtils.makeLogTag(DetailAdapter.class);
	/**
	 * Backing list. setData replaces it with the caller's own list object, so later addMessage and
	 * clearData calls change that list too.
	 */
	private List<MessageEntity> messageList;
	/**
	 * Message of the row getView is filling. It is overwritten on each getView call and only read
	 * within that call.
	 */
	private MessageEntity entity;
	private Context mContext;
	private ImageView talkImage;
	private ImageView talkImages;
	public static boolean isClick = false;
	private View list_say_null;
	/**
	 * Smiley parser used for both text row kinds; createView sets it whenever it builds a text
	 * row.
	 */
	private SmileyParser parser;
	/**
	 * Row type ids returned by getItemViewType. They must stay within 0..7 to match
	 * getViewTypeCount, because the ListView keeps one recycling pool per type.
	 */
	private static final int TYPE_LEFT_TEXT 		= 0;
	private static final int TYPE_RIGHT_TEXT 		= 1;
	private static final int TYPE_LEFT_IMG 			= 2;
	private static final int TYPE_RIGHT_IMG 		= 3;
	private static final int TYPE_LEFT_VOICE 		= 4;
	private static final int TYPE_RIGHT_VOICE 		= 5;
	private static final int TYPE_LEFT_LOCATION 	= 6;
	private static final int TYPE_RIGHT_LOCATION 	= 7;
	private MenuPopView pop;
	private String groupName;
	private String selectedText;
	/**
	 * One holder field per row kind, shared by all rows. getView points the matching field at the
	 * holder of the row it is filling and then fills through that field, so both steps must stay
	 * within the same call.
	 */
	ViewHolderMsgLeft 		viewHolderMsgLeft 		= null;
	ViewHolderMsgRight 		viewHolderMsgRight 		= null;
	ViewHolderImgLeft 		viewHolderImgLeft 		= null;
	ViewHolderImgRight 		viewHolderImgRight 		= null;
	ViewHolderVoiceLeft 	viewHolderVoiceLeft 	= null;
	ViewHolderVoiceRight 	viewHolderVoiceRight 	= null;
	ViewHolderLocationLeft 	viewHolderLocationLeft 	= null;
	ViewHolderLocationRight viewHolderLocationRight = null;
	private SharePreferenceUtil share;
	/**
	 * Cached avatar of the signed-in user, set by a LoadAvatar of type 1. While it is null, each
	 * right-side row drawn starts its own load.
	 */
	private Bitmap myAvatar;
	/**
	 * Cached avatar of the other party, set by a LoadAvatar of type 2. Every left-side row uses
	 * this one bitmap.
	 */
	private Bitmap friendAvatar;
	/**
	 * Starts with an empty list, so getCount is 0 before setData. The preferences give the user's
	 * own jid for avatar loading.
	 */
	public DetailAdapter(Context context) {
		mContext = context;
		messageList = new ArrayList<MessageEntity>();
		share = new SharePreferenceUtil(mContext, Config.SHARE_FILE);
	}

	/**
	 * Keeps the list as given, without copying it, and redraws.
	 */
	public void setData(List<MessageEntity> cMessageList) {
		messageList = cMessageList;
		this.notifyDataSetChanged();
	}

	/**
	 * Scrolls to the last message and then redraws. With no messages, the selection index passed
	 * is -1.
	 */
	public void notifyList(ListView list){
		list.setSelection(messageList.size() - 1);
		this.notifyDataSetChanged();
	}
	/**
	 * Prefetches both avatars with no target view, so the results only fill myAvatar and
	 * friendAvatar. Rows drawn after the results arrive skip their own loads.
	 */
	public void initUserAvatar(String friendJid){
		LoadAvatar loadUserAvatar = new LoadAvatar(null, StringUtils.parseBareAddress(share.getJid()), 1);
		loadUserAvatar.execute();
		LoadAvatar loadHisAvatar = new LoadAvatar(null, StringUtils.parseBareAddress(friendJid), 2);
		loadHisAvatar.execute();
		
	}
	/**
	 * Appends the message and redraws at once.
	 */
	public void addMessage(MessageEntity message){
		if(messageList != null){
			messageList.add(message);
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Neither this method nor clearData redraws, so the caller must follow with
	 * notifyDataSetChanged or notifyList.
	 */
	public void addMessageList(List<MessageEntity> cMessageList){
		messageList.addAll(cMessageList);
	}
	
	public void clearData(){
		messageList.clear();
	}
	@Override
	public int getCount() {
		return messageList.size();
	}

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns the position itself, not the message; read the list to get the entity.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private void initLayout() {

	}
	/**
	 * Inflates the layout for a row type, stores a new holder in the view's tag for reuse, and
	 * returns the view. For a type outside 0..7 no case matches and null is returned.
	 */
	private View createView(int type, int position){
		View convertView = null;
		switch(type){
		case TYPE_LEFT_TEXT:
			viewHolderMsgLeft = new ViewHolderMsgLeft();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_he_item, null);
			viewHolderMsgLeft.messageTextContent 	= (TextView)convertView.findViewById(R.id.tv_content);
			viewHolderMsgLeft.messageTime 			= (TextView)convertView.findViewById(R.id.tv_time);
			viewHolderMsgLeft.messageUser 			= (TextView)convertView.findViewById(R.id.user_name);
			viewHolderMsgLeft.messageHead 			= (ImageView)convertView.findViewById(R.id.user_image);
			// Text rows need the smiley parser, so it is set up here before getView fills in the
			// text.
			SmileyParser.init(mContext);
			parser = SmileyParser.getInstance();
			convertView.setTag(viewHolderMsgLeft);
			break;
		case TYPE_RIGHT_TEXT:
			viewHolderMsgRight = new ViewHolderMsgRight();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_me_item, null);
			viewHolderMsgRight.messageTextContent 	= (TextView)convertView.findViewById(R.id.tv_content);
			viewHolderMsgRight.messageTime 			= (TextView)convertView.findViewById(R.id.tv_time);
			viewHolderMsgRight.messageHead 			= (ImageView)convertView.findViewById(R.id.user_image);
			SmileyParser.init(mContext);
			parser = SmileyParser.getInstance();
			convertView.setTag(viewHolderMsgRight);
			break;
		case TYPE_LEFT_IMG:
			viewHolderImgLeft = new ViewHolderImgLeft();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_he_image, null);
			viewHolderImgLeft.messageImgContent 	= (ImageView)convertView.findViewById(R.id.messagegedetail_image);
			viewHolderImgLeft.messageTime 			= (TextView)convertView.findViewById(R.id.talk_time);
			viewHolderImgLeft.messageHead 			= (ImageView)convertView.findViewById(R.id.user_image);
			convertView.setTag(viewHolderImgLeft);
			// The position bound here is only the row's first position; getView binds a fresh
			// listener with the current position on every fill.
			viewHolderImgLeft.messageImgContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		case TYPE_RIGHT_IMG:
			viewHolderImgRight = new ViewHolderImgRight();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_me_image, null);
			viewHolderImgRight.messageImgContent 	= (ImageView)convertView.findViewById(R.id.messagegedetail_image);
			viewHolderImgRight.messageTime 			= (TextView)convertView.findViewById(R.id.talk_time);
			viewHolderImgRight.messageHead 			= (ImageView)convertView.findViewById(R.id.user_image);
			convertView.setTag(viewHolderImgRight);
			viewHolderImgRight.messageImgContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		case TYPE_LEFT_VOICE:
			viewHolderVoiceLeft = new ViewHolderVoiceLeft();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_he_voice, null);
			viewHolderVoiceLeft.messageVoiceContent = (Button)convertView.findViewById(R.id.talkmessage_voice);
			viewHolderVoiceLeft.messageTime 		= (TextView)convertView.findViewById(R.id.talk_time);
			viewHolderVoiceLeft.messageHead 		= (ImageView)convertView.findViewById(R.id.user_image);
			convertView.setTag(viewHolderVoiceLeft);
			viewHolderVoiceLeft.messageVoiceContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		case TYPE_RIGHT_VOICE:
			viewHolderVoiceRight = new ViewHolderVoiceRight();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_me_voice, null);
			viewHolderVoiceRight.messageVoiceContent = (Button)convertView.findViewById(R.id.talkmessage_voice);
			viewHolderVoiceRight.messageTime 		= (TextView)convertView.findViewById(R.id.talk_time);
			viewHolderVoiceRight.messageHead 		= (ImageView)convertView.findViewById(R.id.user_image);
			convertView.setTag(viewHolderVoiceRight);
			viewHolderVoiceRight.messageVoiceContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		case TYPE_LEFT_LOCATION:
			viewHolderLocationLeft = new ViewHolderLocationLeft();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_he_location, null);
			viewHolderLocationLeft.messageLocationContent 	= (Button)convertView.findViewById(R.id.messagegedetail_location);
			viewHolderLocationLeft.messageTime 				= (TextView)convertView.findViewById(R.id.talk_time);
			viewHolderLocationLeft.messageHead 				= (ImageView)convertView.findViewById(R.id.user_image);
			convertView.setTag(viewHolderLocationLeft);
			viewHolderLocationLeft.messageLocationContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		case TYPE_RIGHT_LOCATION:
			viewHolderLocationRight = new ViewHolderLocationRight();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_say_me_location, null);
			viewHolderLocationRight.messageLocationContent 	= (Button)convertView.findViewById(R.id.messagegedetail_location);
			viewHolderLocationRight.messageTime 			= (TextView)convertView.findViewById(R.id.talk_time);
			viewHolderLocationRight.messageHead 			= (ImageView)convertView.findViewById(R.id.user_image);
			convertView.setTag(viewHolderLocationRight);
			viewHolderLocationRight.messageLocationContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		}
	  return convertView;
}
	/**
	 * Must be one more than the largest TYPE_ value, here 7 + 1.
	 */
	public int getViewTypeCount(){
		return 8;
	}
	
	/**
	 * Maps the message's layout resource id to a row type. For example, R.layout.list_say_me_voice
	 * gives TYPE_RIGHT_VOICE (5), and any id not listed gives -1.
	 */
	public int getItemViewType(int position){
		int type = -1;
		switch(this.messageList.get(position).getMsgLayoutID()){
		case R.layout.list_say_he_item:
			type = TYPE_LEFT_TEXT;
			break;
		case R.layout.list_say_me_item:
			type = TYPE_RIGHT_TEXT;
			break;
		case R.layout.list_say_he_image:
			type = TYPE_LEFT_IMG;
			break;
		case R.layout.list_say_me_image:
			type = TYPE_RIGHT_IMG;
			break;
		case R.layout.list_say_he_voice:
			type = TYPE_LEFT_VOICE;
			break;
		case R.layout.list_say_me_voice:
			type = TYPE_RIGHT_VOICE;
			break;
		case R.layout.list_say_he_location:
			type = TYPE_LEFT_LOCATION;
			break;
		case R.layout.list_say_me_location:
			type = TYPE_RIGHT_LOCATION;
			break;
		default:
			break;
	    }
		return type;
	}

	/**
	 * Builds or reuses the row view, then fills it for the message at position. Each avatar comes
	 * from its cache when present; otherwise a LoadAvatar is started for the holder's image view,
	 * which first shows the default image.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		entity = messageList.get(position);
		int type = this.getItemViewType(position);
		// A fresh view gets its holder from createView, which also assigns the shared holder field
		// for this type.
		if(convertView == null){
			convertView = createView(type, position);
		}else{
			// A recycled view always has the same type as the requested one, since the ListView
			// pools views by getItemViewType, so the tag cast matches.
			switch(type){
			case TYPE_LEFT_TEXT:
				viewHolderMsgLeft = (ViewHolderMsgLeft)convertView.getTag();
				break;
			case TYPE_RIGHT_TEXT:
				viewHolderMsgRight = (ViewHolderMsgRight)convertView.getTag();
				break;
			case TYPE_LEFT_IMG:
				viewHolderImgLeft = (ViewHolderImgLeft)convertView.getTag();
				break;
			case TYPE_RIGHT_IMG:
				viewHolderImgRight = (ViewHolderImgRight)convertView.getTag();
				break;
			case TYPE_LEFT_VOICE:
				viewHolderVoiceLeft = (ViewHolderVoiceLeft)convertView.getTag();
				break;
			case TYPE_RIGHT_VOICE:
				viewHolderVoiceRight = (ViewHolderVoiceRight)convertView.getTag();
				break;
			case TYPE_LEFT_LOCATION:
				viewHolderLocationLeft = (ViewHolderLocationLeft)convertView.getTag();
				break;
			case TYPE_RIGHT_LOCATION:
				viewHolderLocationRight = (ViewHolderLocationRight)convertView.getTag();
				break;
			}
			
		}
		// Any exception while filling the row is logged, and the row is returned as far as it got.
		try{
		switch(type){
		case TYPE_LEFT_TEXT:
			// Left text rows also show the sender's name parsed from msgTo, and a null content is
			// shown as an empty string.
			viewHolderMsgLeft.messageTime.setText(entity.getMsgTime());
			viewHolderMsgLeft.messageUser.setText(StringUtils.parseName(entity.getMsgTo()));
			viewHolderMsgLeft.messageTextContent.setText(parser.addSmileySpans((entity.getMsgContent()==null
					?"":entity.getMsgContent())));
			// Until friendAvatar is loaded, each left row drawn starts its own vCard fetch for
			// msgTo.
			if(friendAvatar != null){
				viewHolderMsgLeft.messageHead.setImageBitmap(toRoundCorner(friendAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderMsgLeft.messageHead, entity.getMsgTo(), 2);
				loadUserAvatar.execute();
			}
			// The tag carries the id that avatarListener passes to FriendInfo; only left text rows
			// get this avatar click.
			viewHolderMsgLeft.messageHead.setTag(entity.getMsgTo());
			viewHolderMsgLeft.messageHead.setOnClickListener(avatarListener);
			viewHolderMsgLeft.messageTextContent.setOnClickListener(contentClickListener);
			break;
		case TYPE_RIGHT_TEXT:
			viewHolderMsgRight.messageTime.setText(entity.getMsgTime());
			// Falls back to the shared parser instance if the field was not set earlier.
			if(parser==null){
				parser = SmileyParser.getInstance();
			}
			if(myAvatar != null){
				viewHolderMsgRight.messageHead.setImageBitmap(toRoundCorner(myAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderMsgRight.messageHead, StringUtils.parseBareAddress(share.getJid()), 1);
				loadUserAvatar.execute();
			}
			viewHolderMsgRight.messageTextContent.setText(parser.addSmileySpans(entity.getMsgContent()));
			viewHolderMsgRight.messageTextContent.setOnClickListener(contentClickListener);
			break;
		case TYPE_LEFT_IMG: {
			// Here the message content is a local file path. The picture is decoded scaled down
			// toward a 200 by 200 target.
			Bitmap picture = decodeBitmapFromFile(entity.getMsgContent(), 200, 200);
			viewHolderImgLeft.messageImgContent.setImageBitmap(picture);
			viewHolderImgLeft.messageTime.setText(entity.getMsgTime());
			// Rebound on every fill, so a recycled view opens the message it now shows rather than
			// the one it was first made for.
			viewHolderImgLeft.messageImgContent.setOnClickListener(new ItemOnClickListener(position));
			if(friendAvatar != null){
				viewHolderImgLeft.messageHead.setImageBitmap(toRoundCorner(friendAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderImgLeft.messageHead, entity.getMsgTo(), 2);
				loadUserAvatar.execute();
			}

			break;
		}
		case TYPE_RIGHT_IMG: {
			if(myAvatar != null){
				viewHolderImgRight.messageHead.setImageBitmap(toRoundCorner(myAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderImgRight.messageHead, StringUtils.parseBareAddress(share.getJid()), 1);
				loadUserAvatar.execute();
			}
			Bitmap picture = decodeBitmapFromFile(entity.getMsgContent(), 200, 200);
			viewHolderImgRight.messageImgContent.setImageBitmap(picture);
			viewHolderImgRight.messageTime.setText(entity.getMsgTime());
			viewHolderImgRight.messageImgContent.setOnClickListener(new ItemOnClickListener(position));

			break;
		}
		case TYPE_LEFT_VOICE:
			if(friendAvatar != null){
				viewHolderVoiceLeft.messageHead.setImageBitmap(toRoundCorner(friendAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderVoiceLeft.messageHead, entity.getMsgTo(), 2);
				loadUserAvatar.execute();
			}
			viewHolderVoiceLeft.messageTime.setText(entity.getMsgTime());
			viewHolderVoiceLeft.messageVoiceContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		case TYPE_RIGHT_VOICE:
			
			if(myAvatar != null){
				viewHolderVoiceRight.messageHead.setImageBitmap(toRoundCorner(myAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderVoiceRight.messageHead, StringUtils.parseBareAddress(share.getJid()), 1);
				loadUserAvatar.execute();
			}
			viewHolderVoiceRight.messageVoiceContent.setOnClickListener(new ItemOnClickListener(position));
			viewHolderVoiceRight.messageTime.setText(entity.getMsgTime());
			break;
		case TYPE_LEFT_LOCATION:
			if(friendAvatar != null){
				viewHolderLocationLeft.messageHead.setImageBitmap(toRoundCorner(friendAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderLocationLeft.messageHead, entity.getMsgTo(), 2);
				loadUserAvatar.execute();
			}
			viewHolderLocationLeft.messageLocationContent.setOnClickListener(new ItemOnClickListener(position));
			break;
		case TYPE_RIGHT_LOCATION:
			
			if(myAvatar != null){
				viewHolderLocationRight.messageHead.setImageBitmap(toRoundCorner(myAvatar));
			}else{
				LoadAvatar loadUserAvatar = new LoadAvatar(viewHolderLocationRight.messageHead, StringUtils.parseBareAddress(share.getJid()), 1);
				loadUserAvatar.execute();
			}
			viewHolderLocationRight.messageLocationContent.setOnClickListener(new ItemOnClickListener(position));
			break;
			default:
				break;
		}
		}catch (Exception e) {
			// Only the exception message is logged; the partly filled convertView is still
			// returned below.
			Log.v(TAG, "getView Exception =" + e.getMessage());
		}
		return convertView;
	}

	/**
	 * Picks a decode step from the size read in the bounds pass. For an image 800 wide and 600
	 * high with a 200 by 200 target, heightRatio is round(600/200) = 3, widthRatio is
	 * round(800/200) = 4, and the smaller, 3, is returned. An image within both limits gives 1,
	 * meaning no scaling.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, 
			int reqWidth, int reqHeight) {  
		final int height = options.outHeight;  
		final int width = options.outWidth;  
		int inSampleSize = 1;  
		if (height > reqHeight || width > reqWidth) {  
			final int heightRatio = Math.round((float) height/ (float) reqHeight);  
			final int widthRatio = Math.round((float) width / (float) reqWidth);  
			// Taking the smaller ratio scales less. In the example, the decoded image is about 266
			// by 200, so it stays at or above the target on both sides.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}  
		return inSampleSize;  
	}  

	/**
	 * The file at path is decoded twice. The first pass, with inJustDecodeBounds set, only
	 * fills outWidth and outHeight without allocating pixels. The flag must be cleared before the
	 * second pass, or that pass returns no bitmap.
	 */
	public static Bitmap decodeBitmapFromFile(String path, int reqWidth,
			int reqHeight) {  
		final BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true;  
		BitmapFactory.decodeFile(path, options);  
		options.inSampleSize = calculateInSampleSize(options, reqWidth,  
				reqHeight);  
		// Decode bitmap with inSampleSize set  
		options.inJustDecodeBounds = false;  
		return BitmapFactory.decodeFile(path, options);  
	}
	public class ViewHolder {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private TextView messageTextContent;
		private ImageView messageImgContent;
		private Button messageVoiceContent;
		private Button messageLocationContent;
	}
	/**
	 * Each holder keeps the views found in createView, so reused rows skip the findViewById
	 * lookups; each kind keeps only the views its layout fills.
	 */
	public class ViewHolderMsgLeft {
		private ImageView messageHead;
		private TextView messageUser;
		private TextView messageTime;
		private ImageView messageState;
		private TextView messageTextContent;
	}
	public class ViewHolderMsgRight {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private TextView messageTextContent;
	}
	public class ViewHolderImgLeft  {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private ImageView messageImgContent;
	}
	public class ViewHolderImgRight  {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private ImageView messageImgContent;
	}
	public class ViewHolderVoiceLeft  {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private Button messageVoiceContent;
	}
	public class ViewHolderVoiceRight  {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private Button messageVoiceContent;
	}
	public class ViewHolderLocationLeft  {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private Button messageLocationContent;
	}
	public class ViewHolderLocationRight {
		private ImageView messageHead;
		private TextView messageTime;
		private ImageView messageState;
		private Button messageLocationContent;
	}
	/**
	 * Opens the friend whose id the tapped avatar was tagged with.
	 */
	View.OnClickListener avatarListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent info = new Intent(mContext, FriendInfo.class);
			info.putExtra("userId", (String) v.getTag());
			// The profile screen also gets the current groupName, which setGroupName provides.
			info.putExtra("groupName", groupName);
			mContext.startActivity(info);
		}
	};
	/**
	 * Shows a copy/share/search menu anchored at the tapped message text. The view is cast to
	 * TextView, so this listener is only set on text content views. The new popup replaces pop,
	 * which ItemClickListener uses to dismiss it.
	 */
	View.OnClickListener contentClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			pop = new MenuPopView(mContext,
					R.layout.menu_copy_item);
			pop.setItemOnClickListener(new ItemClickListener(
					(TextView) v));
			pop.showPopView(v);
		}
	};
	/**
	 * Handles the menu buttons for the text view it was made for. Each action first dismisses the
	 * popup held in pop and copies the text into selectedText.
	 */
	public class ItemClickListener implements View.OnClickListener {
		TextView text;
		public ItemClickListener(TextView text) {
			this.text = text;
		}
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_copy:
				pop.dismissPopView();
				selectedText = text.getText().toString();
				// Puts the message text on the clipboard and echoes it in a toast.
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(selectedText);
				Toast.makeText(mContext, selectedText,
						Toast.LENGTH_SHORT).show();
				break;
			// Sends the text as plain text through the system chooser, titled from
			// R.string.share_title.
			case R.id.btn_share:
				pop.dismissPopView();
				selectedText = text.getText().toString();
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, selectedText);
				sendIntent.setType("text/plain");
				mContext.startActivity(Intent.createChooser(sendIntent, mContext.getResources().getText(R.string.share_title)));
				break;
			// Hands the text to a web search activity as the query extra.
			case R.id.btn_search:
				pop.dismissPopView();
				selectedText = text.getText().toString();
				// 调起系统搜索
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, selectedText);
				mContext.startActivity(intent);
				break;
			// Only closes the popup.
			case R.id.btn_selected:
				pop.dismissPopView();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Handles taps on image, location and voice content. It branches on the tapped view's id and
	 * reads the message at the bound position.
	 */
	private class ItemOnClickListener implements View.OnClickListener {
		private int position;

		public ItemOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Log.i(TAG, "onclick-position ===" + position + "  v.getID-->"
					+ v.getId());
			switch (v.getId()) {
			// Empty content opens nothing and shows an empty toast; otherwise the path is passed
			// as "name" to TalkMessageImageView.
			case R.id.messagegedetail_image:
				Log.i(TAG, "a image be onclick-->");
				// 显示对话中的图像
				if (!"".equals(messageList.get(position).getMsgContent())) {
					Intent intent = new Intent(mContext,
							TalkMessageImageView.class);
					intent.putExtra("name", messageList.get(position)
							.getMsgContent());
					mContext.startActivity(intent);
				} else {
					Toast.makeText(mContext, "", Toast.LENGTH_SHORT)
							.show();
				}

				break;
			case R.id.messagegedetail_location:
				Log.i(TAG, "a location be onclick-->");
				// Content is split on commas as "lat,lon", so "31.2,121.5" gives Lat "31.2" and
				// Lon "121.5". Content without a comma throws ArrayIndexOutOfBoundsException.
				String[] location=messageList.get(position).getMsgContent().split(",");
				Intent locationIntent = new Intent(mContext,PersonnelLocation.class);
				locationIntent.putExtra("Lon",location[1]);
				locationIntent.putExtra("Lat",location[0]);
				mContext.startActivity(locationIntent);
				break;
			case R.id.talkmessage_voice:
				Log.i(TAG, "a voice be onclick-->");
				try {
					Log.i(TAG, "sounds-->" + Config.TALKSOUND_FILE
							+ messageList.get(position).getMsgContent());
					// prepare() is synchronous, so the file must already exist under
					// Config.TALKSOUND_FILE before start. The player is released when playback
					// completes. Errors are logged and nothing plays.
					MediaPlayer mediaPlayer = new MediaPlayer();
					mediaPlayer
							.setDataSource(Config.TALKSOUND_FILE
									+ messageList.get(position)
											.getMsgContent());
					mediaPlayer.prepare();
					mediaPlayer.start();
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {

									mediaPlayer.release();
								}

							});
				} catch (Exception e) {
					Log.v(TAG, "Play Record Exception =" + e.getMessage());
				}
				break;
			}

		}
	}
	/**
	 * Fetches one user's vCard avatar off the main thread. A type of 1 stores the result in
	 * myAvatar and any other value stores it in friendAvatar. With a null avatar view, the task
	 * only fills the cache.
	 */
	class LoadAvatar extends AsyncTask<Void, Void, Bitmap> {
		final String jid;
		final ImageView avatar;
		final int type;

		public LoadAvatar(ImageView avatar, String jid, int type) {
			this.jid = jid;
			this.avatar = avatar;
			this.type = type;
		}
		/**
		 * While either cache is still empty, shows the default avatar in the target view, so the
		 * row has a picture during the fetch.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(avatar != null){
				if(myAvatar == null || friendAvatar == null){
					Bitmap defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.user_avatar_default);
					avatar.setImageBitmap(toRoundCorner(defaultImage));
				}
			}
		}

		/**
		 * Runs on a background thread, with the connection supplied by BaseXmpp.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			Log.v(TAG, "jid =" + jid);
			return loadUserAvatar(BaseXmpp.getConnection(mContext), jid);
		}

		/**
		 * Runs on the main thread. A null result leaves the caches and the view unchanged, so the
		 * default avatar stays.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			Log.v(TAG, "result =" + result);
			super.onPostExecute(result);
			if (result != null) {
				if (type == 1) {
					myAvatar = result;
				} else {
					friendAvatar = result;
				}

				if (avatar != null) {
					avatar.setImageBitmap(toRoundCorner(result));
				}
			}
		}

		/**
		 * Load avatar from XMPP via VCard
		 */
		public Bitmap loadUserAvatar(XMPPConnection connection, String user) {
			Bitmap bitmap = null;
			VCard vcard = new VCard();
			try {
				// Registers the vCard provider before each load so the reply packet is parsed into
				// a VCard.
				ProviderManager.getInstance().addIQProvider("vCard",
						"vcard-temp", new VCardProvider());
				vcard.load(connection, user);
				// A vCard with no photo, or one that fails to load, gives null; errors are logged,
				// not thrown.
				if (vcard != null && vcard.getAvatar() != null) {
					bitmap = BitmapFactory.decodeByteArray(
							vcard.getAvatar(), 0, vcard.getAvatar().length);
				}
			} catch (XMPPException e) {
				Log.v(TAG, "loadUserAvatar XMPPException =" + e.getMessage());
			} catch (Exception e) {
				Log.v(TAG, "loadUserAvatar Exception =" + e.getMessage());
			}
			return bitmap;
		}
	}

	/**
	 * Clips the bitmap to the ellipse inscribed in its bounds, which is a circle for a square
	 * image. The result is drawn on a new transparent ARGB_8888 bitmap of the same size, and the
	 * source is not changed.
	 */
	public Bitmap toRoundCorner(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, w, h);
		RectF rectF = new RectF(rect);
		// Corner radii of half the width and half the height turn the rounded rectangle into an
		// ellipse. w / 2 is integer division, so an image 101 wide uses a radius of 50.
		float roundPx = w / 2;
		float roundPy = h / 2;

		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, so pixels outside the ellipse stay see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPy, paint);
		// SRC_IN draws the source bitmap only where the mask just drawn is opaque, so the mask
		// colour 0xff424242 never shows in the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

}
