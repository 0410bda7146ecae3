/*
 * Static helpers that open the app's screens through Intents, attach input filters to text fields,
 * show confirm dialogs, and read display metrics. Several picker launchers store a "camera action"
 * string in AppContext before starting the album or camera. goBack later reads that string to pick
 * which screen to bring back, so a launcher must run before goBack for it to do anything. Results
 * of the activities started for a result come back to the caller's onActivityResult under request
 * codes 0 (video), 1 (camera), 4 (signature contact and QR scan) and 8 (file select). isPad caches
 * its answer in a static field for the life of the process.
 */
package cn.com.belterix.clover.album.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;
import cn.com.belterix.clover.common.listener.OnWebViewImageListener;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.ChooseBitmapActivity;
import cn.com.belterix.clover.view.ClassFileFiles;
import cn.com.belterix.clover.view.ClassFilePictures;
import cn.com.belterix.clover.view.ClassFilesDown;
import cn.com.belterix.clover.view.CreateActivityActivity;
import cn.com.belterix.clover.view.FileExp;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.GalleryViewActivity;
import cn.com.belterix.clover.view.GroupNoticePubActivty;
import cn.com.belterix.clover.view.GroupPublishPicture;
import cn.com.belterix.clover.view.HWAddHomeWorkActivity;
import cn.com.belterix.clover.view.HomeWorkPubView;
import cn.com.belterix.clover.view.JoinClassByCodeActivity;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.NotePubView;
import cn.com.belterix.clover.view.PublishPicture;
import cn.com.belterix.clover.view.ReplyActivityActivity;
import cn.com.belterix.clover.view.SignatureActivity;
import cn.com.belterix.clover.view.TimeTableActivity;
import cn.com.belterix.clover.view.TweetPubView;
import cn.com.belterix.clover.view.UploadWeikeView;
import cn.com.belterix.clover.view.UserCenterRoom;
import cn.com.belterix.clover.widget.FoxToast;

