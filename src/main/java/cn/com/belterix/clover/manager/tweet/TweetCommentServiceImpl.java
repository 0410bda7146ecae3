/*
 * Deletes, pages through and publishes comments on feed items through REST calls on the HttpUtils
 * bean, which init fetches from BeanFactoryProxy on first use. Delete and publish report server
 * failures as TweetCommentException. A non-JSON or null reply gets the illegal-response message,
 * and a result whose success flag is false carries the server's message. Loading returns nothing
 * directly; it fills the Pager the caller supplies.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.manager.dto.ServerResult;
import cn.com.belterix.clover.manager.dto.TweetCommentDTO;
import cn.com.belterix.clover.manager.dto.TweetCommentResultDTO;
import cn.com.belterix.clover.utils.Pager;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.exception.TweetCommentException;
import cn.com.belterix.tweet.service.TweetCommentService;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TweetCommentServiceImpl will provide comment operations
 * @FileName: TweetCommentServiceImpl.java
 *
 */
public class TweetCommentServiceImpl implements TweetCommentService {

	public static final String TAG 		= 	"Clover-"+TweetCommentServiceImpl.class.getSimpleName();
	
	private HttpUtils httpUtils;
	
	/**
	 * Needs no Context, unlike TagServiceImpl; the bean is fetched once and kept for later calls.
	 */
	private void init(){
		if(httpUtils == null){
			httpUtils			=	(HttpUtils) BeanFactoryProxy.getBean("httpUtils");
		}
	}

	@Override
	public void deleteTweetComment(String userId, TweetComment tweetComment,
			Context context) throws HttpException, TweetCommentException {
		init();
		// The delete is sent as a GET, with both the user id and the comment id in the path.
		String url		= 	httpUtils.getHost() + "services/lexin/user/"+userId+"/comment/"+tweetComment.getId()+"/delete";
		String result	=	httpUtils.httpGetForString(context, url);
		if(!StringUtils.isJson(result)){
			throw new TweetCommentException(R.string.ex_response_illegal,context);
		}
		
		Gson gson		= 	new Gson();
		ServerResult serverResult	=	gson.fromJson(result, ServerResult.class);
		
		// A null parse is reported the same way as a non-JSON reply, as an illegal response.
		if(null==serverResult){
			throw new TweetCommentException(R.string.ex_response_illegal,context);
		}
		if(!serverResult.getSuccess()){
			throw new TweetCommentException(serverResult.getMessage());
		}
	}
	
	@Override
	public void loadTweetComments(String userId,String tweetId, Pager<TweetComment> pager,
			Context context) throws HttpException, TweetCommentException {
		init();
		
		Map<String,Object> map	=	new HashMap<String,Object>();
		// limit is sent only for a positive record count and uid only for a non-empty user id,
		// while noHtml=1 is always added; the page number goes in the path, not the query.
		if(pager.getRecordsNumber() > 0){
			map.put("limit", pager.getRecordsNumber());
		}
		if(!StringUtils.isEmpty(userId)){
			map.put("uid", userId);
		}
		map.put("noHtml", 1);
		String url = httpUtils.formatUrl(httpUtils.getHost()+"services/lexin/feed/"+tweetId+"/comments/"+pager.getCurrentPage(),map);
		String gsondata = httpUtils.httpGetForString(context, url);

		List<TweetComment> tweets	= 	new ArrayList<TweetComment>();

		Gson gsonNormol = new Gson();

		// There is no isJson check here, so malformed JSON is only printed and the pager then
		// receives an empty list.
		try{
			List<TweetCommentDTO> retList = gsonNormol.fromJson(gsondata.toString(),new TypeToken<List<TweetCommentDTO>>(){}.getType());

			for (TweetCommentDTO stu : retList) {
				tweets.add(stu.toTweetComment());
			}
		} catch (JsonSyntaxException e){
			e.printStackTrace();
		}

		// The pager is the only output, and its content is set to the newly parsed list.
		pager.setContent(tweets);
		
	}
	
	/*评论接口*/
	@Override
	public String publishComment(String userId, TweetComment comment) throws HttpException, TweetCommentException {
		init();
		Map<String,Object> parameters	=	new HashMap<String,Object>();
		parameters.put("msg", comment.getContent());
		// replyId is sent only when the comment has a parent id, which makes the post a reply to
		// that comment.
		if(!StringUtils.isEmpty(comment.getParentId())){
			parameters.put("replyId", comment.getParentId());
		}
		
		String url	   =   httpUtils.getHost() + "services/lexin/user/"+userId+"/"+comment.getTweetId()+"/feedcomment";
		String result	=   httpUtils.httpPostForString(url, parameters,null,null);

		Gson gson		= 	new Gson();
		
		try{
			TweetCommentResultDTO resultObj = gson.fromJson(result, TweetCommentResultDTO.class);
			if(!resultObj.getSuccess()){
				throw new TweetCommentException(resultObj.getMessage());
			}
			// Returns the id the server gave the new comment, read from the comment nested in the
			// result.
			return resultObj.getComment().getId();
		}catch (JsonSyntaxException e){
			// Parse errors become a TweetCommentException carrying Gson's message, whereas
			// loadTweetComments swallows them.
			throw new TweetCommentException(e.getMessage());
		}
	}

}
