/*
 * Fetches the host user's class codes once at creation and lists each class name with its code and
 * a copy button. loadCodes runs the GET on a BaseTask, parses the reply with ClassListBuilder and
 * fills the shared classes list that the adapter reads. Copying puts the code on the system
 * clipboard and confirms it with a toast.
 */
package cn.com.belterix.clover.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.builder.ClassListBuilder;
import cn.com.belterix.clover.album.model.ClassList;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The join codes of the user's classes (opened from the "Me" tab), each with a button that copies
 * the code, so it can be handed to students and parents.
 */
public class ClassesCodeActivity extends FoxIocActivity {

	private HeaderView headerView;
	@ViewInject(id = R.id.class_code_list)
	private ListView listView;
	@ViewInject(id = R.id.class_code_empty)
	private TextView tvEmpty;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	@Inject
	private HttpUtils httpUtils;

	private final List<ClassList.ClassBean> classes = new ArrayList<ClassList.ClassBean>();
	private CodeAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_code_layout);
		headerView = new HeaderView(this, ViewType.STUDENT_GROUP);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.class_code);
		adapter = new CodeAdapter();
		listView.setAdapter(adapter);
		// Codes are loaded only here, so the list is not refreshed when the screen resumes.
		loadCodes();
	}

	private void loadCodes() {
		vLoading.setVisibility(View.VISIBLE);
		BaseTask<Void, ClassList> task = new BaseTask<Void, ClassList>() {
			@Override
			protected ClassList doInBackground(Void... params) {
				// The URL is built from the HTTP host and the host user's id.
				String url = httpUtils.getHost() + "services/lexin/teacher/"
						+ AppContext.getInstance().getHost().getId() + "/classes/code";
				try {
					// Transport errors are wrapped into AlbumConnectException with their message,
					// and builder errors pass on as they are; both go to publishProgress, and null
					// is returned.
					return new ClassListBuilder().build(httpUtils.httpGetForString(mContext, url));
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage(), e));
				} catch (AlbumConnectException e) {
					publishProgress(e);
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<ClassList>() {
			@Override
			public void onSucess(ClassList result) {
				vLoading.setVisibility(View.GONE);
				// Cleared before filling, so a refused reply leaves an empty list rather than
				// stale rows.
				classes.clear();
				// A successful reply without a list and a refused reply both leave the list empty;
				// a warning appears only when the server sent a message.
				if (result.isSuccess() && result.getList() != null) {
					classes.addAll(result.getList());
				} else if (!StringUtils.isEmpty(result.getMsg())) {
					FoxToast.showWarning(ClassesCodeActivity.this, result.getMsg(), Toast.LENGTH_SHORT);
				}
				adapter.notifyDataSetChanged();
				tvEmpty.setVisibility(classes.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				vLoading.setVisibility(View.GONE);
				// A failed request keeps the classes already shown and shows the empty view only
				// when there are none.
				tvEmpty.setVisibility(classes.isEmpty() ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(ClassesCodeActivity.this, R.string.ex_network_error, Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void copyCode(String code) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip is labelled with the class-code string, and the toast repeats the copied code
		// through a format string.
		clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.class_code), code));
		FoxToast.showToast(this, getString(R.string.format_class_code_copied, code), Toast.LENGTH_SHORT);
	}

	private class CodeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return classes.size();
		}

		@Override
		public ClassList.ClassBean getItem(int position) {
			return classes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both branches below set the code text and the copy button's
			// visibility every time.
			if (convertView == null) {
				convertView = LayoutInflater.from(ClassesCodeActivity.this).inflate(R.layout.item_class_code_layout,
						parent, false);
			}
			final ClassList.ClassBean bean = getItem(position);
			((TextView) convertView.findViewById(R.id.class_code_name)).setText(bean.getClassName());
			TextView code = (TextView) convertView.findViewById(R.id.class_code_value);
			View copy = convertView.findViewById(R.id.class_code_copy);
			// A class without a code shows the no-code text and hides the copy button, so an empty
			// code is never copied.
			if (StringUtils.isEmpty(bean.getClassCode())) {
				code.setText(R.string.no_code);
				copy.setVisibility(View.GONE);
			} else {
				code.setText(getString(R.string.format_class_code, bean.getClassCode()));
				copy.setVisibility(View.VISIBLE);
				// The listener captures this row's bean and is replaced on every bind, so a
				// recycled row never copies another class's code.
				copy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						copyCode(bean.getClassCode());
					}
				});
			}
			return convertView;
		}
	}
}
