/*
 * Shows messages in one shared custom toast view. Normal messages get a green background, and
 * exceptions and warnings get the orange resource. A static instance is built from the first
 * non-null Context, and each public method sets the text background on that shared view. It then
 * calls makeToast, which places the toast from the top (just below the header height when y is
 * -1), or toast, which fills the width at the bottom. Every Toast reuses the same view, so each
 * call overwrites the text and color left by the last one.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.StringUtils;
import com.melvirix.R;

/**
 * @ClassName: FoxToast
 * @Description: toast
 */
public class FoxToast {

	/**
	 * Built once from the first non-null Context; later contexts reuse the same inflated view.
	 */
	private static FoxToast foxToast;

	private TextView tvContent;
	private View view;

	private static final int exceptionColor = R.color.orange_normal;
	private static final int warningColor = R.color.orange_normal;
	/**
	 * Read from the first context's resources and used as the top offset when a caller passes y =
	 * -1.
	 */
	private static float headerHeight;

	private FoxToast(Context cxt) {
		headerHeight = cxt.getResources().getDimension(R.dimen.widget_header_height_dimen);
		if(view == null) {
			view = LayoutInflater.from(cxt).inflate(R.layout.widget_toast, null);
		}
		if(tvContent == null) {
			tvContent = (TextView) view.findViewById(R.id.widget_toast_content);
		}
	}

	private static void getInstance(Context cxt) {
		// A null context creates nothing; every caller checks cxt again before touching foxToast.
		if(cxt != null) {
			if(foxToast == null) {
				foxToast = new FoxToast(cxt);
			}
		}
	}
	
	private static void toast(Context cxt, CharSequence content, int Duration) {
		getInstance(cxt);
		if (cxt != null) {
			foxToast.tvContent.setText(content);
			Toast toast = new Toast(cxt);
			toast.setDuration(Duration);
			toast.setView(foxToast.view);
			// Unlike makeToast, this anchors to the bottom and stretches across the width with no
			// offset.
			toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, 0);
			toast.show();
		}
	}

	public static void showToast(Context cxt, CharSequence content, int time) {
		getInstance(cxt);
		// Null or empty text shows nothing; the resource-id overloads do no such check.
		if (cxt != null && !StringUtils.isEmpty(content)) {
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(R.color.green));
			makeToast(cxt, 0, -1, content.toString(), time);
		}
	}
	
	public static void showToast(Context cxt, int resId, int time) {
		getInstance(cxt);
		if (cxt != null) {
			String content = cxt.getString(resId);
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(R.color.green));
			makeToast(cxt, 0, -1, content, time);
		}
	}

	public static void showException(Context cxt, CharSequence content, int time) {
		getInstance(cxt);
		if (cxt != null && !StringUtils.isEmpty(content)) {
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(exceptionColor));
			makeToast(cxt, 0, -1, content.toString(), time);
		}
	}
	
	public static void showExceptionAtLocation(Context cxt, int x, int y, CharSequence content, int time){
		getInstance(cxt);
		if(cxt != null && !StringUtils.isEmpty(content)) {
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(exceptionColor));
			makeToast(cxt, x, y, content.toString(), time);
		}
	}
		
	/**
	 * Has no empty-text check, and is the only path that goes through toast() to the bottom of the
	 * screen.
	 */
	public static void showExceptionAtBottom(Context cxt, CharSequence content, int time){
		getInstance(cxt);
		if(cxt != null) {
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(exceptionColor));
			toast(cxt, content, time);
		}
	}

	public static void showException(Context cxt, int resId, int time) {
		getInstance(cxt);
		if (cxt != null) {
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(exceptionColor));
			String content = cxt.getString(resId);
			makeToast(cxt, 0, -1, content, time);
		}
	}
	
	public static void showWarning(Context cxt, CharSequence content, int time) {
		getInstance(cxt);
		if (cxt != null && !StringUtils.isEmpty(content)) {
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(warningColor));
			makeToast(cxt, 0, -1, content.toString(), time);
		}
	}
	
	public static void showWarning(Context cxt, int resId, int time) {
		getInstance(cxt);
		if (cxt != null) {
			foxToast.tvContent.setBackgroundColor(cxt.getResources().getColor(warningColor));
			String content = cxt.getString(resId);
			makeToast(cxt, 0, -1, content, time);
		}
	}
	/**
	 *自定义显示toast位置
	 *如果在容器中某些控件被隐藏会出现控件重叠的情况，这里需要特别注意要确定容器的宽和控件的宽，进行一些相应的布局处理。
	 *要注意toast显示的时候容器位置不要超出屏幕范围。
	 *@param cxt 上下文
	 *@param x 为x的坐标
	 *@param y 为y的坐标
	 *@param resId 内容资源
	 *@param duration 显示时间长短
	 **/
	public static void showToastAtLocation(Context cxt,  float x,float y, int resId,int duration) {
		getInstance(cxt);
		if (cxt != null) {
			String content = cxt.getString(resId);
			showToastAtLocation(cxt, x, y, content, duration);
		}
	}
	/**
	 *自定义显示toast位置
	 *如果在容器中某些控件被隐藏会出现控件重叠的情况，这里需要特别注意要确定容器的宽和控件的宽，进行一些相应的布局处理。
	 *要注意toast显示的时候容器位置不要超出屏幕范围。
	 *@param cxt 上下文
	 *@param x 为x的坐标
	 *@param y 为y的坐标
	 *@param content 内容
	 *@param duration 显示时间长短
	 **/
	public static void showToastAtLocation(Context cxt,  float x,float y, String content ,int duration) {
		getInstance(cxt);
		if (cxt != null) {
			makeToast(cxt, x, y, content, duration);
		}
	}
	
	//显示toast
	private static void makeToast(Context cxt, float x, float y, String content, int duration) {
		if (cxt != null) {
			Toast toast = new Toast(cxt);
			toast.setDuration(duration);
			DisplayMetrics dm = cxt.getResources().getDisplayMetrics();

			// Only screens with density 2 or less get padding set here, for example density 1.5
			// gives 6 px. Denser screens keep whatever padding the view already has.
			if(dm.density <= 2) {
				int padding = (int) (4 * dm.density);
				foxToast.view.setPadding(padding,  padding, padding,  padding);
			}
			foxToast.tvContent.setText(content);
			// The minimum width is the full screen width, so the toast spans the display.
			foxToast.view.setMinimumWidth(dm.widthPixels);
			toast.setView(foxToast.view);
			// -1 is the marker for the default position: x from the caller, top just below the
			// header height.
			if(y == -1) {
				toast.setGravity(Gravity.TOP, (int) x, (int) headerHeight);
			} else {
				toast.setGravity(Gravity.TOP, (int) x, (int) y);
			}
			toast.show();
		}
	}
}
