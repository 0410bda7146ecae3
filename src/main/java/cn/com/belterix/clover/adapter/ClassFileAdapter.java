/*
 * Binds ClassFileDTO rows and, on every bind, reconciles each file's status with the download
 * folder and the download queue before choosing the button text. That check changes the DTOs
 * themselves, so any caller holding the same objects sees the new status and savePath.
 * setAdapterData copies the given list, while clearAdapter swaps in an empty one.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;

import com.tools.FileUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a file list with one action button each. The button follows the file's notityStatus:
 * 0 download (or view online when the file has no path), 2 waiting or downloading, 1 open. A file
 * that is not being downloaded but is already in the download folder counts as downloaded: its
 * status becomes 1 and its savePath the downloaded file. Taps on the button go to the
 * ButtonImtemClickListener with the row's file.
 */
public class ClassFileAdapter extends ArrayListAdapter<ClassFileDTO> {

	public interface ButtonImtemClickListener {
		void onclick(View button, ClassFileDTO classFileDTO);
	}

	private ButtonImtemClickListener buttonImtemClickListener;

	public ClassFileAdapter(Activity context) {
		super(context);
	}

	public void setButtonImtemClickListener(ButtonImtemClickListener listener) {
		this.buttonImtemClickListener = listener;
	}

	/**
	 * Shows the files of the given list (the list is copied, its files are not).
	 */
	public void setAdapterData(List<ClassFileDTO> data) {
		setList(data != null ? new ArrayList<ClassFileDTO>(data) : new ArrayList<ClassFileDTO>());
	}

	public void clearAdapter() {
		setList(new ArrayList<ClassFileDTO>());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class_file_files, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.name = (TextView) convertView.findViewById(R.id.file_name);
			holder.info = (TextView) convertView.findViewById(R.id.file_info);
			holder.button = (Button) convertView.findViewById(R.id.file_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ClassFileDTO file = getItem(position);
		// Runs before the button text is chosen, so a finished download shows the open text on its
		// next redraw.
		checkDownloaded(file);

		// A null suffix counts as empty, so toLowerCase and the name check never see null.
		String suffix = file.getSuffix() == null ? "" : file.getSuffix();
		holder.icon.setImageBitmap(UIhelper.getFileBm(mContext, suffix.toLowerCase()));
		String name = file.getResName() != null ? file.getResName() : file.getName();
		// Appends .suffix only when the name lacks it; for example, report with suffix pdf shows
		// as report.pdf, while report.pdf stays as it is.
		holder.name.setText(TextUtils.isEmpty(suffix) || (name != null && name.endsWith("." + suffix))
				? name : name + "." + suffix);
		StringBuilder info = new StringBuilder(FileUtils.formatFileSize(file.getSize()));
		if (!TextUtils.isEmpty(file.getDateline())) {
			// A numeric dateline is taken as seconds and shown as a date; any other text is shown
			// as given.
			try {
				info.append("  ").append(DateUtils.getDateToStr(Long.parseLong(file.getDateline()) * 1000));
			} catch (NumberFormatException e) {
				info.append("  ").append(file.getDateline());
			}
		}
		if (!TextUtils.isEmpty(file.getAuthorName())) {
			info.append("  ").append(file.getAuthorName());
		}
		holder.info.setText(info);

		switch (file.getNotityStatus()) {
		case 1:
			holder.button.setText(R.string.classfile_open);
			break;
		case 2:
			holder.button.setText(R.string.classfile_down_waiting);
			break;
		default:
			// Status 0, or any value other than 1 and 2: a file with no path can only be viewed
			// online.
			holder.button.setText(TextUtils.isEmpty(file.getFilePath()) ? R.string.classfile_view
					: R.string.classfile_download);
			break;
		}
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonImtemClickListener != null) {
					buttonImtemClickListener.onclick(v, file);
				}
			}
		});
		return convertView;
	}

	/**
	 * Marks a file that is not (or no longer) being downloaded as downloaded when its download
	 * (id.suffix in the download folder) exists.
	 */
	private void checkDownloaded(ClassFileDTO file) {
		// Files without a path are never checked, and a status-2 file with an unfinished job in
		// the queue keeps waiting. A status-2 file no longer queued falls through and may become
		// downloaded.
		if (TextUtils.isEmpty(file.getFilePath()) || (file.getNotityStatus() == 2 && isQueued(file))) {
			return;
		}
		// The local name is id.suffix; for example, id 42 with suffix doc is 42.doc under
		// Constants.buildFilePath().
		File local = new File(Constants.buildFilePath(), file.getId() + "." + file.getSuffix());
		if (local.exists()) {
			file.setNotityStatus(1);
			file.setSavePath(local.getAbsolutePath());
		} else if (file.getNotityStatus() == 1) {
			file.setNotityStatus(0);
		}
	}

	private boolean isQueued(ClassFileDTO file) {
		for (RemoteJob job : AppContext.getInstance().getRemoteManager().getQueuedRemotes(file.getModelId())) {
			// Counts only unfinished jobs for the same file id, within the queue of the file's
			// modelId.
			if (job.getProgress() < 100 && file.getId() != null && file.getId().equals(job.getClassFile().getId())) {
				return true;
			}
		}
		return false;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView info;
		Button button;
	}
}
