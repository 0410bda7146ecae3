/*
 * Holds intent extra keys and request codes shared by the activity, comment and works screens. It
 * also keeps a few mutable static fields that hold state process-wide, and two converters that
 * copy one DTO type into another.
 */
package cn.com.belterix.clover.utils;

import cn.com.belterix.clover.bean.BriefReplyBean;
import cn.com.belterix.clover.manager.dto.AttachmentDTO;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TweetItem;

import com.media.FoxAudio;
import com.media.FoxBitmap;

import java.util.List;

public class ActivityConstant {

	public static final String ACTIVITY_BEAN = "activity_bean_2";
	public static final String DESC_BEAN = "desc_bean";

	public static final String ACTIVITY_INTENT_PARAM = "activity_bean";
	public static final String ACTIVITY_INTENT_PARAM_COMMENT_DETAIL = "activity_bean_comment_detail";

	/**
	 * Each request code from 1 to 16 is used exactly once, though they are not declared in numeric
	 * order: REQUSET_COMMENT_LIST is 3 and ATTEND_ACTIVITY is 4. A new code must not repeat one of
	 * these values.
	 */
	public static final int REQUSET_ACTIVITY_LIST = 1;// 请求所有所有活动
	public static final int PUBLISH_ACTIVITY = 2;// 发布活动
	public static final int ATTEND_ACTIVITY = 4;// 参加活动
	public static final int REQUSET_COMMENT_LIST = 3;// 请求评论
	public static final int PUBLISH_COMMENT = 5;// 发表评论
	public static final int REPLY_COMMENT = 6;// 回复评论
	public static final int REPLY_PAGER = 7;// 回复分页响应
	public static final int DELETE_ACTIVITY = 8;// 请求删除当前活动
	public static final int DELETE_COMMENT = 9;// 删除评论
	public static final int DELETE_REPLY = 10;// 删除回复
	public static final int ATTENDS_LIST = 11;// 请求参与人员列表
	public static final int OPUS_LIST = 12;// 根据课程获取作品列表
	public static final int DELETE_OPUS = 13;// 删除作品
	public static final int EDIT_ACTIVITY = 14;// 编辑活动
	public static final int OPUS_PRAISE = 15;// 作品赞
	public static final int SIGN_IN = 16;// 老师签到

	public static final String REPLY_DETAIL_RESULT = "replyDetailResult";


	public static final String ACTIVITY_ID = "ativityId";

	/**
	 * These statics belong to the class, not to any screen, so a value set in one place stays
	 * visible everywhere until some caller resets it.
	 */
	public static boolean publishActivitySucceed = false;
	public static boolean publishCommentSucceed = false;
	public static List<BriefReplyBean> tempList = null;
	public static TweetItem tempTweetItem = null;

	public static final String OPUS_STATUS = "opus_status";

	/**
	 * 999 lies outside the 1–16 request-code range, so it cannot be mistaken for one of them.
	 */
	public static final int INTERNET_ERROR = 999;

	/**
	 * Copies the shared resource fields field by field. suffix and fileName are filled from
	 * resSuffix and resName rather than from fields of their own, and filePath is not copied but
	 * built fresh by Constants.buildAudioPath().
	 */
	public static FoxAudio toFoxAudio(FoxBitmap fox) {
		FoxAudio audio = new FoxAudio();
		audio.setThumbSuffix(fox.getThumbSuffix());
		audio.setSize(fox.getSize());
		audio.setResSuffix(fox.getResSuffix());
		audio.setResName(fox.getResName());
		audio.setResPath(fox.getResPath());
		audio.setId(fox.getId());
		audio.setName(fox.getName());
		audio.setDuration(fox.getDuration());
		audio.setType(fox.getType());
		audio.setResModuleId(fox.getResModuleId());
		audio.setSuffix(fox.getResSuffix());
		audio.setFileName(fox.getResName());
		audio.setFilePath(Constants.buildAudioPath());
		return audio;
	}

	public static ClassFileDTO attachment2ClassFile(AttachmentDTO other) {
		ClassFileDTO bean = new ClassFileDTO();
		bean.setId(other.getId());
		bean.setUid(other.getUid());
		bean.setName(other.getName());
		bean.setRid(other.getResModuleId());
		bean.setResName(other.getName());
		// Every dot is removed, not just a leading one, so ".mp4" becomes "mp4". A null suffix
		// would throw here.
		String resSuffix = other.getResSuffix().replace(".", "");
		bean.setSuffix(resSuffix);
		// The size goes through a float and is truncated to a long, so 2048 becomes 2048L.
		bean.setSize((long) (other.getSize() * 1.0f));
		bean.setAuthorName(other.getAuthorName());
		bean.setMicro(other.getMicro());
		bean.setLoved(other.getLoved());
		bean.setLovedCount(other.getLovedCount());
		return bean;
	}

}
