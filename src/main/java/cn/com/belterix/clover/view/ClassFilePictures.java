/*
 * Shows the pictures picked for class files as a grid, with an "add" cell after them while fewer
 * than nine are picked. The picked paths live in the static list Bimp.drr, shared with the album
 * picker, so every change to it is followed by refresh(). The list is cleared on back, on the
 * header button and after a successful upload. Uploading copies the paths, sends them in a
 * background task, and closes on success or warns on failure.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures picked in the album for the class files (camera action "start_from_file"; the album
 * returns here through UIhelper.goBack, a single-top activity, with the paths in Bimp.drr). The
 * last cell adds more pictures (9 at most), tapping a picture removes it, and "upload" sends them
 * to the class files (ClassFileView's upload) and closes.
 */
public class ClassFilePictures extends FoxIocActivity {

	/**
	 * Caps the grid: once this many pictures are picked, the add cell disappears.
	 */
	private static final int MAX_PICTURES = 9;

	@ViewInject(id = R.id.class_pictures_grid)
	private GridView gridView;
	@ViewInject(id = R.id.class_pictures_count)
	private TextView countText;

	@Inject
	private HttpUtils httpUtils;

	private PictureAdapter adapter;
	private LoadingWindow loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_file_pictures);

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.classfile_upload_pictures);
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
			@Override
			public boolean onClick(View v) {
				// Clears the shared selection when a header button is pressed, so the pictures are
				// not carried into the next screen that uses the picker.
				Bimp.drr.clear();
				return false;
			}
		});
		TextView upload = headerView.getOperateTextView();
		upload.setVisibility(View.VISIBLE);
		upload.setText(R.string.weike_upload);
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});

		adapter = new PictureAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions below the picture count are pictures, so a tap removes that one; the
				// only other position is the trailing add cell.
				if (position < Bimp.drr.size()) {
					Bimp.drr.remove(position);
					refresh();
				} else {
					UIhelper.startTakePicture(ClassFilePictures.this, Constants.CAMERA_FILE);
				}
			}
		});
		refresh();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refresh();
	}

	@Override
	public void onBackPressed() {
		// Clears the selection before leaving so later picker sessions start empty.
		Bimp.drr.clear();
		super.onBackPressed();
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		// Shows the picked count against the limit, e.g. "3/9".
		countText.setText(getString(R.string.classfile_pictures_count, Bimp.drr.size(), MAX_PICTURES));
	}

	private void upload() {
		if (Bimp.drr.isEmpty()) {
			FoxToast.showWarning(this, R.string.classfile_no_picture, Toast.LENGTH_SHORT);
			return;
		}
		// The upload works on a copy, so edits to Bimp.drr while it runs do not change what is
		// sent.
		final List<String> paths = new ArrayList<String>(Bimp.drr);
		// The loading window is made once and reused for later attempts after a failure.
		if (loading == null) {
			loading = new LoadingWindow(this, getWindow().getDecorView());
		}
		loading.show();
		BaseTask<Void, MsgResult> task = new BaseTask<Void, MsgResult>(this) {
			@Override
			protected MsgResult doInBackground(Void... params) {
				try {
					MsgResult result = ClassFileView.uploadClassFiles(mContext, httpUtils, paths);
					if (result != null && result.isSuccess()) {
						return result;
					}
					// A null result yields an exception with a null message; a result that reports
					// failure passes its own message on.
					publishProgress(new AlbumConnectException(result == null ? null : result.getMsg()));
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				// The list is cleared only after a successful upload; after a failure the pictures
				// stay so the user can retry.
				loading.dismiss();
				Bimp.drr.clear();
				FoxToast.showToast(ClassFilePictures.this, R.string.classfile_upload_success, Toast.LENGTH_SHORT);
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				loading.dismiss();
				FoxToast.showWarning(ClassFilePictures.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/**
	 * The picked pictures, then an "add" cell while fewer than 9 are picked.
	 */
	private class PictureAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With 3 picked this gives 4 cells (3 pictures plus add); with 9 it gives 9 cells and
			// no add cell.
			return Bimp.drr.size() < MAX_PICTURES ? Bimp.drr.size() + 1 : Bimp.drr.size();
		}

		@Override
		public Object getItem(int position) {
			return position < Bimp.drr.size() ? Bimp.drr.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_published_grida, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			if (position < Bimp.drr.size()) {
				// Cells are reused, so the image is set on every call, either the local picture or
				// the add icon.
				AppContext.getInstance().getBitmapManager().loadBitmapFromLocal(Bimp.drr.get(position), image);
			} else {
				image.setImageResource(R.drawable.icon_addpic_unfocused);
			}
			return convertView;
		}
	}
}
