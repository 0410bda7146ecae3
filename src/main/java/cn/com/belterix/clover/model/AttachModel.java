/*
 * Builds the list of attachment options for the chat input, chosen by view type. Each option holds
 * a view id, a string resource and a drawable resource. Teachers get an extra comment option. Each
 * instance keeps a single list, so calling load twice on the same instance appends the entries
 * again.
 */
package cn.com.belterix.clover.model;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.widget.ViewType;

import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

public class AttachModel {
	
	/**
	 * All three fields are resource ids; name refers to a string resource, not text.
	 */
	public static class AttachMentBean {
		int id;
		int name;
		int resId;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public int getName() {
			return name;
		}
		public void setName(int name) {
			this.name = name;
		}
		public int getResId() {
			return resId;
		}
		public void setResId(int resId) {
			this.resId = resId;
		}
		
		
	}
	
	private List<AttachMentBean> attachMents;
	
	public AttachModel() {
		attachMents = new ArrayList<AttachModel.AttachMentBean>();
	}
	
	/**
	 * View types other than CHAT and GROUP_CHAT leave the list as it is, so a new instance returns
	 * it empty. The internal list itself is returned.
	 */
	public List<AttachMentBean> load(ViewType type) {
		switch (type) {
		case CHAT:
			loadChatAttach();
			break;
		case GROUP_CHAT:
			loadGroupAttach();
			break;
		default:
				
			break;
		}
		return attachMents;
	}
	

	/**
	 * Adds picture, camera, video and document, plus comment for teachers: four or five entries.
	 */
	private void loadGroupAttach() {
		fill(R.id.widget_input_attachments_picture, R.string.widget_chat_input_attachments_picture, R.drawable.icon_attachments_picture);
		fill(R.id.widget_input_attachments_camera, R.string.widget_chat_input_attachments_camera, R.drawable.icon_attachments_camera);
		fill(R.id.widget_input_attachments_video, R.string.video, R.drawable.icon_attachments_video);
		fill(R.id.widget_input_attachments_document, R.string.document, R.drawable.icon_attachments_doc);
        if(AppContext.getInstance().getHost().isTeacher()){
        	fill(R.id.widget_input_attachments_comment, R.string.widget_chat_input_attachments_comment, R.drawable.chat_commons);
    	}
	}
	/**
	 * Adds picture and camera, plus comment for teachers: two or three entries.
	 */
	private void loadChatAttach() {
		fill(R.id.widget_input_attachments_picture, R.string.widget_chat_input_attachments_picture, R.drawable.icon_attachments_picture);
		fill(R.id.widget_input_attachments_camera, R.string.widget_chat_input_attachments_camera, R.drawable.icon_attachments_camera);
        if(AppContext.getInstance().getHost().isTeacher()){
        	fill(R.id.widget_input_attachments_comment, R.string.widget_chat_input_attachments_comment, R.drawable.chat_commons);
    	}
	}
	
	/**
	 * Entries are appended in call order, which fixes their order in the returned list.
	 */
	private void fill(int id, int name, int resId) {
		AttachMentBean attach = new AttachMentBean();
		attach.id = id;
		attach.name = name;
		attach.resId = resId;
		attachMents.add(attach);
	}

}
