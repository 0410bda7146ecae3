/*
 * Fetches the user's forum list on the app executor and replaces the stored groups in the chat
 * database with it. It re-registers the chat listeners if the chat connection is logged in, and
 * finally posts the list to AppContext on the main thread. The lazily created singleton holds only
 * a main-thread Handler.
 */
package cn.com.belterix.clover.common;

import android.os.Handler;
import android.os.Looper;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.StringUtils;

import java.util.List;

/**
 * Loads the signed-in user's groups (forums) in the background when the main screen opens and
 * hands them to AppContext, which also adds them to the contact search list, and to the chat store.
 * The server answers GET {host}services/lexin/forum/{uid}/list with {success, msg, list} (the forums).
 */
public class GroupInfoPreLoader {

	private static GroupInfoPreLoader instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private GroupInfoPreLoader() {
	}

	public static synchronized GroupInfoPreLoader getInstance() {
		if (instance == null) {
			instance = new GroupInfoPreLoader();
		}
		return instance;
	}

	/**
	 * Starts the load on the app's executor and returns at once. Without a signed-in user nothing is
	 * loaded; a failed request or an unreadable reply leaves the forum list as it was.
	 */
	public void preLoad() {
		final AppContext appContext = AppContext.getInstance();
		// Read on the calling thread before the task is queued, so the task uses the user signed
		// in at the time of the call.
		final String uid = appContext.getHost().getId();
		if (StringUtils.isEmpty(uid)) {
			return;
		}
		appContext.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
					String url = httpUtils.getHost() + "services/lexin/forum/" + uid + "/list";
					String json = httpUtils.httpGetForString(appContext, url);
					// If the reply has no "list" member, get returns null and Gson yields null,
					// which the next check handles. A reply that is not a JSON object throws and
					// is logged below.
					final List<ForumDTO> forums = new Gson().fromJson(JsonParser.parseString(json).getAsJsonObject()
							.get("list"), new TypeToken<List<ForumDTO>>() {}.getType());
					if (forums == null) {
						LogUtils.w("forum list: empty reply");
						return;
					}
					// The chat service joins the chat rooms of the stored groups at login, and now when
					// it is logged in already; a group the user left or was removed from is dropped.
					XmppDbTool.getInstance(appContext).clearAllGroups();
					XmppDbTool.getInstance(appContext).insertListGroup(forums);
					XmppChatService chat = XmppChatService.getInstance();
					if (chat != null && XmppConnectTool.getInstance(appContext).isXmppLogin()) {
						chat.getListenerManager().addAllListener();
					}
					// The app context's lists are read by the screens, so they are replaced on the
					// main thread.
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							appContext.setForumList(forums);
						}
					});
				} catch (Exception e) {
					// Any failure, whether network or parse, is only logged. The app's forum list
					// keeps its previous value, and so do the stored groups unless the failure
					// came after they were cleared.
					LogUtils.e("forum list could not be loaded", e);
				}
			}
		});
	}
}
