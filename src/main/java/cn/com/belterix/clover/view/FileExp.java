/*
 * Lists one folder at a time below the SD card path: folders first, then names ignoring case,
 * hiding names that start with a dot and, with "type_suff", non-document files. Ticked paths stay
 * in checked across folder changes, so files from several folders can be chosen together. The
 * adapter reads checked to set each row's box, and updateDone shows the count. goUp refuses at
 * root, which lets both the header's back and the back key fall through to leaving.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.tools.SdCardUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Local file explorer for attaching files: folders open on tap, files are ticked. Started for a
 * result (UIhelper.startSelectFile, request 8); "done" returns RESULT_OK with the ticked files'
 * absolute paths in the String ArrayList extra {@link #KEY_FILES}. Extras: "count" the number of
 * files the caller already holds (together at most 9), "type_suff" when only documents are to be
 * offered. Back goes up one folder, and leaves from the storage root.
 */
public class FileExp extends FoxIocActivity {

	/** Result extra: ArrayList<String> of the chosen files' absolute paths. */
	public static final String KEY_FILES = "files";

	/**
	 * The limit is shared with the caller: allowed is 9 minus "count", never below 0. Count 7
	 * leaves 2, and count 12 leaves 0, so every tick is refused.
	 */
	private static final int MAX_FILES = 9;
	private static final List<String> DOCUMENT_SUFFIXES = Arrays.asList("doc", "docx", "xls", "xlsx",
			"ppt", "pptx", "pdf", "txt", "zip", "rar", "wps");

	@ViewInject(id = R.id.file_exp_path)
	private TextView pathText;
	@ViewInject(id = R.id.file_exp_list)
	private ListView listView;
	@ViewInject(id = R.id.file_exp_empty)
	private View emptyView;

	private HeaderView headerView;
	private TextView doneText;
	private FileAdapter adapter;
	private File root;
	private File current;
	private boolean documentsOnly;
	private int allowed;
	private ArrayList<String> checked = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_exp);
		// Only the presence of the extra matters, not its value.
		documentsOnly = getIntent().hasExtra("type_suff");
		allowed = Math.max(0, MAX_FILES - getIntent().getIntExtra("count", 0));

		headerView = new HeaderView(this, ViewType.CHOOSE_UPLOAD_FILE);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.file_exp_title);
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
			@Override
			public boolean onClick(View v) {
				// Back in the header goes up like the back key; false lets the header finish.
				return goUp();
			}
		});
		doneText = headerView.getOperateTextView();
		doneText.setVisibility(View.VISIBLE);
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done returns whatever is ticked, even an empty list.
				Intent data = new Intent();
				data.putStringArrayListExtra(KEY_FILES, checked);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		// Called before any tick so the header shows a count of 0 from the start.
		updateDone();

		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = adapter.getItem(position);
				if (file.isDirectory()) {
					open(file);
				} else {
					toggle(file);
				}
			}
		});

		root = new File(SdCardUtils.getSdCardPath());
		open(root);
	}

	private void open(File dir) {
		current = dir;
		pathText.setText(dir.getAbsolutePath());
		List<File> files = new ArrayList<File>();
		// listFiles gives null for a folder it cannot read; such a folder then shows as empty.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.getName().startsWith(".")) {
					continue;
				}
				if (f.isDirectory() || !documentsOnly
						|| DOCUMENT_SUFFIXES.contains(FileUtils.getExt(f.getName()))) {
					files.add(f);
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					// Folders sort ahead of files; within each group names compare lower-cased.
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
			}
		});
		adapter.setList(files);
		// Each newly opened folder starts scrolled to the top.
		listView.setSelection(0);
		emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void toggle(File file) {
		String path = file.getAbsolutePath();
		// Tapping a ticked path again unticks it, and unticking still works at the limit; a new
		// tick beyond allowed is refused with a warning.
		if (checked.contains(path)) {
			checked.remove(path);
		} else if (checked.size() >= allowed) {
			FoxToast.showWarning(this, R.string.class_picture_nine_files, Toast.LENGTH_SHORT);
		} else {
			checked.add(path);
		}
		adapter.notifyDataSetChanged();
		updateDone();
	}

	private void updateDone() {
		doneText.setText(getString(R.string.files_checked, checked.size()));
	}

	/**
	 * Opens the parent folder; false when already at the storage root.
	 */
	private boolean goUp() {
		// Stops at root even when root has a parent; getParentFile is null only at the filesystem
		// root.
		if (current == null || current.equals(root) || current.getParentFile() == null) {
			return false;
		}
		open(current.getParentFile());
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At root the key falls through to the default handling, which leaves without setResult,
		// so the caller gets no file list.
		if (keyCode == KeyEvent.KEYCODE_BACK && goUp()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class FileAdapter extends ArrayListAdapter<File> {

		FileAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches set the icon, info text and box visibility,
			// keeping nothing from a row's previous file.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file_exp, parent, false);
			}
			File file = getItem(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.file_exp_icon);
			TextView name = (TextView) convertView.findViewById(R.id.file_exp_name);
			TextView info = (TextView) convertView.findViewById(R.id.file_exp_info);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.file_exp_check);
			name.setText(file.getName());
			if (file.isDirectory()) {
				icon.setImageResource(R.drawable.ic_small_file_folder);
				info.setText(DateUtils.getDateToStr(file.lastModified()));
				check.setVisibility(View.GONE);
			} else {
				icon.setImageBitmap(UIhelper.getFileBm(mContext, FileUtils.getExt(file.getName())));
				info.setText(FileUtils.formatFileSize(file.length()) + "  " + DateUtils.getDateToStr(file.lastModified()));
				check.setVisibility(View.VISIBLE);
				// The box mirrors checked; ticking itself goes through the list's item click and
				// toggle.
				check.setChecked(checked.contains(file.getAbsolutePath()));
			}
			return convertView;
		}
	}
}