import com.google.zxing.CaptureActivity;
import com.ioc.view.FoxIocActivity;
import com.media.FoxBitmap;
import com.elrazo.multiselectalbum.AlbumActivity;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.PhotoActivity;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UIhelper {
	/**
	 * Null until isPad first runs; after that the cached value is returned and the screen is never
	 * measured again.
	 */
	private static Boolean IS_PAD;

	public static final float WINDOW_ALPHA = 0.6f;

	/**
	 * Characters registAccountFilter accepts: ASCII digits, upper and lower case letters,
	 * underscore, '@', '.' and '-'. Input is checked one character at a time with contains.
	 */
	private static final String digits = "1234567890QAZWSXEDCRFVTGBYHNUJMIKOLPqazwsxedcrfvtgbyhnujmikolp_@.-";
	/**
	 * The only characters numberAccountFilter accepts.
	 */
	private static final String number = "1234567890";

	public static void startTakePicture(Context cxt, String action) {
		// Passes false, so the album opens without the "model" extra.
		startTakePicture(cxt, action, false);
	}

	/**
	 * Stores the action before launching so goBack can route back to the calling screen. "model"
	 * is set to 1 only for single-select mode.
	 */
	public static void startTakePicture(Context cxt, String action, boolean isSingleModel) {
		AppContext.getInstance().setCameraAction(action);
		Intent intent = new Intent(cxt, AlbumActivity.class);
		if (isSingleModel) {
			intent.putExtra("model", 1);
		}
		cxt.startActivity(intent);
	}

	/**
	 * A call with only cxt and action picks the two-argument overload, not this one. gId and sId
	 * are added only when exactly two Longs are given, e.g. (5L, 9L) gives gId=5 and sId=9; one or
	 * three values add neither.
	 */
	public static void startTakePicture(Context cxt, String action, Long... params) {
		AppContext.getInstance().setCameraAction(action);
		Intent intent = new Intent(cxt, AlbumActivity.class);
		if (null != params && params.length == 2) {
			intent.putExtra("gId", params[0]);
			intent.putExtra("sId", params[1]);
		}
		cxt.startActivity(intent);
	}

	public static void startTakePicture(Context cxt, String action,
			int totalNum) {
		AppContext.getInstance().setCameraAction(action);
		Intent intent = new Intent(cxt, AlbumActivity.class);
		// Sent under key_group_pub_number; this overload adds no "model", gId or sId extras.
		intent.putExtra("key_group_pub_number", totalNum);
		cxt.startActivity(intent);
	}

	public static void startTakeFile(Context cxt, ForumDTO forumDTO) {
		Intent intent = new Intent();
		// ClassFileFiles reads the DTO back under key_forum_dto.
		intent.putExtra("key_forum_dto", forumDTO);
		intent.setClass(cxt, ClassFileFiles.class);
		cxt.startActivity(intent);
	}

	/**
	 * Opens the system content picker for any video MIME type with request code 0. If no app can
	 * handle the Intent, a warning toast is shown instead of the exception escaping.
	 */
	public static void startTakeVideo(Activity cxt) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			cxt.startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(cxt, R.string.ex_not_found_camera, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Unlike the overload above, this uses the in-app AlbumActivity with action "show_video" and
	 * records the camera action. It uses plain startActivity, so no result comes back.
	 */
	public static void startTakeVideo(Activity cxt, String action) {
		AppContext.getInstance().setCameraAction(action);
		Intent intent = new Intent(cxt, AlbumActivity.class);
		intent.setAction("show_video");
		cxt.startActivity(intent);
	}

	public static void toUploadWeikeView(Activity cxt) {
		Intent intent = new Intent(cxt, UploadWeikeView.class);
		cxt.startActivity(intent);
		// Finishing the caller keeps Back from returning to it.
		cxt.finish();
	}

	/**
	 * Builds a unique .png path through Constants from a random UUID and passes it as a file Uri
	 * in EXTRA_OUTPUT, so the camera app writes the full image there; request code 1. The path is
	 * returned even when no camera app exists, so the caller must keep it to read the file in
	 * onActivityResult and cannot assume the file was written.
	 */
	public static String startActionCamera(Activity cxt, String action) {
		AppContext app = AppContext.getInstance();
		app.setCameraAction(action);
		String photoName = Constants.buildOriginPictureName(StringUtils.getUUID() + ".png");

		File tempPhoto = new File(photoName);
		String path = tempPhoto.getPath();
		Uri uri = Uri.fromFile(tempPhoto);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		try {
			cxt.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(cxt, R.string.ex_not_found_camera, Toast.LENGTH_SHORT);
		}
		return path;
	}

	/**
	 * Reopens the screen that matches the stored camera action. FLAG_ACTIVITY_CLEAR_TOP means that
	 * if that activity is already in the task, the activities above it are removed. An unknown or
	 * null action does nothing. The meaning of args depends on the branch: the chat branch casts
	 * args[0] to GroupAlbumListModel, and chat_video casts it to Boolean.
	 */
	public static void goBack(Activity cxt, Object... args) {
		String cameraAction = AppContext.getInstance().getCameraAction();
		if ("start_from_note".equals(cameraAction)) {
			Intent intent = new Intent(cxt, NotePubView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_pub".equals(cameraAction)) {
			Intent intent = new Intent(cxt, PublishPicture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_chat".equals(cameraAction)) {
			Intent intent = new Intent(cxt, FleafChatView.class);
			if (null != args && args.length == 1) {
				// A wrong type here throws ClassCastException. The extra is added only when
				// exactly one argument is passed.
				GroupAlbumListModel item = (GroupAlbumListModel) args[0];
				intent.putExtra("albumItem", item);
			}
			// "pictures_action" and "show_video" let FleafChatView tell a picture return from a
			// video return.
			intent.setAction("pictures_action");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("chat_video".equals(cameraAction)) {
			Intent intent = new Intent(cxt, FleafChatView.class);
			intent.setAction("show_video");
			if (null != args && args.length == 1) {
				// Unboxing means a null element throws NullPointerException.
				boolean flag = (Boolean) args[0];
				intent.putExtra("syn", flag);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_tweet".equals(cameraAction)) {
			Intent intent = new Intent(cxt, TweetPubView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_file".equals(cameraAction)) {
			Intent intent = new Intent(cxt, ClassFilePictures.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_homework".equals(cameraAction)) {
			Intent intent = new Intent(cxt, HWAddHomeWorkActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_group_notice".equals(cameraAction)) {
			Intent intent = new Intent(cxt, GroupNoticePubActivty.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_group_album".equals(cameraAction)) {
			Intent intent = new Intent(cxt, GroupPublishPicture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_upload".equals(cameraAction)) {
			Intent intent = new Intent(cxt, HomeWorkPubView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_create_activity".equals(cameraAction)) {
			Intent intent = new Intent(cxt, CreateActivityActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if("start_from_comment".equals(cameraAction)){
			Intent intent = new Intent(cxt, ReplyActivityActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if("start_from_opus".equals(cameraAction)){
		    Intent intent = new Intent(cxt,ChooseBitmapActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    cxt.startActivity(intent);
		}
	}

	public static void lookPictureAtIndex(Activity cxt, int index) {
		Intent intent = new Intent(cxt, PhotoActivity.class);
		// PhotoActivity reads the start position under "ID".
		intent.putExtra("ID", index);
		cxt.startActivity(intent);
	}

	public static void toLoginView(Activity cxt) {
		Intent intent = new Intent(cxt, LoginView.class);
		cxt.startActivity(intent);
		cxt.finish();
	}

	public static void toUserCenter(Activity cxt, String suid, String role,
			String name) {
		// Returns without doing anything for an admin role, an empty suid or an empty role.
		if (AppContext.getInstance().isAdminAccount(role)
				|| StringUtils.isEmpty(suid) || StringUtils.isEmpty(role))
			return;

		Intent intent = new Intent(cxt, UserCenterRoom.class);
		intent.putExtra("key_user_center_id", suid);
		intent.putExtra(SignatureActivity.NAME, name);
		intent.putExtra("key_role", role);
		cxt.startActivity(intent);
	}

	public static void toSinature(Activity cxt, String suid, String role,
			String name) {
		// Unlike toUserCenter, an empty role is still let through here.
		if (AppContext.getInstance().isAdminAccount(role)
				|| StringUtils.isEmpty(suid))
			return;

		Intent intent = new Intent(cxt, SignatureActivity.class);
		intent.putExtra("key_user_center_id", suid);
		intent.putExtra(SignatureActivity.NAME, name);
		intent.putExtra("key_role", role);
		cxt.startActivity(intent);
	}

	/**
	 * Also sets SignatureActivity.CONTACT to true and starts for a result with code 4.
	 * StartActionForScanQR uses the same code, so a caller that uses both must tell the results
	 * apart some other way.
	 */
	public static void toSinature(Activity cxt, String suid, String role,
			String name, boolean isContact) {
		if (AppContext.getInstance().isAdminAccount(role)
				|| StringUtils.isEmpty(suid))
			return;

		Intent intent = new Intent(cxt, SignatureActivity.class);
		intent.putExtra(SignatureActivity.CONTACT, true);
		intent.putExtra("key_user_center_id", suid);
		intent.putExtra(SignatureActivity.NAME, name);
		intent.putExtra("key_role", role);
		cxt.startActivityForResult(intent, 4);
	}

	public static void StartActionForScanQR(Activity cxt) {

		Intent intent = new Intent(cxt, CaptureActivity.class);
		// Request code 4; the scan result comes back to the caller's onActivityResult.
		cxt.startActivityForResult(intent, 4);
	}

	public static void toJoinClassOrSchool(Context cxt) {
		Intent intent = new Intent(cxt, JoinClassByCodeActivity.class);
		// join_school=true sets this entry apart from the one in showJoinClassDialog, which starts
		// the same activity without the flag.
		intent.putExtra("join_school", true);
		cxt.startActivity(intent);
	}

	/**
	 * Parents get a notice with a single close button that can be dismissed by touching outside;
	 * cancelListener is not used in that branch. Other roles get a dialog that cannot be dismissed
	 * by an outside touch: the positive button opens JoinClassByCodeActivity and the negative
	 * button runs cancelListener.
	 */
	public static void showJoinClassDialog(final Activity cxt, DialogInterface.OnClickListener cancelListener) {
		if ("parent".equals(AppContext.getInstance().getHostRole())) {
			FoxConfirmDialog foxDialog = new FoxConfirmDialog(cxt, R.string.notice_msg, R.string.parent_no_class_id_warning);
			foxDialog.setCanceledOnTouchOutside(true);
			foxDialog.setOnPositiveButtonClickListener(null);
			foxDialog.setPositiveButtonText(R.string.close);
			foxDialog.show();
		} else {
			FoxConfirmDialog foxDialog = new FoxConfirmDialog(cxt, R.string.join_class_hint, R.string.no_class_id_warning);
			foxDialog.setCanceledOnTouchOutside(false);
			foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(cxt, JoinClassByCodeActivity.class);
                    cxt.startActivity(intent);
                }
            });
			foxDialog.setOnNegativeButtonClickListener(cancelListener);
			foxDialog.show();
		}
	}

	public static void goToWebView(Context context, String url, String title) {
		// Sharing is on by default.
		goToWebView(context, url, title, true);
	}
	
	public static void goToWebView(Context context, String url, String title, boolean shareAble) {	
		Intent intent = new Intent(context, FleafWebView.class);
		intent.putExtra("key_url", url);
		intent.putExtra("key_title", title);
		intent.putExtra("key_share_able", shareAble);
		context.startActivity(intent);
	}
	
	/**
	 * Same target as goToWebView, but sets loadData=true, and defTitle goes in as key_title.
	 */
	public static void loadDateWithUrl(Context context, String url, String defTitle) {
		Intent intent = new Intent(context, FleafWebView.class);
		intent.putExtra("key_url", url);
		intent.putExtra("key_title", defTitle);
		intent.putExtra("loadData", true);
		context.startActivity(intent);
	}
	
	/**
	 * Each map entry is copied as a String extra, so the keys must be the ones FleafWebView reads,
	 * such as key_url. An empty map starts the view with no extras; a null map throws on keySet.
	 */
	public static void goToWebView(Context context, Map<String, String> maps) {
		Intent intent = new Intent(context, FleafWebView.class);
		for (String key : maps.keySet()) {
			intent.putExtra(key, maps.get(key));
		}
		context.startActivity(intent);
	}

	/**
	 * Turns on JavaScript and exposes a listener to page script as "mWebViewImageListener", so the
	 * page can call onImageClick(url). This only sets up the bridge; the page's own script must
	 * call it. WebView makes the object visible only after the next page load, so call this before
	 * loading url.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    public static void addWebImageShow(final Context cxt,
			final WebView wv, final String url) {
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new OnWebViewImageListener() {
			@Override
			@JavascriptInterface
			public void onImageClick(String bigImageUrl) {
				// WebView calls bridge methods on its own background thread, not the UI thread.
				if (bigImageUrl != null) {
					
					// The lowercased copy is used only for the scheme test; the URL that is built
					// keeps its original case.
					String img = bigImageUrl.toLowerCase();
					
					// relative image paths are resolved against the page's directory
					if(!img.startsWith("http://") && !img.startsWith("https://")) {
						bigImageUrl = url.substring(0, url.lastIndexOf("/") + 1) +  bigImageUrl;
					}
					
					// Only the thumb URL is set, and the gallery opens at index 0 with the
					// tweetImages type.
					GalleryParam param = new GalleryParam();
					param.setThumbUrl(bigImageUrl);
					showPicInGallery(cxt, GalleryType.tweetImages.getType(), 0, param);
				}
			}
		}, "mWebViewImageListener");
	}

	/**
	 * The filter sees each inserted chunk as source. A chunk made of one space is dropped
	 * silently. Any other chunk is kept only if every character is in digits; otherwise the whole
	 * chunk is dropped and a toast is shown. Example: typing "a" is kept, while pasting "ab!" is
	 * rejected entirely. A deletion has an empty source, and contains("") is true, so deletions
	 * always pass. setFilters replaces any filters already on the view, such as a max length.
	 */
	public static void registAccountFilter(TextView view, final int resTextId) {
		InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String input = source.toString();
				// Only a lone space is dropped without a toast; a space inside a longer paste
				// fails the loop below and shows the toast.
				if (" ".equals(input)) {
					source = "";
				} else {
					if (input.length() > 1) {
						boolean valid = true;
						for (int i = 0; i < input.length(); i++) {
							String s = input.substring(i, i + 1);
							if (!digits.contains(s)) {
								valid = false;
								break;
							}
						}
						if (valid)
							return source;
					} else {
						if (digits.contains(input))
							return source;
					}
					// The toast uses the application context from AppContext, not the view's
					// context.
					FoxToast.showWarning(AppContext.getInstance(), resTextId, Toast.LENGTH_SHORT);
					source = "";
				}

				return source;
			}
		};
		InputFilter[] filters = { filter };
		view.setFilters(filters);
	}

	public static void registAccountFilter(TextView view) {
		registAccountFilter(view, R.string.warn_invalid_account_input);
	}

	/**
	 * Same check as registAccountFilter, but against number and without the lone-space case, so a
	 * typed space shows the warning. An empty source, as on deletion, passes because contains("")
	 * is true.
	 */
	public static void numberAccountFilter(TextView view) {
		InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String input = source.toString();
				if (input.length() > 1) {
					boolean valid = true;
					for (int i = 0; i < input.length(); i++) {
						String s = input.substring(i, i + 1);
						if (!number.contains(s)) {
							valid = false;
							break;
						}
					}
					if (valid)
						return source;
				} else {
					if (number.contains(input))
						return source;
				}
				FoxToast.showWarning(AppContext.getInstance(), R.string.warn_invalid_number_input, Toast.LENGTH_SHORT);
				source = "";
				return source;
			}
		};
		InputFilter[] filters = { filter };
		view.setFilters(filters);
	}

	/**
	 * Validates with StringUtils.isNumChar. A chunk of several characters that fails is dropped
	 * without a toast. A single character that fails shows the invite-code warning unless the
	 * input is empty. Either way a rejected chunk becomes empty text.
	 */
	public static void numCharFilter(TextView view) {
		InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String input = source.toString();
				// Starts empty so that any failed check rejects the chunk.
				CharSequence msource = "";
				if (input.length() > 1) {
					boolean valid = true;
					for (int i = 0; i < input.length(); i++) {
						String s = input.substring(i, i + 1);
						if (!StringUtils.isNumChar(s)) {
							valid = false;
							break;
						}
					}
					if (valid)
						msource = source;
					return msource;
				} else {
					if (StringUtils.isNumChar(input))
						msource = source;
					else {
						if(!StringUtils.isEmpty(input))
							FoxToast.showWarning(AppContext.getInstance(), R.string.warn_code_invite_input, Toast.LENGTH_SHORT);
						msource = "";
					}
				}
				return msource;
			}
		};
		InputFilter[] filters = { filter };
		view.setFilters(filters);
	}

	/**
	 * rid is the message resource; the title is always notice_msg, and the confirm button hides
	 * the dialog.
	 */
	public static void showDialog(Activity cxt, int rid) {
		final FoxConfirmDialog foxDialog = new FoxConfirmDialog(cxt, R.string.notice_msg, rid);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 foxDialog.hide();
             }
         });
		foxDialog.setPositiveButtonText(R.string.confirm);
		foxDialog.show();
	}

	public static void showDialog(Activity cxt, String msg) {
		// Same dialog as above, but built from already-resolved strings, so the title is read with
		// getString.
		final FoxConfirmDialog foxDialog = new FoxConfirmDialog(cxt, cxt.getString(R.string.notice_msg), msg);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 foxDialog.hide();
             }
         });
		foxDialog.setPositiveButtonText(R.string.confirm);
		foxDialog.show();
	}

	/**
	 * Maps a file extension given without the dot to a bundled icon; for example "docx" gives the
	 * doc icon. A null suffix matches none of the literals and gets the unknown icon. Each call
	 * decodes a new Bitmap from resources; nothing is cached.
	 */
	public static Bitmap getFileBm(Context cxt, String suffix) {
		if ("pdf".equals(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_file_pdf);
		} else if ("ppt".equalsIgnoreCase(suffix)
				|| "pptx".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_file_ppt);
		} else if ("xls".equalsIgnoreCase(suffix)
				|| "xlsx".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_file_xls);
		} else if ("doc".equalsIgnoreCase(suffix)
				|| "docx".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_file_doc);
		} else if ("txt".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_file_txt);
		} else if ("rar".equalsIgnoreCase(suffix)
				|| "zip".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_file_rar);
		} else if ("png".equalsIgnoreCase(suffix)
				|| "gif".equalsIgnoreCase(suffix)
				|| "bmp".equalsIgnoreCase(suffix)
				|| "jpg".equalsIgnoreCase(suffix)
				|| "jpeg".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_file_image);
		} else if ("mp4".equalsIgnoreCase(suffix)
				|| "avi".equalsIgnoreCase(suffix)
				|| "mov".equalsIgnoreCase(suffix)
				|| "flv".equalsIgnoreCase(suffix)
				|| "wmv".equalsIgnoreCase(suffix)
				|| "rmvb".equalsIgnoreCase(suffix)
				|| "rm".equalsIgnoreCase(suffix)
				|| "3gp".equalsIgnoreCase(suffix)
				|| "mpg".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_files_vedio);
		} else if ("mp3".equalsIgnoreCase(suffix)
				|| "wma".equalsIgnoreCase(suffix)
				|| "amr".equalsIgnoreCase(suffix)
				|| "ape".equalsIgnoreCase(suffix)
				|| "wav".equalsIgnoreCase(suffix)) {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.icon_attach_audio);
		} else {
			return BitmapFactory.decodeResource(cxt.getResources(),
					R.drawable.file_icon_unknow);
		}
	}

	public static void gotoClassFilesDown(Context cxt, int modeId) {
  		Intent intent = new Intent(cxt, ClassFilesDown.class);
  		// ClassFilesDown reads the value under "modeId".
  		intent.putExtra("modeId", modeId);
  		cxt.startActivity(intent);
  	}

	/**
	 * The limit passed on is the number of images currently in Bimp.bmp plus hasSelected; for
	 * example 3 images and 2 files already chosen gives count=5. Request code 8.
	 */
	public static void startSelectFile(Activity cxt, int hasSelected) {
  		Intent intent = new Intent();
  		// The extra's value is the same string as its key.
  		intent.putExtra("type_suff", "type_suff");
  		intent.setClass(cxt, FileExp.class);
  		intent.putExtra("count", Bimp.bmp.size()+hasSelected);
  		cxt.startActivityForResult(intent, 8);
  	}

	public static void jumpToTableView(Context cxt) {
	    Intent intent = new Intent();
        intent.setClass(cxt, TimeTableActivity.class);
        cxt.startActivity(intent);
	}

	/**
	 * Replaces whatever is in R.id.fragment_container and adds the change to the back stack, so
	 * Back restores the previous fragment. commitAllowingStateLoss avoids the exception a plain
	 * commit throws after onSaveInstanceState, but the change can be lost if the activity's state
	 * is restored.
	 */
	public static void addFragmentToStack(FragmentActivity context, Fragment f) {
		// skipped once a FoxIocActivity has reached status 5 or later
		if(!(context instanceof FoxIocActivity) || ((FoxIocActivity) context).getStatus() < 5) {
			FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, f);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}


    /**
     * Diagonal in inches = sqrt((widthPixels/xdpi)² + (heightPixels/ydpi)²). The int-by-float
     * division keeps the fraction. Example: 1200×1920 at 240 dpi gives 5 in by 8 in, so sqrt(89) ≈
     * 9.43, which is above 7, so the device counts as a pad. Only the first call uses context.
     */
    public static boolean isPad(Context context){
        if(IS_PAD != null) {
            return IS_PAD;
        } else {
            // Defaults to false, so a diagonal of exactly 7 inches or less stays non-pad.
            IS_PAD = false;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            if (Math.sqrt(x + y) > 7) {
                IS_PAD = true;
            }
            return IS_PAD;
        }
    }

    public static int getScreenWidth() {
        // Read from the application's resources, so the value follows the current orientation.
        Resources resource = AppContext.getInstance().getResources();
        DisplayMetrics displayMetrics = resource.getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        Resources resource = AppContext.getInstance().getResources();
        DisplayMetrics displayMetrics = resource.getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * Looks up the framework dimen named "status_bar_height" and returns its size in pixels, or 0
     * when the identifier is not found.
     */
    public static int getNativeBarHeight() {
        Resources resource = AppContext.getInstance().getResources();
        int resourceId = resource.getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;

        if (resourceId > 0) {
            result = resource.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * A null array is skipped, but zero arguments still open the gallery with an empty list. The
     * ArrayList goes into the Intent as a Serializable extra, so its GalleryParam elements must
     * serialize as well.
     */
    public static void showPicInGallery(Context cxt, String type, int defIndex, GalleryParam... params) {
        if (params!=null) {
            Intent intent = new Intent(cxt, GalleryViewActivity.class);
            ArrayList<GalleryParam> paramList = new ArrayList<GalleryParam>();
            paramList.addAll(Arrays.asList(params));
            intent.putExtra("galleryParams", paramList);
            intent.putExtra("defIndex", defIndex);
            intent.putExtra("type", type);
            cxt.startActivity(intent);
        }
    }

    /**
     * For each bitmap, builds the thumb and full URLs from the HTTP host plus the bitmap, and
     * copies its width and height so the gallery knows the image size.
     */
    public static void showPicInGallery(Context cxt, String type, int defIndex, FoxBitmap... bitmaps) {
        if (bitmaps!=null) {
            Intent intent = new Intent(cxt, GalleryViewActivity.class);
            ArrayList<GalleryParam> paramList = new ArrayList<GalleryParam>();
            // Looked up by the bean name "httpUtils"; the host it returns is the base for every
            // URL below.
            HttpUtils httpUtils = (HttpUtils)BeanFactoryProxy.getBean("httpUtils");
            for (FoxBitmap foxBitmap : bitmaps) {
                GalleryParam param = new GalleryParam();
                param.setThumbUrl(Constants.buildThumbPictureUrl(httpUtils.getHost(), foxBitmap));
                param.setUrl(Constants.buildPictureUrl(httpUtils.getHost(), foxBitmap));
                param.setWidth(foxBitmap.getWidth());
                param.setHeight(foxBitmap.getHeight());
                paramList.add(param);
            }
            intent.putExtra("galleryParams", paramList);
            intent.putExtra("defIndex", defIndex);
            intent.putExtra("type", type);
            cxt.startActivity(intent);
        }
    }

    /**
     * Same as the varargs overload, but for a List; an empty list still opens an empty gallery.
     */
    public static void showPicInGallery(Context cxt, String type, int defIndex, List<FoxBitmap> bitmaps) {
        if (bitmaps!=null) {
            Intent intent = new Intent(cxt, GalleryViewActivity.class);
            ArrayList<GalleryParam> paramList = new ArrayList<GalleryParam>();
            HttpUtils httpUtils = (HttpUtils)BeanFactoryProxy.getBean("httpUtils");
            for (FoxBitmap foxBitmap : bitmaps) {
                GalleryParam param = new GalleryParam();
                param.setThumbUrl(Constants.buildThumbPictureUrl(httpUtils.getHost(), foxBitmap));
                param.setUrl(Constants.buildPictureUrl(httpUtils.getHost(), foxBitmap));
                param.setWidth(foxBitmap.getWidth());
                param.setHeight(foxBitmap.getHeight());
                paramList.add(param);
            }
            intent.putExtra("galleryParams", paramList);
            intent.putExtra("defIndex", defIndex);
            intent.putExtra("type", type);
            cxt.startActivity(intent);
        }
    }

	/**
	 * 提示用户需要去网页购买
	 */
	public static void showNeedPayDialog(Context context){
		String title = context.getResources().getString(R.string.sys_exit_title);
		// need_pay_tip is formatted with the homepage URL as its argument.
		String content = context.getResources().getString(R.string.need_pay_tip, Constants.buildHomepageUrl());
		FoxConfirmDialog foxDialog = new FoxConfirmDialog(context, title, content);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {

             }
         });
		foxDialog.show();
	}
}
