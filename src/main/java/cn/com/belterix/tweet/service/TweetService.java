package cn.com.belterix.tweet.service;

import android.content.Context;

import cn.com.belterix.clover.manager.dto.ChannelDTO;
import cn.com.belterix.clover.manager.dto.NewSiftDTO;
import cn.com.belterix.clover.manager.dto.RelateMeDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.exception.TweetException;

import java.util.HashMap;
import java.util.List;

/**
 * 动态、频道、与我相关以及筛选条件
 */
public interface TweetService {

	/**
	 * 家长/教师频道. type is "parent" or "teacher"; pageNum 0 is a refresh of the first page.
	 */
	List<ChannelDTO> loadChannelItem(String type, String uid, int pageNum, int pageLimit, Context context)
			throws HttpException;

	/**
	 * 与我相关. type is "comment", "comment_like", "like" or "relative"; page starts at 1.
	 */
	List<RelateMeDTO> loadRelateMeItem(String type, String uid, int page, int limit, Context context)
			throws HttpException;

	/**
	 * Tweets of one type, newer than minIdNotIncludeSelf or older than maxIdNotIncludeSelf (either
	 * may be null). A negative classId leaves the class filter out.
	 */
	List<TweetItem> loadTweets(String minIdNotIncludeSelf, String maxIdNotIncludeSelf, int classId, int limit,
			Tweet.TweetType tweetType) throws HttpException;

	/**
	 * 成绩筛选: keys "gradLevelList", "subjectList", "teacherList" hold ArrayLists of GradeDTO,
	 * SubjectDTO and TeacherDTO.
	 */
	HashMap<String, Object> loadSiftOfExam(String uid, Context context) throws TweetException, HttpException;

	/**
	 * 微课筛选, with the same keys as loadSiftOfExam.
	 */
	HashMap<String, Object> loadSiftOfWeike(String uid, Context context, boolean isMyWeik)
			throws TweetException, HttpException;

	/**
	 * 辅导(公开微课)筛选
	 */
	NewSiftDTO loadNewSiftOfOpenWk(String uid, String levelId, String subjectId, String versionId, String gradeId,
			Context context) throws TweetException, HttpException;

	/**
	 * 成绩/微课新筛选
	 */
	NewSiftDTO loadNewSiftOfExamAndWeike(String action, String uid, String levelId, String subjectId,
			String versionId, String gradeId, String schoolId, Context context) throws TweetException, HttpException;
}
