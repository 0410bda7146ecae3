package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.manager.dto.CCTagDTO;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.Tag;

import java.util.List;

/**
 * TagService will manage all type of tags
 */
public interface TagService {

	//管理员通知标签结构
	List<TagItem> adiminLoadNotifacationTags(String userId, Context context, int needClass) throws HttpException;

	//发布通知标签
	List<Tag> loadNotifacationTags(String userId, Context context) throws HttpException;

	//学科标签
	List<Tag> loadSubjectTags(String userId, Context context) throws HttpException;

	//课程标签
	List<Tag> loadCourseTags(String userId, String subjectId, Context context) throws HttpException;

	//老师所教课程
	List<CCTagDTO> loadTeacherCourses(String userId, Context context) throws HttpException;

	//课程下的班级
	List<Tag> loadCourseClassrooms(String userId, String courseId, Context context) throws HttpException;

	//老师所在班级
	List<CCTagDTO> loadClassroomsOfTeacher(String userId, Context context) throws HttpException;

	//管理员年级
	List<CCTagDTO> loadGradeOfAdmin(String userId, Context context) throws HttpException;
}
