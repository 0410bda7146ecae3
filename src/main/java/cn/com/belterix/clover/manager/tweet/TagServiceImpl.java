/*
 * Fetches tag lists for a user (notification recipients, subjects, courses, classes and admin
 * grades) from REST endpoints under the host given by HttpUtils, and turns the JSON into Tag,
 * TagItem or CCTagDTO lists. Every public method first calls init with its Context to get the
 * shared HttpUtils lazily. It then builds a URL, issues a GET, and throws an HttpException for any
 * response that fails StringUtils.isJson. Otherwise it parses the reply with the shared Gson. A
 * JsonSyntaxException is printed and swallowed, so most methods return an empty list, while
 * adiminLoadNotifacationTags returns null.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.manager.dto.CCTagDTO;
import cn.com.belterix.clover.manager.dto.TagDTO;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.Tag;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ioc.bean.BeanFactory;
import com.ioc.xmlbeanfactory.XmlBeanFactory;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TagService will manage all type of tags
 */
public class TagServiceImpl implements TagService {

	public static final String TAG	=	"Clover-"+TagServiceImpl.class.getSimpleName();

	/**
	 * Built on the first init call, and its presence also shows that httpUtils has been looked up,
	 * since both are set in the same branch.
	 */
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	/**
	 * Shared by every method; each parse passes a TypeToken so Gson knows the element type of the
	 * generic list it must build.
	 */
	private Gson gsonNormal = new Gson();

