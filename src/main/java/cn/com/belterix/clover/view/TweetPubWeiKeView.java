/*
 * Lists public micro lessons by overriding four hooks of TweetWeiKeView: its own layout, a sift
 * screen opened with the open-weike action, a page loader that calls the lexin struct list
 * endpoint with the four cascade ids, and the PubWeiKe value. Paging, searching, handling the sift
 * result and playing all stay in the parent, which calls these hooks.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.content.Intent;

import cn.com.belterix.clover.manager.utils.Constants;

import com.utils.StringUtils;
import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Page 1 of TweetWeiKeFragmentActivity: the public micro lessons (the open ones and the school's),
 * filtered through NewSiftView's open-weike cascade (level, subject, edition, grade) that
 * startActivity opens, and searchable. Lists, plays and hides the header like TweetWeiKeView.
 */
public class TweetPubWeiKeView extends TweetWeiKeView {

	@Override
	protected int getLayoutId() {
		return R.layout.tweet_pub_weike_layout;
	}

	@Override
	public void startActivity() {
		Intent intent = new Intent(getActivity(), NewSiftView.class);
		intent.setAction(Constants.ACTION_OPEN_WEIK);
		// newSift is null until NewSiftView first answers, so a first visit opens the cascade with
		// no choice made.
		if (newSift != null) {
			intent.putExtras(newSift);
		}
		startActivityForResult(intent, REQUEST_SIFT);
	}

	/**
	 * GET {lexin}/course/micro/{uid}/struct/list with the cascade's ids; no teacher filter.
	 */
	@Override
	protected String loadItems(Context context, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("limit", PAGE_LIMIT);
		// Each id is null while no cascade choice is kept or its key holds no SiftDTO.
		params.put("levelId", newSiftId("curLevel"));
		params.put("subjectId", newSiftId("curSubject"));
		params.put("versionId", newSiftId("curVersion"));
		params.put("gradeId", newSiftId("curGrade"));
		// A null or empty search sends no searchParam at all; a typed one is URL-encoded before
		// formatUrl adds it to the query.
		if (!StringUtils.isEmpty(search)) {
			params.put("searchParam", StringUtils.encodeURL(search));
		}
		String url = httpUtils.getHost() + "services/lexin/course/micro/" + appContext.getHost().getId()
				+ "/struct/list";
		return httpUtils.httpGetForString(context, httpUtils.formatUrl(url, params));
	}

	@Override
	protected int getPubWeiKe() {
		// The player gets 2 here in place of the parent's Constants.PUB_WEIKE_RESULTCODE.
		return 2;
	}
}
