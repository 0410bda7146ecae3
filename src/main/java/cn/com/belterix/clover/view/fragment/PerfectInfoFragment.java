/*
 * Runs a form that saves the user's name and number and, when the stored school id does not pass
 * verfySchoolId, also offers a school search and pick. onCreateView fills the form from settings
 * and starts loadPersonalInfo, which fills empty fields from the server. submit checks the input
 * and sends the name and number. Only if a school was picked and none was held does it chain
 * joinSchool; both paths end in done, which picks the exit from whether a target fragment is set.
 * Every async callback returns early when the fragment is detached, and every failure re-enables
 * the button it disabled.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.AppStart;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JoinSchoolTask;
import cn.com.belterix.clover.album.task.SearchSchoolTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.JoinSchoolResult;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.entity.SchoolBean;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.lidroid.xutils.util.LogUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes (or, from MeView, edits) the user's name and number, and lets a user without a school
 * find and join one (SearchSchoolTask, JoinSchoolTask). Shown by AppStart and LoginView when the
 * logged-in account lacks a name or a school; when done it leaves for Main. Opened from MeView
 * with a target fragment, it hands RESULT_OK back to the target and closes.
 */
public class PerfectInfoFragment extends FoxIocFragment {

	public static final String TAG = "Clover-PerfectInfoFragment";

	@ViewInject(id = R.id.header_back)
	private View vBack;
	@ViewInject(id = R.id.header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.header_plus)
	private View vPlus;
	@ViewInject(id = R.id.perfect_info_account)
	private TextView tvAccount;
	@ViewInject(id = R.id.perfect_info_name)
	private EditText etName;
	@ViewInject(id = R.id.perfect_info_userno)
	private EditText etUserno;
	@ViewInject(id = R.id.perfect_info_school)
	private TextView tvSchool;
	@ViewInject(id = R.id.perfect_info_school_search_ll)
	private View vSchoolSearch;
	@ViewInject(id = R.id.perfect_info_school_keyword)
	private EditText etSchoolKeyword;
	@ViewInject(id = R.id.perfect_info_school_search)
	private Button btnSchoolSearch;
	@ViewInject(id = R.id.perfect_info_school_list)
	private ListView lvSchools;
	@ViewInject(id = R.id.perfect_info_space)
	private View vSpace;
	@ViewInject(id = R.id.perfect_info_msg)
	private TextView tvMsg;
	@ViewInject(id = R.id.perfect_info_submit)
	private Button btnSubmit;

	private AppContext appContext;
	private SettingManager setting;
	/**
	 * Read from settings once in onCreateView and set true after a join; together with
	 * chosenSchool it decides whether submit requires a school and whether it joins one.
	 */
	private boolean hasSchool;
	/**
	 * Replaced by each search result; list positions index straight into it, so it must come from
	 * the same result as the adapter.
	 */
	private List<SchoolBean> schools = new ArrayList<SchoolBean>();
	/**
	 * Null until a row is tapped; a pick stays even when a later search replaces schools.
	 */
	private SchoolBean chosenSchool;