    /**
     * Only the Context of the first call is used to load beans.xml; later calls reuse the factory
     * and httpUtils whatever Context they pass.
     */
    private void init(Context ctx) {
		if(beanFactory == null){
			beanFactory	=	new XmlBeanFactory("beans.xml", ctx);
			httpUtils	=	(HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

    /*
    *
    * 管理员通知标签结构
    * */
    @Override
    public List<TagItem> adiminLoadNotifacationTags(String userId,Context context,int needClass) throws HttpException {
        init(context);
        String url		= 	httpUtils.getHost() + "services/lexin/admin/"+userId+"/notice/receiver";
        List<TagItem> tags = null;
        // Any nonzero needClass, not only 1, adds needClass=1 to the URL; zero leaves the URL
        // without a query.
        if (needClass != 0){
            url += "?needClass=1";
        }
        String result	=	httpUtils.httpGetForString(context, url);
        if(!StringUtils.isJson(result)){
            throw new HttpException(R.string.ex_response_illegal,context);
        }
        try{
            // If parsing throws, tags keeps its null start value, so this method can return null
            // where the others return an empty list.
            tags	= 	gsonNormal.fromJson(result,new TypeToken<List<TagItem>>(){}.getType());
        }catch (JsonSyntaxException e){
            e.printStackTrace();
        }

        return tags;
    }

    /*
    * 	发布通知标签接口
    * */
    @Override
    public List<Tag> loadNotifacationTags(String userId, Context context)throws HttpException{
        init(context);
        List<Tag> tags	=	new ArrayList<Tag>();
        String  url		= 	httpUtils.getHost() + "services/lexin/user/"+userId+"/class/recipient";
        String result	=	httpUtils.httpGetForString(context, url);

        if(!StringUtils.isJson(result)){
            throw new HttpException(R.string.ex_response_illegal,context);
        }
        try{
            List<TagDTO> tagDTOs	= 	gsonNormal.fromJson(result,new TypeToken<List<TagDTO>>(){}.getType());

            // A null or empty parse leaves tags as the empty list created above; otherwise each
            // DTO is converted with toTag in the order the server sent them.
            if(!CollectionUtils.isEmpty(tagDTOs)){
                for(TagDTO dto : tagDTOs){
                    tags.add(dto.toTag());
                }
            }
        }catch (JsonSyntaxException e){
            e.printStackTrace();
        }

        return tags;
    }

    /*
    * 	科目接口
    * */
	@Override
	public List<Tag> loadSubjectTags(String userId, Context context)
			throws HttpException {
		init(context);
		
		List<Tag> tags	=	new ArrayList<Tag>();
		String url		= 	httpUtils.getHost() + "services/lexin/user/"+userId+"/subjects";
		String data 	= 	httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(data)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try{
			List<TagDTO> retList	= 	gsonNormal.fromJson(data.toString(),new TypeToken<List<TagDTO>>(){}.getType());
			for (TagDTO stu : retList) {
				tags.add(stu.toTag());
			}
		}catch (JsonSyntaxException e){
			e.printStackTrace();
		}
		
		return tags;
	}
	
	/**
	 * 课程
	 */
	@Override
	public List<Tag> loadCourseTags(String userId,String subjectId ,Context context)
			throws HttpException {
		init(context);
		List<Tag> tags	=	new ArrayList<Tag>();
		
		Map<String,Object> params	= 	new HashMap<String,Object>();
		params.put("subjectId", subjectId);
		String url = httpUtils.getHost() + "services/lexin/user/"+userId+"/courses";
		// subjectId goes through formatUrl with the params map instead of being joined into the
		// path the way userId is.
		url		   =    httpUtils.formatUrl(url, params);
		String data = httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(data)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try{
			List<TagDTO> retList	= 	gsonNormal.fromJson(data.toString(),new TypeToken<List<TagDTO>>(){}.getType());
			for (TagDTO stu : retList) {
				tags.add(stu.toTag());
			}
		}catch (JsonSyntaxException e){
			e.printStackTrace();
		}
		
		return tags;
	}

	
	@Override
	public List<CCTagDTO> loadTeacherCourses(String userId,
			Context context) throws HttpException {
		init(context);
		List<CCTagDTO> tags	=	new ArrayList<CCTagDTO>();
		Map<String,Object> params	= 	new HashMap<String,Object>();
		// Same subjects path as loadSubjectTags, but homework=1 is added through formatUrl and the
		// reply is kept as CCTagDTO instead of being converted to Tag.
		params.put("homework", 1);
		String url		= 	httpUtils.getHost() + "services/lexin/user/"+userId+"/subjects";
		url				= 	httpUtils.formatUrl(url, params);
		String result	= 	httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try{
			List<CCTagDTO> tagDTOs	= gsonNormal.fromJson(result,new TypeToken<List<CCTagDTO>>(){}.getType());
			// A non-empty parsed list is returned as is, replacing the empty default; a null or
			// empty parse leaves the empty list.
			if(!CollectionUtils.isEmpty(tagDTOs)){
				tags	=	tagDTOs;
			}
		}catch (JsonSyntaxException e){
			e.printStackTrace();
		}
		
		return tags;
	}

	@Override
	public List<Tag> loadCourseClassrooms(String userId, String courseId,
			Context context) throws HttpException {
		init(context);
		List<Tag> tags	=	new ArrayList<Tag>();
		// userId is not part of this URL; the classes are looked up by courseId alone.
		String url		= 	httpUtils.getHost() + "services/lexin/course/"+courseId+"/classes";
		String data 	= 	httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(data)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
        try {
			List<TagDTO> retList	= 	gsonNormal.fromJson(data.toString(),new TypeToken<List<TagDTO>>(){}.getType());
			for (TagDTO stu : retList) {
				tags.add(stu.toTag());
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
        return tags;
	}

	@Override
	public List<CCTagDTO> loadClassroomsOfTeacher(String userId,
			Context context) throws HttpException {
		init(context);
		List<CCTagDTO> tags	=	new ArrayList<CCTagDTO>();
		// Here the user id sits under the teacher path, not the user path used by the other
		// loaders.
		String url		= 	httpUtils.getHost() + "services/lexin/teacher/"+userId+"/classes";
		String result	= 	httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try{
			List<CCTagDTO> tagDTOs	= gsonNormal.fromJson(result,new TypeToken<List<CCTagDTO>>(){}.getType());
			if(!CollectionUtils.isEmpty(tagDTOs)){
				tags	=	tagDTOs;
			}
		}catch (JsonSyntaxException e){
			e.printStackTrace();
		}
		
		return tags;
	}

	@Override
	public List<CCTagDTO> loadGradeOfAdmin(String userId, Context context)
			throws HttpException {
		init(context);
		List<CCTagDTO> tags	=	new ArrayList<CCTagDTO>();
		// Same endpoint as adiminLoadNotifacationTags without needClass, but parsed as CCTagDTO,
		// and it falls back to an empty list instead of null.
		String url		= 	httpUtils.getHost() + "services/lexin/admin/"+userId+"/notice/receiver";
		String result	= 	httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(result)){
			throw new HttpException(R.string.ex_response_illegal,context);
		}
		try{
			List<CCTagDTO> tagDTOs	= gsonNormal.fromJson(result,new TypeToken<List<CCTagDTO>>(){}.getType());
			if(!CollectionUtils.isEmpty(tagDTOs)){
				tags	=	tagDTOs;
			}
		}catch (JsonSyntaxException e){
			e.printStackTrace();
		}
		
		return tags;
	}
}
