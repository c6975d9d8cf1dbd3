/*
 * Feeds a ListView with chat messages, turning each ServiceChatMessage into a row drawn on the
 * left or right depending on who sent it and on whether the adapter runs on the service side or
 * the customer side. getView inflates one of two layouts, caches the child views in a
 * ChatItemHolder, picks the side, and hands off to initLeftView or initRightView. Those show one
 * content block per message type and fill in the avatar and name. Callers own the growth of the
 * message list: older pages are prepended and new messages appended. Voice playback state is
 * shared across rows through lastView and view tags, so starting one clip stops the one started
 * before it, and stopAudioFilePlay lets the host end playback.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.DisplayImageActivity;
import com.prisavel.app.car.entity.ChatMsgSendStatus;
import com.prisavel.app.car.entity.MessageDirect;
import com.prisavel.app.car.entity.ServiceChatCustomer;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FaceConversionUtil;
import com.prisavel.app.car.util.File2Util;
import com.prisavel.app.car.util.MediaManager;
import com.prisavel.app.car.util.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prisaren.util.ImageUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServiceChatCRMAdapter extends BaseAdapter {

	/**
	 * Default avatars: index 0 is the customer and index 1 is the service. setMemberAvatar,
	 * setMemberAvatarForSystem and setShowMemberInfo pick by these indexes, so swapping the
	 * entries swaps every fallback avatar.
	 */
	private static final int[] resDefaultAvatar = new int[] {R.drawable.icon_customer_circle, R.drawable.im_cs_icon};
	private Activity context;
	private List<ServiceCrm> members;
	/**
	 * Direction string compared against MessageDirect results; on the service side a match puts
	 * the row on the right, and on the customer side a match puts it on the left.
	 */
	private final String DIRECT_MSG_FROM_SERVICE = MessageDirect.getDirectFromService().direct;
	private final String DIRECT_MSG_FROM_SERVICE_NOT_ME = MessageDirect.getDirectFromCustomer().direct;
	/**
	 * Used on the service side to recognise rows sent by the customer, which get the customer
	 * default avatar and the customer's name.
	 */
	private final String DIRECT_MSG_FROM_CUSTOMER = MessageDirect.getDirectFromCustomer().direct;
	/**
	 * Type of the "no more history" placeholder message; getView gives it special handling only
	 * when it sits at position 0.
	 */
	public static final String MSG_TYPE_NO_MORE = "NO_MORE";
	/**
	 * Starts empty so that getCount and the add methods work before setChatMessageList is called.
	 * After setChatMessageList, the adapter holds the caller's list object itself, so both sides
	 * see the same changes.
	 */
	private List<ServiceChatMessage> chatMessageList = new ArrayList<ServiceChatMessage>();
	private boolean isService = false;
	private boolean isGroup = false;
	
	private int lastVoicePosition = -1;
	/**
	 * Format that message timestamps must follow. setTime parses with it, and any text that does
	 * not match is caught there without changing the time label.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	/**
	 * Voice icon of the clip most recently started. A tap on a different bubble stops this one's
	 * animation and releases the player first.
	 */
	private ImageView lastView;
	private int voiceItemMinLength;
	private int voiceItemTotalLength;

	private ServiceCrm serviceSelf;
	private ServiceChatCustomer customerSelf;

	/**
	 * Index 0 holds the service avatar source and index 1 the customer's; filled by
	 * setMemberImagePath and read by the avatar methods.
	 */
	private String[] itemImagePath = new String[2]; //saved profile picture
	
	/**
	 * Voice bubble widths come from the screen width: a 1080 px wide screen gives a total of 720
	 * and a minimum of 216, which setAudioData scales by clip length.
	 */
	private ServiceChatCRMAdapter(Activity context, boolean isService) {
		this.context = context;
		this.isService = isService;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		voiceItemTotalLength = dm.widthPixels * 2 / 3;
		voiceItemMinLength = dm.widthPixels / 5;
	}
	
	/**
	 * With this constructor serviceSelf stays null, so on the service side every message is drawn
	 * on the left. enterpriseCode is kept for audio read receipts.
	 */
	public ServiceChatCRMAdapter(Activity context, boolean isService, String enterpriseCode) {
		this(context, isService);
		this.enterpriseCode = enterpriseCode;
	}
	
	/**
	 * serviceSelf lets getView work out each message's direction on the service side.
	 * enterpriseCode stays null here, so a read receipt for a message without a record id sends a
	 * null code.
	 */
	public ServiceChatCRMAdapter(Activity context, boolean isService, boolean isGroup, ServiceCrm self, ServiceChatCustomer customerSelf) {
		this(context, isService);
		this.serviceSelf = self;
		this.customerSelf = customerSelf;
		this.isGroup = isGroup;
	}
	
	/**
	 * The member list is scanned by admin id in setShowMemberInfo to name other service senders. A
	 * null list means no sender is found, and the removed-member label is shown instead.
	 */
	public void setOtherService(List<ServiceCrm> members, boolean isGroup) {
		this.members = members;
		this.isGroup = isGroup;
	}
	
	public void setMemberImagePath(String serviceImage, String customerImage) {
		itemImagePath[0] = serviceImage;
		itemImagePath[1] = customerImage;
	}

	/**
	 * A null argument is ignored and the current list is kept. None of the mutators here call
	 * notifyDataSetChanged, so the caller must do it.
	 */
	public void setChatMessageList(List<ServiceChatMessage> chatMessageList) {
		if(chatMessageList != null)
			this.chatMessageList = chatMessageList;
	}
	
	/**
	 * Prepends a page of older messages and keeps their order: an existing [C, D] plus [A, B]
	 * becomes [A, B, C, D].
	 */
	public void addChatMessageList(List<ServiceChatMessage> chatMesageList) {
		if(chatMesageList != null)
			this.chatMessageList.addAll(0, chatMesageList);
	}

	/**
	 * Removes whatever sits at index 0 without checking its type. Callers use it to drop the
	 * NO_MORE placeholder, so calling it when the head is a real message drops that message.
	 */
	public void removeNoMoreMessage(){
		if(chatMessageList != null && chatMessageList.size() != 0){
			chatMessageList.remove(0);
		}
	}
	
	/**
	 * Appends at the end, so the newest message is last and getLastMessage returns it.
	 */
	public void addChatMessage(ServiceChatMessage chatMessage) {
		if(chatMessage != null)
			this.chatMessageList.add(chatMessage);
	}
	
	public ServiceChatMessage getLastMessage() {
		ServiceChatMessage msg = null;
		if(chatMessageList != null && chatMessageList.size() > 0) {
			msg = chatMessageList.get(chatMessageList.size() - 1);
		}
		return msg;
	}
	
	/**
	 * Scans from newest to oldest and returns the most recent match. Messages with a null id never
	 * match, and a null messageId matches nothing, because equals(null) is false.
	 */
	public ServiceChatMessage findMessageById(String messageId) {
		ServiceChatMessage msg = null;
		if(chatMessageList != null && chatMessageList.size() > 0) {
			for (int i = chatMessageList.size() - 1; i >= 0; i--) {
				msg = chatMessageList.get(i);
				if(msg.getMessageId() != null && msg.getMessageId().equals(messageId)) {
					return msg;
				}
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return chatMessageList != null ? chatMessageList.size() : 0;
	}

	@Override
	public ServiceChatMessage getItem(int position) {
		// Returns null for an empty list, but positions are not range-checked, so an out-of-range
		// index throws from List.get.
		return chatMessageList != null && chatMessageList.size() != 0 ? chatMessageList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Shows the formatted message time, then hides it when the previous message fell in the same
	 * calendar minute. Empty time text returns before the label is touched.
	 */
	private void setTime(TextView timeTextView, String time,String lastTime) {
		if(TextUtils.isEmpty(time)) 
			return;
		try {
			Date messageDate = dateFormat.parse(time);
			Calendar messageCal = Calendar.getInstance(); 
			messageCal.setTime(messageDate);
			long mss = messageCal.getTimeInMillis();
			timeTextView.setText(Utils.getFormatMmsDate(mss, false));
			timeTextView.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(lastTime)) {
				Date lastMessageDate = dateFormat.parse(lastTime);
				Calendar lastMessageCal = Calendar.getInstance(); 
				lastMessageCal.setTime(lastMessageDate);
				// The check compares calendar fields, not a time difference. For example, 10:05:12
				// after 10:05:50 on the same day is hidden, while 10:06:01 after 10:05:59 is still
				// shown.
				if(messageCal.get(Calendar.MINUTE) == lastMessageCal.get(Calendar.MINUTE) &&
						messageCal.get(Calendar.HOUR_OF_DAY) == lastMessageCal.get(Calendar.HOUR_OF_DAY) &&
						messageCal.get(Calendar.DAY_OF_YEAR) == lastMessageCal.get(Calendar.DAY_OF_YEAR) &&
						messageCal.get(Calendar.YEAR) == lastMessageCal.get(Calendar.YEAR)) {
					timeTextView.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * isService is fixed for the adapter's lifetime, so a recycled convertView always comes from
	 * the same layout, and its tag is always a ChatItemHolder.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatItemHolder chatItemHolder = null;
		if(convertView == null) {
			if(isService) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_crm_service, parent, false);
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_crm_customer, parent, false);
			}
			chatItemHolder = new ChatItemHolder(convertView);
			convertView.setTag(chatItemHolder);
		} else {
			chatItemHolder = (ChatItemHolder) convertView.getTag();
		}
		
		ServiceChatMessage chatMessage = getItem(position);
		// The previous message is needed only so setTime can decide whether to collapse this row's
		// time label.
		ServiceChatMessage lastPosMessage = null;
		if(position > 0){
			lastPosMessage = getItem(position-1);
		}
		setTime(chatItemHolder.chatTime, chatMessage.getTimestamp(), lastPosMessage != null ? ((ServiceChatMessage)lastPosMessage).getTimestamp() : null);
		//首条为“没有更多聊天记录”的提示消息时单独显示
		if(MSG_TYPE_NO_MORE.equals(chatMessage.getType()) && position == 0){
			initNoMoreMessageView(chatItemHolder, chatMessage);
			return convertView;
		}
		// On the service side, the direction is worked out from the signed-in service's admin id,
		// so the agent's own messages go to the right.
		if(isService) {//客服端：按消息方向决定左右位置
			if(serviceSelf != null){
				String direction = MessageDirect.getMessageDirectForService(true, (int) serviceSelf.getAdminid(), chatMessage);
				if(DIRECT_MSG_FROM_SERVICE.equals(direction)) { //这里不考虑 群聊和单聊的状态
					initRightView(chatItemHolder, chatMessage, position);
				} else {
					initLeftView(chatItemHolder, chatMessage, position);
				}
			}else{
				initLeftView(chatItemHolder, chatMessage, position);
			}
		} else {
			// On the customer side, the stored direct field decides: service messages go to the
			// left and all other messages go to the right.
			if(DIRECT_MSG_FROM_SERVICE.equals(chatMessage.getDirect())) {
				initLeftView(chatItemHolder, chatMessage, position);
			} else {
				initRightView(chatItemHolder, chatMessage, position);
			}
		}
		
		return convertView;
	}
	
	
	/**
	 * Hides both content sides, so the row shows only the time label, which now carries the
	 * placeholder's own text in place of a time.
	 */
	private void initNoMoreMessageView(ChatItemHolder chatItemHolder,ServiceChatMessage chatMessage) {
		ViewUtil.changeViewVisible(View.GONE, chatItemHolder.leftContent,
				chatItemHolder.rightContent);
		chatItemHolder.chatTime.setText(chatMessage.getContent());
	}
	
	/**
	 * Shows the left block, fills in the name and avatar, then shows one content view for the
	 * text/system, audio, img or file types and hides the other three. Any other type changes none
	 * of the four content views.
	 */
	private void initLeftView(ChatItemHolder chatItemHolder,
			ServiceChatMessage chatMessage, int position) {
		chatItemHolder.leftContent.setVisibility(View.VISIBLE);
		chatItemHolder.rightContent.setVisibility(View.GONE);
		setShowMemberInfo(chatMessage, chatItemHolder.tvNameLeft, chatItemHolder.iconLeft, false);
		if("text".equals(chatMessage.getType()) || "system".equals(chatMessage.getType())) {
			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.rlVoiceContentLeft, chatItemHolder.fileLeft, chatItemHolder.imageLeft);
			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.textViewLeft);
			setTextData(chatItemHolder.textViewLeft, chatMessage);
		} else if ("audio".equals(chatMessage.getType())) {
			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.textViewLeft, chatItemHolder.fileLeft, chatItemHolder.imageLeft);
			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.rlVoiceContentLeft);
			setAudioData(chatItemHolder.rlVoiceContentLeft, chatItemHolder.tvVoiceSecondLeft, chatItemHolder.ivVoiceLeft, chatItemHolder.sendStatusLeft, chatMessage, position, false);
		} else if("img".equals(chatMessage.getType())) {
			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.fileLeft, chatItemHolder.textViewLeft, chatItemHolder.rlVoiceContentLeft);
			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.imageLeft);
			setImageData(chatItemHolder.imageLeft, chatMessage);
		} else if("file".equals(chatMessage.getType())) {
			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.imageLeft, chatItemHolder.textViewLeft, chatItemHolder.rlVoiceContentLeft);
			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.fileLeft);
			setOtherFileData(chatItemHolder.fileLeft, chatItemHolder.fileNameLeft, chatItemHolder.fileSizeLeft, chatMessage, position);
		}
		// On the left, the status icon marks an unplayed audio clip rather than a send state.
		// setAudioData hides it when the clip is first tapped.
		boolean isShowSendStatus = false;
		if(!chatMessage.isRead() && "audio".equals(chatMessage.getType())) {
			isShowSendStatus = true;
		}
		chatItemHolder.sendStatusLeft.setVisibility(isShowSendStatus ? View.VISIBLE : View.GONE);
	}

	/**
	 * Mirrors initLeftView for the right side. setAudioData gets a null status view here because
	 * read receipts are sent only for clips shown on the left.
	 */
	private void initRightView(ChatItemHolder chatItemHolder, ServiceChatMessage chatMessage, int position) {
		chatItemHolder.leftContent.setVisibility(View.GONE);
		chatItemHolder.rightContent.setVisibility(View.VISIBLE);
		setShowMemberInfo(chatMessage, chatItemHolder.tvNameRight, chatItemHolder.iconRight, true);
		if("text".equals(chatMessage.getType()) || "system".equals(chatMessage.getType())) {
			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.rlVoiceContentRight, chatItemHolder.fileRight, chatItemHolder.imageRight);
			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.textViewRight);
			setTextData(chatItemHolder.textViewRight, chatMessage);
		} else if ("audio".equals(chatMessage.getType())) {
			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.textViewRight, chatItemHolder.fileRight, chatItemHolder.imageRight);
			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.rlVoiceContentRight);
			setAudioData(chatItemHolder.rlVoiceContentRight, chatItemHolder.tvVoiceSecondRight, chatItemHolder.ivVoiceRight, null, chatMessage, position, true);
		} else if ("img".equals(chatMessage.getType())) {
			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.fileRight, chatItemHolder.textViewRight, chatItemHolder.rlVoiceContentRight);
			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.imageRight);
			setImageData(chatItemHolder.imageRight, chatMessage);
 		} else if ("file".equals(chatMessage.getType())) {
 			ViewUtil.changeViewVisible(View.GONE, chatItemHolder.imageRight, chatItemHolder.textViewRight, chatItemHolder.rlVoiceContentRight);
 			ViewUtil.changeViewVisible(View.VISIBLE, chatItemHolder.fileRight);
 			setOtherFileData(chatItemHolder.fileRight, chatItemHolder.fileNameRight, chatItemHolder.fileSizeRight, chatMessage, position);
 		}
	
		// The right-side icon appears only when the send failed; every other send status hides it.
		boolean isShowSendStatus = ChatMsgSendStatus.ERROR.equals(chatMessage.getSendStatus());
		chatItemHolder.sendStatusRight.setVisibility(isShowSendStatus ? View.VISIBLE : View.GONE);
	}
	/**
	 * On the service side, "own" means the service: path [0] with the service default. On the
	 * customer side, "own" means the customer: path [1] with the customer default. The path and
	 * the default always describe the same party.
	 */
	private void setMemberAvatar(ImageView imageView, boolean isMyOwnImg) {
		int serIconIndex = 1, custIconIndex = 0;
		if(isService) {
			ImageLoader.getInstance().displayImage(isMyOwnImg ? itemImagePath[0] : itemImagePath[1], imageView, ImageUtils.getCircleOptions(isMyOwnImg ? resDefaultAvatar[serIconIndex] : resDefaultAvatar[custIconIndex]));
		} else {
			ImageLoader.getInstance().displayImage(isMyOwnImg ? itemImagePath[1] : itemImagePath[0], imageView, ImageUtils.getCircleOptions(isMyOwnImg ? resDefaultAvatar[custIconIndex] : resDefaultAvatar[serIconIndex]));
		}
	}
	
	/**
	 * System messages always use the service avatar source with the service default image.
	 */
	private void setMemberAvatarForSystem(ImageView imageView) {
		int serIconIndex = 1;
		ImageLoader.getInstance().displayImage(itemImagePath[0], imageView, ImageUtils.getCircleOptions(resDefaultAvatar[serIconIndex]));
	}
	
	/**
	 * Names are shown only on the service side. A null or empty name is shown as a single space.
	 */
	private void setMemberName(String name, TextView name_tv) {
		if(!isService) {
			name_tv.setVisibility(View.GONE);
		} else {
			name_tv.setVisibility(View.VISIBLE);
			name_tv.setText(TextUtils.isEmpty(name) ? " " : name);
		}
	}

	/**
	 * Checks run in this order: system message, then the customer side, then the agent's own rows,
	 * then customer rows, and finally messages from another service member.
	 */
	private void setShowMemberInfo(ServiceChatMessage chatMessage, TextView tvName, ImageView ivIcon, boolean isRight) {
		//设置用户信息
		if("system".equals(chatMessage.getType())) {
			setMemberName("系统消息", tvName);
			setMemberAvatarForSystem(ivIcon);
		}  else if(!isService) { //客户聊天记录
			setMemberAvatar(ivIcon, isRight);
			setMemberName(null, tvName);
		} else if(isRight) { //客服自己的头像及姓名
			setMemberAvatar(ivIcon, true);
			setMemberName(ServiceCrm.findShowName(serviceSelf), tvName);
		} else if(DIRECT_MSG_FROM_CUSTOMER.equals(chatMessage.getDirect())) {//客户的头像及姓名
			ivIcon.setImageResource(resDefaultAvatar[0]);
			setMemberName(customerSelf != null ? customerSelf.getShowName() : null, tvName);
		} else {
			// When senderId is 0, the adminid string is used as the sender id instead; for
			// example, senderId 0 with adminid "42" gives 42.
			int sendId = (chatMessage.getSenderId() == 0 && !TextUtils.isEmpty(chatMessage.getAdminid())) ? Integer.valueOf(chatMessage.getAdminid()) : chatMessage.getSenderId();
			ivIcon.setImageResource(resDefaultAvatar[1]);
			// A missing or non-positive sender id is treated as the customer, and the customer's
			// name is shown.
			if(sendId <= 0){
				setMemberName(customerSelf != null ? customerSelf.getShowName() : null, tvName);
			}else{
				boolean flag = false;
				// The loop does not stop at the first match, so if several members share the id,
				// the last one's name is the one shown.
				for (int i=0; members != null && i < members.size(); i++){
					ServiceCrm other = members.get(i);
					if(sendId == other.getAdminid()) {
						setMemberName(ServiceCrm.findShowName(other, String.valueOf(sendId)), tvName);
						flag = true;
					}
				}
				// When no member matches, the label is the numeric id followed by a note that this
				// service member has been removed from the chat.
				if(!flag){
					setMemberName(String.format("%d(该客服已被移出此聊天)", sendId), tvName);
				}
			}
		}
	}

	/**
	 * Empty content leaves the TextView unchanged. System text gets a fixed label prefix, and
	 * other text is converted into a SpannableString by FaceConversionUtil.
	 */
	private void setTextData(TextView textView, ServiceChatMessage message) {
		if(!TextUtils.isEmpty(message.getContent())) {
			if("system".equals(message.getType())) {
				//系统消息加标签用于区分
				textView.setText(String.format(Locale.CHINA, "(系统消息)%s", message.getContent()));
			} else {
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(context, message.getContent());
				textView.setText(spannableString);
			}
		}
	}

	
	/**
	 * The message content is used as the image source, and the default picture is shown when it is
	 * empty or fails to load. The click listener is replaced on every bind, so a recycled row
	 * opens the current message.
	 */
	private void setImageData(ImageView imageView,
			final ServiceChatMessage chatMessage) {
		String path = chatMessage.getContent();
		ImageLoader.getInstance().displayImage(path, imageView,
				new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageForEmptyUri(R.drawable.im_image_default)
						.showImageOnFail(R.drawable.im_image_default)
						.build());
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewer opens only for messages that have a local file path; the path is
				// passed in the "File" extra.
				if (!TextUtils.isEmpty(chatMessage.getFileLocalPath())) {
					Intent intent = new Intent(context, DisplayImageActivity.class);
					intent.putExtra("File", chatMessage.getFileLocalPath());
					context.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Set only by the three-argument constructor and forwarded with audio read receipts.
	 */
	private String enterpriseCode;

	/**
	 * Bubble width is (total - min) * seconds / 60 + min. With total 720 and min 216, a 30-second
	 * clip gives 504 * 30 / 60 + 216 = 468, and a 60-second clip gives 720. A non-numeric length
	 * counts as 20 seconds (384), and a missing length uses half the total (360).
	 */
	private void setAudioData(ViewGroup linearLayout, final TextView second, final ImageView voiceImageView, final ImageView sendStatus, final ServiceChatMessage chatMessage, final int position, final boolean isRight) {
		 AnimationDrawable animationDrawable;
		 if(isRight) {
			 animationDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.anim_voice_right);
		 } else {
			 animationDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.anim_voice_left);
		 }
		 // A fresh drawable is set and reset to its first frame on each bind, so a recycled row
		 // does not keep another row's animation running.
		 voiceImageView.setImageDrawable(animationDrawable);
		 ((AnimationDrawable) voiceImageView.getDrawable()).stop();
		 ((AnimationDrawable) voiceImageView.getDrawable()).selectDrawable(0);
		 ViewGroup.LayoutParams params;
		 if(chatMessage.getExtra() != null && !TextUtils.isEmpty(chatMessage.getExtra().getVoiceLength())) {
			 second.setText(String.format("%s\"", chatMessage.getExtra().getVoiceLength()));
			 int secondInt;
			 try {
				secondInt = Integer.valueOf(chatMessage.getExtra().getVoiceLength());
			 } catch (Exception e) {
				secondInt = 20;
				e.printStackTrace();
			 }
			 params = new RelativeLayout.LayoutParams((voiceItemTotalLength - voiceItemMinLength) * secondInt / 60 + voiceItemMinLength, ViewGroup.LayoutParams.WRAP_CONTENT);
		 } else {
			 second.setText("");
			 params = new RelativeLayout.LayoutParams(voiceItemTotalLength / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
		 }
		 linearLayout.setLayoutParams(params);
		 
		 // Taps do nothing unless the clip has a local file path.
		 linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(chatMessage.getFileLocalPath())) {
					// The first tap on an unread clip shown on the left sends a read receipt and
					// hides the unread marker. The read flag is set locally at once, so later taps
					// send nothing more.
					if(!isRight && !chatMessage.isRead()) {
						tellServerMessageRead(context, chatMessage, enterpriseCode);
						chatMessage.setRead(true);
						if(sendStatus != null && sendStatus.getVisibility() == View.VISIBLE) {
							sendStatus.setVisibility(View.GONE);
						}
					}
					
					// A different bubble was playing: release the shared player, rewind its
					// animation, and mark it as played before starting this one.
					if (lastView != null && lastView != voiceImageView) {
						MediaManager.release();
						((AnimationDrawable) lastView.getDrawable()).stop();
						((AnimationDrawable) lastView.getDrawable()).selectDrawable(0);
						lastView.setTag(VOICE_PLAYED_TAG);
					}
					// A null tag means this bubble has never played, so the tap starts playback.
					if(voiceImageView.getTag() != null) {
						String tag = (String) voiceImageView.getTag();
						// Tapping the bubble that is currently playing stops it and returns, so
						// the clip does not restart.
						if(VOICE_PLAYING_TAG.equals(tag)) { //当前条为播放状态，则点击是停止播放
							MediaManager.release();
							((AnimationDrawable) voiceImageView.getDrawable()).stop();
							((AnimationDrawable) voiceImageView.getDrawable()).selectDrawable(0);
							voiceImageView.setTag(VOICE_PLAYED_TAG);
							return;
						}
					}
					((AnimationDrawable) voiceImageView.getDrawable()).start();
					voiceImageView.setTag(VOICE_PLAYING_TAG);
					lastView = voiceImageView;
					lastVoicePosition = position;
					// On completion, the bubble's animation is rewound and the player released, so
					// the next tap starts the clip fresh.
					MediaManager.playSound(chatMessage.getFileLocalPath(), new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							((AnimationDrawable) voiceImageView.getDrawable()).stop();
							((AnimationDrawable) voiceImageView.getDrawable()).selectDrawable(0);
							voiceImageView.setTag(VOICE_PLAYED_TAG);
							MediaManager.release();
						}
					});
				}
			}
		});
	}

	/**
	 * State tags stored on the voice ImageView: the playing tag makes the next tap stop playback,
	 * and any other tag lets it start.
	 */
	private static final String VOICE_PLAYED_TAG = "showed";
	private static final String VOICE_PLAYING_TAG = "showing";
	
	/**
	 * The displayed size is read from the local path. A tap opens the file with ACTION_VIEW using
	 * the MIME type mapped from its extension; for example, report.pdf gives pdf and then
	 * application/pdf.
	 */
	private void setOtherFileData(View fileLayout, TextView title,
			TextView size, final ServiceChatMessage chatMessage, int position) {
		title.setText(chatMessage.getFilename() != null ? chatMessage
				.getFilename() : "");
		size.setText(File2Util.getFileSize(chatMessage.getFileLocalPath()));
		fileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chatMessage.getFileLocalPath() != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					File file = new File(chatMessage.getFileLocalPath());
					String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
							.fromFile(file).toString());
					String mineType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);
					// When no MIME type is known for the extension, a toast names the extension,
					// or uses a generic wording when there is none, and no intent is sent.
					if (TextUtils.isEmpty(mineType)) {
						Toast.makeText(
								context,
								"你的手机不支持打开"
										+ (TextUtils.isEmpty(extension) ? "该"
												: " " + extension + " ") + "类型的文件哟",
								Toast.LENGTH_SHORT).show();
					} else {
						intent.setDataAndType(Uri.fromFile(file), mineType);
						// An exception from startActivity, such as no app handling the type, shows
						// the same toast instead of crashing.
						try {
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(
									context,
									"你的手机不支持打开"
											+ (TextUtils.isEmpty(extension) ? "该"
													: " " + extension + " ")
											+ "类型的文件哟", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Lets the host end playback. The player is released even when nothing played, and the last
	 * started bubble is rewound and tagged as played.
	 */
	public void stopAudioFilePlay() {
		MediaManager.release();
		if(lastView != null) {
			((AnimationDrawable) lastView.getDrawable()).stop();
			((AnimationDrawable) lastView.getDrawable()).selectDrawable(0);
			lastView.setTag(VOICE_PLAYED_TAG);
		}
	}
	
	
	/**
	 * Runs on an ApiInvocationTask. A message with a record id is marked by that id; otherwise it
	 * is identified by its content plus the enterprise code. The final flag is true on the
	 * customer side and false on the service side.
	 */
	private void tellServerMessageRead(Activity context, final ServiceChatMessage chatMessage, final String enterPriseCode) {
		if(chatMessage != null) {
			new ApiInvocationTask<Void, Void>(context) {
				@Override
				protected Void doInBackgroundInternal(Void... params) {
					ServiceChatAboutService chatAboutService = AndroidApplication.getApplication().getService(ServiceChatAboutService.class);
					if(!TextUtils.isEmpty(chatMessage.getIdtImRecord())) {
						chatAboutService.changeAudioMessageStatus(chatMessage.getIdtImRecord(), null, null, isService ? false : true);
					} else {
						chatAboutService.changeAudioMessageStatus(null, chatMessage.getContent(), enterPriseCode, isService ? false : true);
					}
					return null;
				}
			}.disableLoadingView(false).execute();
		}
	}
	
	/**
	 * Child views are looked up once when a row is inflated and reused each time ListView recycles
	 * that row, which avoids repeated findViewById calls in getView.
	 */
	private static class ChatItemHolder {
        LinearLayout leftContent;
        LinearLayout rightContent;
        TextView chatTime;
        
        ImageView iconLeft;
        TextView textViewLeft;
        ImageView imageLeft;
        ImageView voiceLeft;
        RelativeLayout fileLeft;
        TextView fileNameLeft;
        TextView fileSizeLeft;
        TextView hasSend;
        
        ImageView iconRight;
        TextView textViewRight;
        ImageView imageRight;
        ImageView voiceRight;
        RelativeLayout fileRight;
        TextView fileNameRight;
        TextView fileSizeRight;
        
        ImageView sendStatusLeft;
        ImageView sendStatusRight;
        
        RelativeLayout rlVoiceContentLeft;
        RelativeLayout rlVoiceContentRight;
        TextView tvVoiceSecondLeft;
        TextView tvVoiceSecondRight;
        ImageView ivVoiceLeft;
        ImageView ivVoiceRight;
        
        TextView tvNameLeft;
        TextView tvNameRight;
        
        ChatItemHolder(View view) {
       	 	leftContent = (LinearLayout) view.findViewById(R.id.left_content);
            rightContent = (LinearLayout) view.findViewById(R.id.right_content);
            chatTime = (TextView) view.findViewById(R.id.chat_time);
            
       	 	iconLeft = (ImageView) view.findViewById(R.id.icon_left);
            textViewLeft = (TextView) view.findViewById(R.id.text_viwe_left);
            imageLeft = (ImageView) view.findViewById(R.id.image_left);
            voiceLeft = (ImageView) view.findViewById(R.id.voice_left);
            fileLeft = (RelativeLayout) view.findViewById(R.id.file_left);
            fileNameLeft = (TextView) view.findViewById(R.id.left_customer_title);
            fileSizeLeft = (TextView) view.findViewById(R.id.left_customer_size);
            hasSend = (TextView) view.findViewById(R.id.customer_send);
            
            iconRight = (ImageView) view.findViewById(R.id.icon_right);
            textViewRight = (TextView) view.findViewById(R.id.text_viwe_right);
            imageRight = (ImageView) view.findViewById(R.id.image_right);
            voiceRight = (ImageView) view.findViewById(R.id.voice_right);
            fileRight = (RelativeLayout) view.findViewById(R.id.file_right);
            fileNameRight = (TextView) view.findViewById(R.id.right_server_title);
            fileSizeRight = (TextView) view.findViewById(R.id.right_server_size);
            
            sendStatusLeft = (ImageView) view.findViewById(R.id.left_image_send_status);
            sendStatusRight = (ImageView)view.findViewById(R.id.right_image_send_status);
            
            rlVoiceContentLeft = (RelativeLayout) view.findViewById(R.id.rl_voice_content_left);
            rlVoiceContentRight = (RelativeLayout) view.findViewById(R.id.rl_voice_content_right);
            tvVoiceSecondLeft = (TextView) view.findViewById(R.id.tv_second_left);
            tvVoiceSecondRight = (TextView) view.findViewById(R.id.tv_second_right);
            ivVoiceLeft = (ImageView) view.findViewById(R.id.iv_voice_left);
            ivVoiceRight = (ImageView) view.findViewById(R.id.iv_voice_right);
           
            tvNameLeft = (TextView) view.findViewById(R.id.name_left);
            tvNameRight = (TextView) view.findViewById(R.id.name_right);
        }
	}
}
