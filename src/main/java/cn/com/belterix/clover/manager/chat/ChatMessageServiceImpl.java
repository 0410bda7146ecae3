/*
 * Uploads the local file behind a chat message to the current user's resource upload endpoint and
 * parses the server's JSON reply into an XmppDto. The HTTP helper is fetched lazily from
 * BeanFactoryProxy, and the user id comes from the host account in AppContext.
 */
package cn.com.belterix.clover.manager.chat;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.entity.XmppDto;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.service.ChatMessageService;

import com.google.gson.Gson;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.tools.HttpUtils;
import com.melvirix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * @description    处理附件上传
 *
 */
public class ChatMessageServiceImpl implements ChatMessageService
{
    private HttpUtils httpUtils;

	private void initBeans()
	{
		if(httpUtils == null){
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
		}
	}

	@Override
	public XmppDto uploadAttachment(XmppMsg xMsg, Context ctx, RequestCallBackHandler handler)
            throws HttpException, FileNotFoundException
	{
	    initBeans();
		String userId = AppContext.getInstance().getHost().getId();
        String url = httpUtils.getHost() + "services/lexin/resource/user/" + userId + "/upload";
        Map<String, File> attachments = new HashMap<String, File>();
        Map<String, Object> params = new HashMap<String, Object>();
		// Type 2 uploads the file with its length as a "duration" form field, and types 1 and 3
		// upload the file alone. Any other type posts with no attachments and no params. Each file
		// is keyed by its own local path.
		switch (xMsg.getMessageType())
		{
		    // 语音类
		    case 2:
                // 文件查找匹配
                File file;
                String filePath = xMsg.getLocalPath();
                file = new File(filePath);
                if (file.exists())
                {
                    attachments.put(filePath, file);
                    params.put("duration", xMsg.getLength());
                }
                else
                {
                    // A missing file stops the upload before any request is made, with a localized
                    // message.
                    throw new FileNotFoundException(ctx.getString(R.string.ex_file_not_found));
                }
            break;
            // 图片类
            case 1:
            case 3:
                // 文件查找匹配
                File picfile;
                String path = xMsg.getLocalPath();
                picfile = new File(path);
                if (picfile.exists())
                    attachments.put(path, picfile);
                else
                    throw new FileNotFoundException(ctx.getString(R.string.ex_file_not_found));
            break;
        }
		// The handler is handed to the post call unchanged, and the returned string goes straight
		// to Gson, so a parse error propagates to the caller.
		String resutl = httpUtils.httpPostForString(ctx, url,
				params, attachments, handler);
		Gson gson = new Gson();
		XmppDto dto = gson.fromJson(resutl, XmppDto.class);
		return dto;
	}

}
