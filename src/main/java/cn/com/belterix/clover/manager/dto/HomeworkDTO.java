/*
 * Carries one homework item from the server and converts it into a TweetItem for display. toTweet
 * joins the share-target class names, converts the dateline, and chooses the owner name and title.
 * It then splits resources into picture thumbnails, a voice clip and other attachments, building
 * media URLs from the host it is given.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.tweet.entity.Attachment;

import com.media.FoxAudio;
import com.media.FoxBitmap;
import com.utils.CollectionUtils;
import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeworkDTO
{
	private String id;
	private String courseId;
	private String questionId;
	private String title;
	private long dateline;
	private String content;
	private String name;
	private String notificationId;
	private int released;
	private List<HomeworkAttachmentDTO> resList;
	private List<HomeWorkShareClass> shareTargets;

	public String getId() {
		return id;
	}

    public List<HomeWorkShareClass> getShareTargets() {
        return shareTargets;
    }

    public void setShareTargets(List<HomeWorkShareClass> shareTargets) {
        this.shareTargets = shareTargets;
    }

    public void setId(String id) {
		this.id = id;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	/**
	 * The server sends seconds, which are returned as milliseconds without changing the stored
	 * value. A zero value becomes the current time.
	 */
	public long getDateline() {
		if (dateline == 0) {
			return new Date().getTime();
		}
		return dateline * 1000;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	public int getReleased() {
		return released;
	}

	public void setReleased(int released) {
		this.released = released;
	}

	public List<HomeworkAttachmentDTO> getResList() {
		return resList;
	}

	public void setResList(List<HomeworkAttachmentDTO> resList) {
		this.resList = resList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TweetItem toTweet(String host) {
        List<FoxBitmap> mPictures = new ArrayList<FoxBitmap>(); // 图片
        FoxAudio mVoice = null; // 语音
        TweetItem tweet = new TweetItem();
		//分享的班级
		String str = "";
		// Names are joined with commas and no spaces, so classes "A" and "B" give "A,B". With no
		// targets the string stays empty.
		if (!CollectionUtils.isEmpty(shareTargets)) {
			for (int i = 0; i < shareTargets.size(); i++) {
				HomeWorkShareClass shareClass = shareTargets.get(i);
				str = str+shareClass.getName();
				if (i < shareTargets.size()-1) str = str+",";
			}
		}
		tweet.setClassesName(str);
		// getDateline converts the stored seconds into milliseconds for the tweet date.
		tweet.setCreateDate(new Date(getDateline()));
		tweet.setId(getId());
        String name = getName();
        // With a title, the title is shown as the owner and the homework name becomes the tweet
        // title. Without one, the name is the owner and no title is set.
        if(!StringUtils.isEmpty(getTitle())){
            tweet.setOwenerName(getTitle());
            tweet.setTitle(name);
        }else{
            tweet.setOwenerName(name);
        }
		if (!StringUtils.isEmpty(this.courseId)) {
			tweet.setCourseId(this.courseId);
		}
        List<Attachment> attachmentList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(resList)) {
			// Images become thumbnail bitmaps keyed by resource id, and everything else that is
			// not audio becomes an Attachment. Audio is kept as a single voice, so when several
			// audio resources exist only the last one survives.
			for (HomeworkAttachmentDTO resource : resList) {
				if (resource.isImage()) {
					FoxBitmap bitmap = new FoxBitmap();
					bitmap.setId(resource.getResourceId());
					// The host is concatenated directly, so it must end with its own separator.
					// Host "H" and resource id "42" give "Hresource/view/img_thumb/42?size=m".
					bitmap.setUrl(host + "resource/view/img_thumb/" + resource.getResourceId() + "?size=m");
					mPictures.add(bitmap);
				} else if (resource.isAudio()) {
					mVoice = new FoxAudio();
					mVoice.setDownloadState(0);
					// Audio uses the resource's id rather than its resource id, both for the
					// download URL and as the object tag.
					mVoice.setId(resource.getId());
					mVoice.obj = resource.getId();
					mVoice.setSuffix("amr");
					mVoice.setUrl(host
							+ "resource/" + resource.getId() + "/download");
				} else {
					attachmentList.add(resource.toAttachment());
				}
			}
            // Pictures and voice are set only when resList is non-empty, while attachments are
            // always set, possibly to an empty list.
            tweet.setPictures(mPictures);
            tweet.setVoice(mVoice);
		}
        tweet.setAttachments(attachmentList);
		tweet.setWords(getContent());
		return tweet;
	}

}
