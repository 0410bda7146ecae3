/*
 * Drives a chat-style input bar whose views already live in the host activity's layout. The bar
 * has a text box, a hold-to-record voice button, an emotion panel, an attachment grid and a send
 * button. A caller sets the view type and listeners, then calls onCreate, which finds the views
 * and installs handlers that differ by view type. Handlers swap visibility through the
 * showInputWidget, showInputLeftWidget and showInputRightWidget helpers. User actions go out to an
 * OnActionListener and an InputAcitonListener. Shared state such as messageClassify,
 * isVoiceRecordValid and tempEmotionVis carries information between handlers.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.FakeActivity;
import cn.com.belterix.clover.adapter.AttachmentAdapter;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.InputAcitonListener;
import cn.com.belterix.clover.common.InputAction;

import com.utils.StringUtils;
import com.melvirix.R;

import java.lang.reflect.Method;

public class MsgEditView extends FakeActivity implements AttachmentAdapter.onAttachClickListener{

	/**
	 * Message kinds passed to onSendMessageClick; messageSendComplete clears the text box for
	 * every kind except TYPE_PICTURE.
	 */
	public final static int TYPE_TEXT = 0;
	public final static int TYPE_RICH_TEXT = 1;
	public final static int TYPE_VOICE = 2;
	public final static int TYPE_PICTURE = 3;
	
	public static final int EMOTION_TYPE_NORMAL = 0 ;
	
	/**
	 * Set true on ACTION_DOWN and false when the finger drags far above the button or the gesture
	 * is cancelled; on release it chooses between the complete and cancel callbacks.
	 */
	private boolean isVoiceRecordValid = false;
	private GridView attachGrid;
	private InputMethodManager imm;
	private Button rivSend ;
	private ImageButton rivShowAttachmentsBox ;
	private ImageButton rivUseText ;
	private ImageButton rivUseVoice ;
	private ImageButton keyboardBtn;
	private Button btnRecord ;
	private EditText etContent ;
	private FrameLayout llTextbox;
	private LinearLayout widgetChatLayout ;
	/**
	 * Read throughout onCreate to choose which views and handlers are set up, so setViewType must
	 * be called before onCreate to have any effect.
	 */
	private ViewType viewType = ViewType.CHAT;
	private OnActionListener onActionListener;
	private EmotionSelector emotionSelector ;
	private InputAcitonListener mInputListener;
	
	private ImageView rivEmotions ;
	private int messageClassify ;
	private Activity activity;
	
	private Handler mHandler = new Handler();
	
	private EmotionSelector.EmotionActionListener emotionActionListener = new EmotionSelector.EmotionActionListener(){

		@Override
		public void onEmotionSelect(SpannableString emotion) {
			// Inserts the emotion's span at the cursor instead of appending, so text after the
			// cursor stays after the emotion.
			etContent.getText().insert(etContent.getSelectionStart(), emotion);
		}

		@Override
		public void onEmotionDelete() {
			int selection = etContent.getSelectionStart();
			String content = etContent.getText().toString();
			String strEndTag;
			int start, end;
			// Deletes a whole bracketed emotion tag when the character before the cursor is ']'.
			// For "hi[smile]" with the cursor at 9, the character at 8 is ']' and the last '[' at
			// or before 8 is at 2, so 2..9 is removed, leaving "hi". Otherwise one character is
			// deleted; at cursor 0 nothing happens.
			if(selection > 0){
				strEndTag = content.substring(selection-1, selection); 
				start = content.lastIndexOf("[", selection-1);
				if ("]".equals(strEndTag) && start >= 0) {
					end = selection;
					etContent.getText().delete(start, end);
				} else {
					etContent.getText().delete(selection-1, selection);
				}
			}
		}

		@Override
		public void onBlankEmotionSelect() {
		}
		
	};
	
	/**
	 * Only keeps the activity; every view and the input method manager are looked up in onCreate,
	 * so no other method works before onCreate has run.
	 */
	public MsgEditView (Activity activity){
		this.activity = activity;
	}
	
	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		attachGrid = (GridView) activity.findViewById(R.id.attach_grid);
		// The attachment adapter is built only when a saved-state bundle is passed, and a non-null
		// "groupId" string in it picks the group-chat attachment set. Without a bundle the grid is
		// only hidden and gets no adapter here.
		if(savedInstanceState != null){
			AttachmentAdapter mAdapter ;
			if (savedInstanceState.getString("groupId")!=null) {
				mAdapter = new AttachmentAdapter(activity,ViewType.GROUP_CHAT);
			}else {
				mAdapter = new AttachmentAdapter(activity,ViewType.CHAT);
			}
			mAdapter.setOnAttachClickListener(this);
			attachGrid.setAdapter(mAdapter);
		}else {
			attachGrid.setVisibility(View.GONE);
		}
		imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		rivSend = (Button) activity.findViewById(R.id.widget_chat_input_send_msg);
		rivShowAttachmentsBox = (ImageButton) activity.findViewById(R.id.widget_chat_input_show_attachement_box);
		rivUseText = (ImageButton) activity.findViewById(R.id.widget_chat_input_use_text);
		rivUseVoice = (ImageButton) activity.findViewById(R.id.widget_chat_input_use_voice);
		btnRecord = (Button) activity.findViewById(R.id.widget_chat_input_record_voice);
		keyboardBtn = (ImageButton) activity.findViewById(R.id.widget_chat_input_keybord);
		
		// The text box comes from one of two layouts depending on view type; the chat layout id
		// serves chat, comment and relay, the publish-content id serves the three publish types.
		if(viewType == ViewType.CHAT || viewType == ViewType.TWEET_COMMENT || viewType == ViewType.RELAY){
			etContent = (EditText) activity.findViewById(R.id.widget_chat_input_msg_box);
		}else if(viewType == ViewType.TWEET_PUB_HOMEWORK || viewType == ViewType.TWEET_PUB_NOTE || viewType == ViewType.TWEET_PUB_NOTIFACATION){
			etContent = (EditText) activity.findViewById(R.id.view_tweet_publish_content_input);
		}
		llTextbox = (FrameLayout) activity.findViewById(R.id.widget_chat_input_text_box);
		widgetChatLayout = (LinearLayout) activity.findViewById(R.id.widget_chat_layout);
		rivEmotions = (ImageView) activity.findViewById(R.id.widget_chat_input_attachments_emotions);
		// Runs after etContent is found because it acts on that view. Once focus no longer opens
		// the keyboard by itself, each handler that wants the keyboard calls showSoftInput
		// explicitly.
		setOffSoftInputOnFocus();
		if(viewType == ViewType.CHAT || viewType == ViewType.TWEET_COMMENT){
			rivSend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(onActionListener != null){
						String words = etContent.getText().toString();
						// A click on this send button always sends as plain text, overwriting any
						// classify value set earlier; empty input raises a toast and sends
						// nothing.
						messageClassify = MsgEditView.TYPE_TEXT;
						if (StringUtils.isEmpty(words)) {
							FoxToast.showException(activity, R.string.ex_msg_has_no_content,Toast.LENGTH_SHORT);
							return ;
						}
						onActionListener.onSendMessageClick(words,messageClassify);
						messageSendComplete();
					}
					
				}
			});

			rivUseVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					hideSoftInput();
					hideAttachmentsBox();
					hideEmotionBox();
					// Switches the bar to voice mode: the record button replaces the text box and
					// the keyboard button replaces the voice button. In chat, the right slot shows
					// send only when there is still text to send.
					showInputWidget(InputWidgetValue.FLAG_SHOW_RECORD_BUTTON);
					showInputLeftWidget(InputWidgetValue.FLAG_SHOW_KEYBOARD_BUTTON);
					if(viewType == ViewType.CHAT){
						if(StringUtils.isEmpty(etContent.getText().toString())){
							showInputRightWidget(InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD);
						}else {
							showInputRightWidget(InputWidgetValue.FLAG_SHOW_SEND_BUTTON);
						}
					}else if(viewType == ViewType.TWEET_COMMENT){
						rivSend.setVisibility(View.GONE);
					}
				}
			});
			keyboardBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSoftInput();
					showInputWidget(InputWidgetValue.FLAG_SHOW_INPUT_LAYOUT);
					showInputLeftWidget(InputWidgetValue.FLAG_SHOW_VOICE_BUTTON);
					hideAttachmentsBox();
					if(viewType == ViewType.TWEET_COMMENT){
						showInputRightWidget(InputWidgetValue.FLAG_SHOW_SEND_BUTTON);
					}
				}
			});
			rivUseText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideAttachmentsBox();
					hideEmotionBox();
					showInputWidget(InputWidgetValue.FLAG_SHOW_INPUT_LAYOUT);
					showInputRightWidget(InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD);
					showInputLeftWidget(InputWidgetValue.FLAG_SHOW_VOICE_BUTTON);
					showSoftInput();
				}
			});
		}

		if(viewType == ViewType.CHAT || viewType == ViewType.RELAY){
			// Gaining focus opens the keyboard and closes the emotion panel only while the
			// attachment grid is gone, so focusing the box does not push the keyboard over an open
			// grid.
			etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus && attachGrid.getVisibility() == View.GONE){
						showSoftInput();
						emotionSelector.hide();
					}
				}
			});
			rivShowAttachmentsBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Three cases: an open grid is closed; an active input method is first asked
					// to hide and the grid appears 200 ms later, letting the hide request take
					// effect before the panel is laid out; otherwise the grid opens at once.
					if(attachGrid.isShown()){
						hideAttachmentsBox();	
						showInputRightWidget(InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD);
					}else if(imm.isActive()){
						hideSoftInput();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showInputRightWidget(InputWidgetValue.FLAG_SHOW_INPUT_TEXT);
								showAttachmentsBox();
								showInputWidget(InputWidgetValue.FLAG_SHOW_INPUT_LAYOUT);
								showInputLeftWidget(InputWidgetValue.FLAG_SHOW_VOICE_BUTTON);
								hideEmotionBox();
							}
						}, 200);
					}else {
						showInputRightWidget(InputWidgetValue.FLAG_SHOW_INPUT_TEXT);
						showInputWidget(InputWidgetValue.FLAG_SHOW_INPUT_LAYOUT);
						hideEmotionBox();
						showAttachmentsBox();
						showInputLeftWidget(InputWidgetValue.FLAG_SHOW_VOICE_BUTTON);
					}
				}
			});
		}else if(viewType == ViewType.TWEET_COMMENT){
			showInputWidget(InputWidgetValue.FLAG_SHOW_INPUT_LAYOUT);
			showInputRightWidget(InputWidgetValue.FLAG_SHOW_SEND_BUTTON);
			// In comment mode send starts disabled; the text watcher enables it on typed input and
			// disables it again when the box is empty.
			rivSend.setEnabled(false);
		}else if((viewType == ViewType.TWEET_PUB_HOMEWORK) || (viewType == ViewType.TWEET_PUB_NOTE) || viewType == ViewType.TWEET_PUB_NOTIFACATION){
			// Publish modes keep only the record button and attachment toggle in the bar; the text
			// box and both mode-switch buttons are hidden.
			showVoiceRecordButton();
			rivUseText.setVisibility(View.GONE);
			rivUseVoice.setVisibility(View.GONE);
			llTextbox.setVisibility(View.GONE);
			rivShowAttachmentsBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					if(attachGrid.isShown()){
						hideAttachmentsBox();	
					}else {
						showAttachmentsBox();
					}
					rivUseVoice.setVisibility(View.GONE);
					hideEmotionBox();
				}
			});
		}
		if((viewType == ViewType.CHAT) ||  (viewType == ViewType.TWEET_PUB_HOMEWORK)
				|| (viewType == ViewType.TWEET_PUB_NOTE) ||
				viewType == ViewType.TWEET_PUB_NOTIFACATION || viewType == ViewType.TWEET_COMMENT){
			btnRecord.setOnTouchListener(new View.OnTouchListener() {
				int count = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Users without authority get the join-class dialog instead of recording;
					// count shows it only on the first event of a gesture and is reset on
					// ACTION_UP or ACTION_CANCEL, so the MOVE events of one press do not open it
					// again.
					if (!isAuth()) {
						// 非老师非家长
						if (count ==0) {
							UIhelper.showJoinClassDialog(activity,null) ;
						}
						//用以过滤两次
						count += 1;
						if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							count = 0;
						}
					}else {
						// Recording flow for authorised users: DOWN starts recording, MOVE can
						// mark it cancelled or valid again, and UP reports complete or cancel
						// depending on isVoiceRecordValid.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							isVoiceRecordValid = true;
							btnRecord.setText(R.string.widget_chat_input_loosen_record);
							btnRecord.setSelected(true);
							if(onActionListener != null){
								onActionListener.onVoiceRecordingStart();
							}
							break;
						case MotionEvent.ACTION_MOVE:
							int y = (int) event.getY();
							// getY is relative to the button's top edge, so a negative value means
							// the finger is above the button. At y = -45 the recording is marked
							// invalid and the cancel hint shows; moving back to y = -10 makes it
							// valid again. Each case reports the state through ACTION_RECORD_MOVE.
							if (y<-30) {
								isVoiceRecordValid = false;
								btnRecord.setText(R.string.cancel_record_tips);
								if (mInputListener!=null) {
									mInputListener.onInputListener(InputAction.ACTION_RECORD_MOVE, true);
								}
							}else {
								btnRecord.setText(R.string.widget_chat_input_loosen_record);
								if (mInputListener!=null) {
									mInputListener.onInputListener(InputAction.ACTION_RECORD_MOVE, false);
								}
								isVoiceRecordValid = true;
							}
							break;
						case MotionEvent.ACTION_CANCEL:
							// A gesture taken away by the system or a parent ends as a cancelled
							// recording.
							isVoiceRecordValid = false;
						// CANCEL falls through to here after clearing the valid flag, so a
						// cancelled gesture resets the button like a release and always takes the
						// cancel callback.
						case MotionEvent.ACTION_UP:
							count = 0;
							btnRecord.setSelected(false);
							btnRecord.setText(R.string.widget_chat_input_hold_to_record);
							if(isVoiceRecordValid && onActionListener != null){
								onActionListener.onVoiceRecordingComplete();
							}else if(!isVoiceRecordValid && onActionListener != null){
								onActionListener.onVoiceRecordingCancle();
							}
							break;
						}
					}
					// Returning false leaves the event unconsumed, so the button's own touch
					// handling still runs; isRecordActive relies on the pressed state it keeps.
					return false;
				}
			});
		}
		etContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAttachmentsBox();
				hideEmotionBox();
				showSoftInput();
				// In chat with an empty box and the attachment toggle hidden, the right slot goes
				// back to the attachment button.
				if(viewType == ViewType.CHAT && TextUtils.isEmpty(etContent.getText().toString()) && (rivShowAttachmentsBox.getVisibility() == View.GONE)){
					showInputRightWidget(InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD);
				}
			}
		});
	
		etContent.addTextChangedListener(new TextWatcher() {
			// Length of the text after the previous change; afterTextChanged compares against it
			// to tell growth from deletion.
			int preLength ;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(onActionListener != null)
					onActionListener.onMessageChanged(s, start, before, count);
				if(viewType == ViewType.CHAT){
					// count is the number of characters just inserted, so any insertion brings up
					// the send button in chat, and an empty box brings back the attachment button.
					if(count > 0 && rivSend.getVisibility() == View.GONE ){
						showInputRightWidget(InputWidgetValue.FLAG_SHOW_SEND_BUTTON);
					}
					if(StringUtils.isEmpty(s.toString())){
						showInputRightWidget(InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD);

					}
				}
				if(viewType == ViewType.TWEET_COMMENT){
					if(count > 0 ){
						rivSend.setEnabled(true);
					}
					if(StringUtils.isEmpty(s.toString())){
						rivSend.setEnabled(false);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
				// The text turns gray before each edit and back to black in afterTextChanged, so
				// it ends black once the edit completes.
				etContent.setTextColor(activity.getResources().getColor(R.color.gray));
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				// Reports ACTION_AT only when the text grew and now ends with '@'. "hi" to "hi@"
				// fires, since 3 > 2. Deleting "hi@x" down to "hi@" does not, since 3 < 4. Only
				// the last character is checked, not the cursor position.
				if (length > 0 && '@' == s.charAt(length-1) && length > preLength) {
					if (mInputListener!=null) {
						mInputListener.onInputListener(InputAction.ACTION_AT);
					}
				}
				etContent.setTextColor(activity.getResources().getColor(R.color.black));
				preLength = length;
			}
		});

		rivEmotions.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// An open panel is closed and the keyboard comes back. Otherwise the keyboard is
				// hidden and the panel opens 200 ms later.
				if (emotionSelector.isVisible()) {
					hideEmotionBox();
					hideAttachmentsBox();
					if(viewType == ViewType.CHAT){
						showInputRightWidget(InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD);
					}
					showSoftInput();
				} else {
					hideSoftInput();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tempEmotionVis = false;
							showEmotionBox();
							hideAttachmentsBox();
							if(viewType == ViewType.CHAT){
								showInputRightWidget(InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD);
							}
						}
					}, 200);
					// Set after posting and cleared inside the delayed runnable, so isShowEmotion
					// already reports true during the 200 ms before the panel is shown.
					tempEmotionVis = true;
				}
			}
			
		});
		
		// Relay mode hides voice input, shows send from the start and installs its own send
		// handler, which sends whatever classify value is current and does not check for empty
		// text.
		if(viewType == ViewType.RELAY){
			rivUseVoice.setVisibility(View.GONE);
			showInputRightWidget(InputWidgetValue.FLAG_SHOW_SEND_BUTTON);
			rivSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(onActionListener != null){
						String words = etContent.getText().toString();
						onActionListener.onSendMessageClick(words , messageClassify);
						messageSendComplete();
					}
				}
			});
		}
		
		// Created last in onCreate; the handlers above use it only when they fire, but any public
		// method touching the emotion panel fails if onCreate has not run.
		emotionSelector = new EmotionSelector(activity);
		emotionSelector.onCreate(savedInstanceState);
		emotionSelector.setEmotionActionListener(emotionActionListener);
	}
	/**
	 * @Description 是否有权限，老师和有该班级老师职务的都有
	 */
	private boolean isAuth() {
		return (AppContext.getInstance().OperAuthorVerify() 
				|| AppContext.getInstance().isAuthTeacherAccount());
	}
	
	public void setSendButtonText(String text){
		if(rivSend != null){
			rivSend.setText(text);
		}
	}

	public void hideVoiceShowInput(){
		showInputWidget(InputWidgetValue.FLAG_SHOW_INPUT_LAYOUT);
		showInputLeftWidget(InputWidgetValue.FLAG_SHOW_VOICE_BUTTON);
		hideAttachmentsBox();
	}
	public void showSoftInput(){
		// Falls back to the text box, and gives it focus, when nothing in the activity has focus,
		// so the request always targets a view. SHOW_IMPLICIT asks for the keyboard as a
		// non-explicit request.
		View view = activity.getCurrentFocus();
		if(view == null){
			view = etContent;
			view.requestFocus();
		}
		
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	public void hideSoftInput(){
		// Needs a focused view for its window token; with no focus the call does nothing.
		if(activity.getCurrentFocus() != null){
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void showInputWidget(int flag){
		switch(flag){
		case InputWidgetValue.FLAG_SHOW_INPUT_LAYOUT:
			llTextbox.setVisibility(View.VISIBLE);
			btnRecord.setVisibility(View.GONE);
			// Text mode takes focus into the box and record mode clears it, so the focus handler
			// and keyboard follow the visible mode.
			etContent.requestFocus();
			break;
		case InputWidgetValue.FLAG_SHOW_RECORD_BUTTON:
			llTextbox.setVisibility(View.GONE);
			btnRecord.setVisibility(View.VISIBLE);
			etContent.clearFocus();
			break;
		}
	}
	private void showInputLeftWidget(int flag){
		switch(flag){
		case InputWidgetValue.FLAG_SHOW_KEYBOARD_BUTTON:
			keyboardBtn.setVisibility(View.VISIBLE);
			rivUseVoice.setVisibility(View.GONE);
			break;
		case InputWidgetValue.FLAG_SHOW_VOICE_BUTTON:
			keyboardBtn.setVisibility(View.GONE);
			rivUseVoice.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void showInputRightWidget(int flag){
		switch(flag){
		case InputWidgetValue.FLAG_SHOW_SEND_BUTTON:
			rivSend.setVisibility(View.VISIBLE);
			rivShowAttachmentsBox.setVisibility(View.GONE);
			rivUseText.setVisibility(View.GONE);
			break;
		case InputWidgetValue.FLAG_SHOW_INPUT_TEXT:
			rivSend.setVisibility(View.GONE);
			rivShowAttachmentsBox.setVisibility(View.GONE);
			rivUseText.setVisibility(View.VISIBLE);
			break;
		case InputWidgetValue.FLAG_SHOW_ATTACHMENT_ADD:
			// Acts only when the box is empty; with text present the right slot is left unchanged,
			// so the send button stays reachable.
			if(TextUtils.isEmpty(etContent.getText().toString())){
				rivSend.setVisibility(View.GONE);
				rivShowAttachmentsBox.setVisibility(View.VISIBLE);
				rivUseText.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	public int getMessageClassify() {
		return messageClassify;
	}

	public void setMessageClassify(int messageClassify) {
		this.messageClassify = messageClassify;
	}

	public void messageSendComplete(){
		if(messageClassify != MsgEditView.TYPE_PICTURE){
			etContent.setText("");
		}
		// isHideSoftInput returns false, so this step does not currently hide the keyboard after a
		// send.
		if(isHideSoftInput()){
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
		}
	}
	
	/**
	 * 暂定false
	 */
	public boolean isHideSoftInput(){
		return false;
	}
	
	public interface OnActionListener{
		public void onPictureAttachmentClick();
		public void onCommentsClick();
		public void onCameraAttachmentClick();
		public void onVideoAttachmentClick();
		public void onFacetimeAttachmentClick();
		public void onLocationAttachmentClick();
		public void onBusinessCardAttachmentClick();
		public void onCameraShootingAttachmentClick();
		public void onVoiceRecordingStart();
		public void onVoiceRecordingComplete();
		public void onSendMessageClick(String msg, int type);
		public void onVoiceRecordingCancle();
		public void onMessageChanged(CharSequence s, int start, int before, int count);
		public void onMessageInputBoxSelected();
	}
	
	public void setOnActionListener(OnActionListener onActionListener){
		this.onActionListener = onActionListener;
	}
	
	public boolean isNeedHideAttachView(){
		// isActive on the input method manager reports whether some view is active for the input
		// method, so this can be true with both panels closed.
		if((attachGrid.getVisibility() == View.VISIBLE) || emotionSelector.isVisible() || imm.isActive()){
			return true;
		}
		return false;
	}
	
	public void hideAttachView(){
		// Closes whichever of the grid, emotion panel and keyboard are open, checking each on its
		// own so any combination is handled.
		if((attachGrid.getVisibility()==View.VISIBLE) ){
			attachGrid.setVisibility(View.GONE);
		}
		if (emotionSelector.isVisible()) {
			emotionSelector.hide();
		}
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void showAttachmentsBox(){
		attachGrid.setVisibility(View.VISIBLE);
	}
	
	public void hideAttachmentsBox(){
		attachGrid.setVisibility(View.GONE);
	}
	
	private boolean tempEmotionVis ; 
	private void showEmotionBox(){
		emotionSelector.show();
		rivEmotions.setSelected(true);
	}
	
	public boolean isShowEmotion() {
		// Also true during the 200 ms delay after the emotion button is tapped, before the panel
		// actually appears.
		return emotionSelector.isVisible()||tempEmotionVis;
	}
	
	public boolean isShowRecord() {
		return btnRecord.getVisibility() == View.VISIBLE;
	}
	
	public boolean isRecordActive(){
		// True only while the record button is both shown and pressed, that is during a hold on
		// it.
		if (isShowRecord()&&btnRecord.isPressed()) {
			return true;
		}
		return false;
	}
	
	public void hideEmotionBox(){
		emotionSelector.hide();
		rivEmotions.setSelected(false);
	}
	
	private void showVoiceRecordButton(){
		btnRecord.setVisibility(View.VISIBLE);
	}
	

	private final int FLAG_SHOW_SEND_BUTTON 		= 1;
	private final int FLAG_SHOW_INPUT_TEXT 			= 2;
	private final int FLAG_SHOW_ATTACHMENT_ADD		= 3;
	private final int FLAG_SHOW_KEYBOARD_BUTTON 	= 4;
	private final int FLAG_SHOW_VOICE_BUTTON		= 5;
	private final int FLAG_SHOW_INPUT_LAYOUT 		= 6;
	private final int FLAG_SHOW_RECORD_BUTTON		= 7;

	public void hideVoiceInput() {
		if(rivUseVoice != null){
			rivUseVoice.setVisibility(View.GONE);
		}
	}

	public ViewType getViewType() {
		return viewType;
	}
	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}
	
	public EditText getEtContent() {
		return etContent;
	}
	public Button getRivSend() {
		return rivSend;
	}

	private static class InputWidgetValue{
		protected final static int FLAG_SHOW_SEND_BUTTON 		= 1;
		protected final static int FLAG_SHOW_INPUT_TEXT 			= 2;
		protected final static int FLAG_SHOW_ATTACHMENT_ADD		= 3;
		protected final static int FLAG_SHOW_KEYBOARD_BUTTON 	= 4;
		protected final static int FLAG_SHOW_VOICE_BUTTON		= 5;
		protected final static int FLAG_SHOW_INPUT_LAYOUT 		= 6;
		protected final static int FLAG_SHOW_RECORD_BUTTON		= 7;
	}
	/**
	 * @Description 控制键盘是否弹出
	 */
	private void setOffSoftInputOnFocus() {
		// From API 11 the framework method that stops focus from opening the keyboard is looked up
		// and invoked through reflection with false. Any failure is printed and ignored, leaving
		// default behaviour. Older versions make the box take no keyboard input.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				Method setShowSoftInputOnFocus = EditText.class.getMethod(
						"setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(etContent, false);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			etContent.setInputType(InputType.TYPE_NULL);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns true when back was used to close a panel. The grid is checked before the emotion
		// panel, so one press closes one panel; other keys, or back with both closed, return
		// false.
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(attachGrid.getVisibility()==View.VISIBLE ){
				hideAttachmentsBox();
				return result;
			}else {
				if(emotionSelector.onKeyDown(keyCode, event)){
					hideEmotionBox();
					return result;
				}
			}
			
		}
		result= false;
		return result;
	}
	
	public void setOnInputListener(InputAcitonListener listener){
		mInputListener = listener;
	}
	
	public LinearLayout getWidgetChatLayout() {
		return widgetChatLayout;
	}
	
	/**
	 * 点击附件回调
	 */
	@Override
	public void onAttachClick(int id) {
		// Picture, comment and camera go to the OnActionListener; video and document go to the
		// InputAcitonListener and are skipped when none is set. Any other id is ignored.
		switch (id) {
		case R.id.widget_input_attachments_picture:// 图片
			onActionListener.onPictureAttachmentClick();
			break;
		case R.id.widget_input_attachments_comment://评论
			onActionListener.onCommentsClick();
			break;
		case R.id.widget_input_attachments_camera:// 拍照
			onActionListener.onCameraAttachmentClick();
			break;
		case R.id.widget_input_attachments_video://视频
			if (mInputListener!=null) {
				mInputListener.onInputListener(InputAction.ACTION_UPLOAD_VIDEO);
			}
			break;
		case R.id.widget_input_attachments_document://文件
			if (mInputListener!=null) {
				mInputListener.onInputListener(InputAction.ACTION_UPLOAD_DOC);
			}
			break;
		}
	}
}
