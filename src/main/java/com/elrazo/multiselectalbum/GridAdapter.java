/*
 * Shows the bitmaps in Bimp.bmp as a grid, optionally followed by an "add" cell that is hidden
 * once max images are shown. loading() works on a thread-pool thread. It decodes each pending path
 * in Bimp.drr from index Bimp.max onward, rotates it upright, appends it to Bimp.bmp and saves a
 * JPEG copy through AlbumFileUtils. It reports each step to handler, which refreshes the grid,
 * shows a toast for an unreadable path, and dismisses the loading window when done. Because all
 * image state lives in Bimp statics, other screens see the same lists.
 */
package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.belterix.clover.widget.FoxToast;

import com.tools.BitmapUtils;
import com.tools.PhoneUtils;
import com.melvirix.R;

import java.io.IOException;
import java.util.concurrent.Executor;

public class GridAdapter extends BaseAdapter {
	
	public static final int VIEW_ADD_HIDE = 0;
	
	public static final int VIEW_ADD_SHOW = 1;
	
	public static final int CAMERA_ACTION_FLAG = 0;
	
	public static final int ALBUM_ACTION_FLAG = 1;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean shape;
	
	public boolean isShape() {
		return shape;
	}

	public void setShape(boolean shape) {
		this.shape = shape;
	}

	/** 选中的位置 */
	private int selectedPosition = -1;
	/*提交的选择图片最多数量限制*/
	private int max = 9;
	private LayoutInflater inflater;
	private Context context;
	/** 是否显示添加按钮 */
	private int viewFlag = VIEW_ADD_SHOW;
	
	/*0:表示从相机处获取图片，1，表示从相册曲获取图片*/
	private int action = 1;
	
	public GridAdapter(Activity act) {
		context = act;
		inflater = LayoutInflater.from(act);
		// The loading window is attached to the activity's decor view, so an Activity is required
		// rather than a plain Context.
		mLoading = new LoadingWindow(act,act.getWindow().getDecorView());
	}
	
	public GridAdapter(Activity act,int viewFlag) {
		this(act);
		this.viewFlag = viewFlag;
	}

	public void update() {
		if(action == ALBUM_ACTION_FLAG){
			// The window is shown only for album loads; the completed message dismisses it under
			// the same check.
			mLoading.show();
		}
		loading();
	}
	
	/**
	 * 获取Action
	 */
	public int getAction() {
		return action;
	}
	
	/**
	 * 设置Action
	 * 
	 * @param action
	 */
	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public int getCount() {
		// The extra position is the "add" cell.
		if(viewFlag == VIEW_ADD_SHOW) return (Bimp.bmp.size() + 1);
		else return Bimp.bmp.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	/**
	 * 设置图片的张数限制
	 * 
	 * @param max
	 */
	public void setMax(int max) {
		// Values of zero or less are ignored and the previous limit is kept.
		if (max > 0) {
			this.max = max;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_grida,
					arg2, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_grida_image);
			convertView.setTag(holder);   
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Reset first, because a recycled view may still be GONE from an earlier "add" cell.
		holder.image.setVisibility(View.VISIBLE);
		if (position == Bimp.bmp.size()) {
			holder.image.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon_addpic_unfocused));
			// Example: with max 3 and three bitmaps, the add cell sits at position 3 and is
			// hidden.
			if (position == max) {
				holder.image.setVisibility(View.GONE);
			}

		} else {
			holder.image.setImageBitmap(Bimp.bmp.get(position));
		}
		
		return convertView;
	}

	public class ViewHolder {
		public ImageView image;
	}
	
	private LoadingWindow mLoading;
	
	private final int sucessed = 1;
	private final int failed = -1;
	private final int completed = 2;
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the adapter,
	 * and the UI calls below run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result;
			switch (msg.what) {
			case sucessed:
				notifyDataSetChanged();
				break;
			case failed:
				result = String.format(context.getString(R.string.class_picture_unexist), msg.obj.toString());
				FoxToast.showException(context, result, 1000);
				break;
			case completed:
				notifyDataSetChanged();
				if(action == ALBUM_ACTION_FLAG){
					mLoading.dismiss();
				}
				break;
			}
		}
	};
	private Executor exec = AsyncTask.THREAD_POOL_EXECUTOR;

	public void loading() {
		
		exec.execute(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					// Bimp.max counts the drr entries already turned into bitmaps, and the loop
					// ends when it reaches the size of drr. A failed path is removed instead of
					// counted, so the next path shifts into the same index. Example: drr [a,b,c]
					// with max 1 tries b; on failure drr becomes [a,c] and c is tried at index 1.
					if (Bimp.max == Bimp.drr.size()) {
						Message message = new Message();
						message.what = completed;
						handler.sendMessage(message);
						break;
					} else {
						String path = "";
						try {
							path = Bimp.drr.get(Bimp.max);
							System.out.println(path);
							Bitmap bm = Bimp.revitionImageSize(path);
							if(bm == null){
								Message message = handler.obtainMessage(failed, path);
								message.sendToTarget();
								Bimp.drr.remove(path);
								continue;
							}
							int degree = PhoneUtils.readPictureDegree(path);
							if(degree != 0){
								bm = BitmapUtils.rotateBitmap(bm, degree);
							}
							Bimp.bmp.add(bm);
							// The name runs from after the last '/' to the extension's '.', or to
							// the end of the path when the file name has no dot.
							int nameStart = path.lastIndexOf("/") + 1;
							int dotIndex = path.lastIndexOf(".");
							// Examples: "/sd/dir/photo.jpg" gives "photo", and "/sd/v1.2/pic"
							// gives "pic" because that dot lies before the name.
							String oriName = path.substring(nameStart, dotIndex >= nameStart ? dotIndex : path.length());
							// The copy is named by the current time in milliseconds. The records
							// entry lets fillListInDrr recognise the copy of a GIF by its original
							// base name.
							String newName = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
							Bimp.records.put(oriName, newName);
							AlbumFileUtils.saveBitmap(bm,newName);
							// Advanced only after the copy is saved.
							Bimp.max += 1;
							Message message = new Message();
							message.what = sucessed;
							// Sent once per image, so the grid fills in as images finish loading.
							handler.sendMessage(message);
						} catch (IOException e) {
							Message message = handler.obtainMessage(failed, path);
							message.sendToTarget();
							Bimp.drr.remove(path);
						}
					}
				}
			}
		});
		
	}
}