	/**
	 * For editing from MeView: the phone number and the account name are shown above the form.
	 */
	public static PerfectInfoFragment newInstance(String tel, String userName) {
		PerfectInfoFragment fragment = new PerfectInfoFragment();
		Bundle args = new Bundle();
		// The keys "tel" and "userName" are read back in onCreateView; both sides must use the
		// same names.
		args.putString("tel", tel);
		args.putString("userName", userName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.perfect_information, null);
		appContext = AppContext.getInstance();
		setting = appContext.getSettingManager();

		tvTitle.setText(R.string.perfect_info);
		vPlus.setVisibility(View.GONE);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a target (opened from MeView), back only pops this page; without one, back
				// asks whether to log out rather than leaving the form.
				if (getTargetFragment() != null) {
					getFragmentManager().popBackStack();
				} else {
					showLogoutDialog();
				}
			}
		});

		Bundle args = getArguments();
		// The account line shows only when a user name was passed; the phone is added after two
		// spaces only when it is non-empty too.
		if (args != null && !StringUtils.isEmpty(args.getString("userName"))) {
			String account = getString(R.string.start_perfect_account, args.getString("userName"));
			if (!StringUtils.isEmpty(args.getString("tel"))) {
				account = account + "  " + getString(R.string.start_perfect_tel, args.getString("tel"));
			}
			tvAccount.setText(account);
			tvAccount.setVisibility(View.VISIBLE);
		}

		String name = setting.getString("key_name");
		if (!StringUtils.isEmpty(name)) {
			etName.setText(name);
		}

		// An unset id falls back to "-1"; the result of verfySchoolId chooses between showing the
		// stored school and showing the search panel.
		hasSchool = StringUtils.verfySchoolId(setting.getString("key_user_school_id", "-1"));
		if (hasSchool) {
			String schoolName = setting.getString("key_school_name");
			// A null stored name shows as an empty school name rather than "null".
			tvSchool.setText(getString(R.string.prefix_school, schoolName == null ? "" : schoolName));
		} else {
			tvSchool.setText(R.string.no_school_id);
			vSchoolSearch.setVisibility(View.VISIBLE);
			// The search listeners are wired only when there is no school; on this path submit
			// requires a pick.
			btnSchoolSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchSchool();
				}
			});
			lvSchools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// position indexes schools directly; no header is added to lvSchools here, so
					// the two stay aligned.
					chosenSchool = schools.get(position);
					tvSchool.setText(getString(R.string.prefix_school, chosenSchool.getName()));
					// Clears an earlier "no school" or search error message.
					showMessage(null);
				}
			});
		}

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// Runs after the saved name was set, so the server's name fills the field only when
		// nothing was stored.
		loadPersonalInfo();
		return view;
	}

	/**
	 * Opens the logout question; a yes forgets the stored account and goes to LoginView.
	 */
	public void showLogoutDialog() {
		FoxConfirmDialog dialog = new FoxConfirmDialog(getActivity(), R.string.notice_msg, R.string.exit_dialog_content);
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				logout();
			}
		}).setOnNegativeButtonClickListener(null);
		dialog.show();
	}

	private void logout() {
		FragmentActivity activity = getActivity();
		// A detached fragment has no activity to start LoginView from.
		if (activity == null) {
			return;
		}
		// The account is forgotten and the in-memory data cleared before leaving for the login
		// screen.
		appContext.removeDefaultAccount();
		appContext.clearAllContextData();
		UIhelper.toLoginView(activity);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private void showMessage(String msg) {
		// Null or empty hides the message line; callers pass null to clear it.
		if (StringUtils.isEmpty(msg)) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the number (and a missing name) from the server's personal info.
	 */
	private void loadPersonalInfo() {
		BaseTask<Void, String> task = new BaseTask<Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Runs off the UI thread; an HttpException is wrapped, published as progress
					// instead of thrown, and the task returns null.
					return new ClassRoomApiImpl().loadPersonalInfo(mContext);
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<String>() {
			@Override
			public void onSucess(String json) {
				// The answer may come after the fragment left; without an activity the views are
				// not touched.
				if (getActivity() == null) {
					return;
				}
				try {
					JSONObject info = new JSONObject(json);
					// Each field is filled only while it is still empty, so typed text and the
					// saved name are kept; optString gives "" for a missing key, which counts as
					// empty.
					if (TextUtils.isEmpty(etUserno.getText()) && !StringUtils.isEmpty(info.optString("userno"))) {
						etUserno.setText(info.optString("userno"));
					}
					if (TextUtils.isEmpty(etName.getText()) && !StringUtils.isEmpty(info.optString("name"))) {
						etName.setText(info.optString("name"));
					}
				} catch (JSONException e) {
					LogUtils.e("personal info: " + e.getMessage());
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				LogUtils.e("personal info: " + e.getMessage());
			}
		});
		task.execute();
	}

	private void searchSchool() {
		String keyword = etSchoolKeyword.getText().toString().trim();
		// The button stays disabled until either callback runs, so searches do not overlap; an
		// empty keyword is still sent.
		btnSchoolSearch.setEnabled(false);
		SearchSchoolTask task = new SearchSchoolTask(getActivity());
		task.setTaskListener(new BaseTask.TaskListener<List<SchoolBean>>() {
			@Override
			public void onSucess(List<SchoolBean> result) {
				if (getActivity() == null) {
					return;
				}
				btnSchoolSearch.setEnabled(true);
				// schools and the adapter's names are built from the same result in the same
				// order, which the row click relies on.
				schools = result;
				List<String> names = new ArrayList<String>();
				for (SchoolBean school : result) {
					names.add(school.getName());
				}
				lvSchools.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_1, R.id.text1, names));
				// An empty result hides the list, shows the spacer and the "no school found"
				// message; a non-empty one does the reverse.
				boolean found = !CollectionUtils.isEmpty(result);
				lvSchools.setVisibility(found ? View.VISIBLE : View.GONE);
				vSpace.setVisibility(found ? View.GONE : View.VISIBLE);
				showMessage(found ? null : getString(R.string.no_query_to_the_school));
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				if (getActivity() == null) {
					return;
				}
				btnSchoolSearch.setEnabled(true);
				showMessage(e.getMessage());
			}
		});
		task.execute(keyword);
	}

	/**
	 * Saves name and number, then joins the chosen school, then finishes.
	 */
	private void submit() {
		// Both values are trimmed, so a name of only spaces counts as empty.
		final String name = etName.getText().toString().trim();
		final String userno = etUserno.getText().toString().trim();
		if (StringUtils.isEmpty(name)) {
			showMessage(getString(R.string.enter_my_name));
			return;
		}
		// A school is required only when none is held yet.
		if (!hasSchool && chosenSchool == null) {
			showMessage(getString(R.string.no_school_id));
			return;
		}
		showMessage(null);
		// Stays disabled for the whole chain; every failure (server refusal, network error, join
		// failure) re-enables it, and success goes on to done.
		btnSubmit.setEnabled(false);
		BaseTask<Void, Result> task = new BaseTask<Void, Result>() {
			@Override
			protected Result doInBackground(Void... params) {
				try {
					String json = new ClassRoomApiImpl().perfectPerInfo(mContext, name,
							StringUtils.isEmpty(userno) ? null : userno);
					return new ResultBuilder().build(json);
				} catch (HttpException e) {
					// Both a network error and a connect error reach the listener as a published
					// AlbumConnectException.
					publishProgress(new AlbumConnectException(e.getMessage()));
				} catch (AlbumConnectException e) {
					publishProgress(e);
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Result>() {
			@Override
			public void onSucess(Result result) {
				if (getActivity() == null) {
					return;
				}
				// A refusal shows the server's message and lets the user submit again.
				if (!result.isSuccess()) {
					btnSubmit.setEnabled(true);
					showMessage(result.getMessage());
					return;
				}
				// The name is stored locally only after the server accepted it.
				setting.putConfig("key_name", name);
				appContext.getHost().setName(name);
				// Joins only when a school was picked and none was held; e.g. editing from MeView
				// with a school already set goes straight to done.
				if (chosenSchool != null && !hasSchool) {
					joinSchool(name);
				} else {
					done(name);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				if (getActivity() == null) {
					return;
				}
				btnSubmit.setEnabled(true);
				showMessage(e.getMessage());
			}
		});
		task.execute();
	}

	private void joinSchool(final String name) {
		// Copied to a final local so the callback saves the school that was sent, even if another
		// row is tapped while the join runs.
		final SchoolBean school = chosenSchool;
		JoinSchoolTask task = new JoinSchoolTask(getActivity());
		task.setTaskListener(new BaseTask.TaskListener<JoinSchoolResult>() {
			@Override
			public void onSucess(JoinSchoolResult result) {
				if (getActivity() == null) {
					return;
				}
				if (!result.isSuccess()) {
					btnSubmit.setEnabled(true);
					showMessage(result.getMessage());
					return;
				}
				// Settings and the host get the new school only after a successful join; hasSchool
				// = true keeps a later submit from asking for a school again.
				setting.putConfig("key_user_school_id", school.getId());
				setting.putConfig("key_school_name", school.getName());
				appContext.getHost().setSchoolId(school.getId());
				hasSchool = true;
				done(name);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				if (getActivity() == null) {
					return;
				}
				btnSubmit.setEnabled(true);
				showMessage(e.getMessage());
			}
		});
		task.execute(school.getId());
	}

	/**
	 * Hands the result back to the target fragment (MeView) and closes, or leaves for Main.
	 */
	private void done(String name) {
		// Three exits: a target gets RESULT_OK with the new name under "name" and the page pops;
		// AppStart switches to Main itself; any other host starts Main and finishes.
		Fragment target = getTargetFragment();
		FragmentActivity activity = getActivity();
		if (target != null) {
			Intent data = new Intent();
			data.putExtra("name", name);
			// onActivityResult is called directly on the target, so it runs at once, before the
			// pop.
			target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			getFragmentManager().popBackStack();
		} else if (activity instanceof AppStart) {
			((AppStart) activity).toMainView();
		} else {
			startActivity(new Intent(activity, Main.class));
			activity.finish();
		}
	}
}
