/*
 * Shows and changes the learning-bean balance. onCreateView seeds the balance label from the
 * arguments, then starts two independent background loads: loadConfig for the balance and the
 * recharge radio buttons, and loadBills for the bill list. It also wires the recharge button.
 * Every reply passes through the static call helper, which turns the API's string into a
 * JSONObject, and every listener first checks isAdded so a late reply touches no views. The field
 * balance holds only server-given values and is what onDestroy hands back; options and bills back
 * the radio group and the list, and recharging keeps at most one recharge in flight.
 */
package cn.com.belterix.aipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.lidroid.xutils.util.LogUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The student's learning beans (pushed from the "Me" tab, argument "lbCount" = the last known
 * balance): the balance and the recharge options from the server, the recent bills, and a
 * recharge: a trade is opened for the chosen option and way to pay, then the server is asked
 * whether it was paid. Paying itself happens at a payment service; until the server has heard of
 * the payment the balance stays as it is. On leaving, the balance goes back to the target
 * fragment as extra "amount".
 */
public class LearnBeansFragment extends FoxIocFragment {

	/** How many of the latest bills are listed. */
	private static final int LATEST_BILLS = 20;

	@ViewInject(id = R.id.header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.header_back)
	private View vBack;
	@ViewInject(id = R.id.header_plus)
	private View vPlus;
	@ViewInject(id = R.id.lb_balance)
	private TextView tvBalance;
	@ViewInject(id = R.id.lb_options)
	private RadioGroup rgOptions;
	@ViewInject(id = R.id.lb_pay_by)
	private RadioGroup rgPayBy;
	@ViewInject(id = R.id.lb_recharge)
	private Button btnRecharge;
	@ViewInject(id = R.id.lb_bills)
	private ListView lvBills;
	@ViewInject(id = R.id.lb_bills_empty)
	private TextView tvBillsEmpty;

	/**
	 * Each fragment makes its own API instance; all three requests use it inside the tasks'
	 * doInBackground.
	 */
	private ClassRoomApi api = new ClassRoomApiImpl();
	/** The balance as the server last told it; null until known. */
	private String balance;
	/**
	 * Index-aligned with the buttons of rgOptions: the button with id i + 1 stands for
	 * options.get(i), so recharge maps a checked id back by subtracting one.
	 */
	private final List<BeanOption> options = new ArrayList<BeanOption>();
	/**
	 * Backing list of BillAdapter; loadBills clears and refills it in place, so the adapter keeps
	 * the same list reference.
	 */
	private final List<Bill> bills = new ArrayList<Bill>();
	private BillAdapter billAdapter;
	/**
	 * True from the start of a recharge task until one of its listener callbacks runs, so repeated
	 * taps cannot open a second trade.
	 */
	private boolean recharging;

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.learn_beans, null);
		// Clicks must not fall through to the tab under this page.
		view.setClickable(true);
		tvTitle.setText(R.string.learning_beans);
		vPlus.setVisibility(View.GONE);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		Bundle args = getArguments();
		// The argument only fills the label and leaves balance null, so unless the server reports
		// a balance, onDestroy returns nothing to the target.
		if (args != null && !StringUtils.isEmpty(args.getString("lbCount"))) {
			tvBalance.setText(args.getString("lbCount"));
		}
		billAdapter = new BillAdapter();
		lvBills.setAdapter(billAdapter);
		btnRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recharge();
			}
		});
		// Both loads run independently and may finish in either order; neither uses the other's
		// result.
		loadConfig();
		loadBills();
		return view;
	}

	@Override
	public void onDestroy() {
		// The "Me" tab shows the balance it gets back here.
		Fragment target = getTargetFragment();
		// Nothing is sent unless the server reported a balance during this page's life, so a
		// failed load leaves the caller's value untouched. The result is delivered by calling
		// onActivityResult directly, with the request code the caller set through
		// setTargetFragment.
		if (target != null && balance != null) {
			Intent data = new Intent();
			data.putExtra("amount", balance);
			target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
		super.onDestroy();
	}

	/**
	 * Records the server's value for onDestroy even when the view is gone; the label is updated
	 * only while it exists.
	 */
	private void showBalance(String value) {
		balance = value;
		if (tvBalance != null) {
			tvBalance.setText(value);
		}
	}

	/** Balance and recharge options: {success, msg, balance, list:[{id, name, beans, price}]}. */
	private void loadConfig() {
		BaseTask<Void, JSONObject> task = new BaseTask<Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return call(new Call() {
					public String run() throws HttpException {
						return api.learningBeanConfig(mContext);
					}
				});
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<JSONObject>() {
			@Override
			public void onSucess(JSONObject result) {
				// The fragment may have been removed while the request ran; getString and
				// inflating against the activity need it attached, so the reply is dropped.
				if (!isAdded()) {
					return;
				}
				// A missing or false success shows the server's msg (or the network-error text
				// when msg is empty) and leaves balance and options as they were.
				if (!result.optBoolean("success")) {
					showWarning(result.optString("msg"));
					return;
				}
				// Only a present balance key changes the balance; a reply without it keeps the
				// previous value.
				if (result.has("balance")) {
					showBalance(result.optString("balance"));
				}
				// The options and the buttons are rebuilt together so the list and the group stay
				// index-aligned.
				options.clear();
				rgOptions.removeAllViews();
				JSONArray list = result.optJSONArray("list");
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject o = list.optJSONObject(i);
					BeanOption option = new BeanOption();
					option.id = o.optString("id");
					option.beans = o.optLong("beans");
					option.price = o.optString("price");
					options.add(option);
					RadioButton rb = (RadioButton) LayoutInflater.from(getActivity()).inflate(
							R.layout.item_horizontal_radiobutton, rgOptions, false);
					// Ids start at 1, keeping every one above the -1 that getCheckedRadioButtonId
					// returns when nothing is checked; with three options the buttons are 1, 2, 3,
					// and checking the second gives options.get(1).
					rb.setId(i + 1);
					rb.setText(getString(R.string.format_beans_option, option.beans, option.price));
					rgOptions.addView(rb);
				}
				// Preselects the first option so a recharge can start without a tap; with an empty
				// list nothing is checked and recharge asks the user to choose.
				if (!options.isEmpty()) {
					rgOptions.check(1);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// Passing null makes showWarning fall back to the generic network-error text.
				showWarning(null);
			}
		});
		task.execute();
	}

	/** The latest bills: {success, balance, list:[{id, amount, type, memo, createTime}]}. */
	private void loadBills() {
		BaseTask<Void, JSONObject> task = new BaseTask<Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return call(new Call() {
					public String run() throws HttpException {
						return api.loadBillRecord(mContext, LATEST_BILLS, 0, 0, 1, LATEST_BILLS);
					}
				});
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<JSONObject>() {
			@Override
			public void onSucess(JSONObject result) {
				if (!isAdded()) {
					return;
				}
				// The success flag is not read here: whatever list the reply holds replaces the
				// shown bills, and a reply with no list leaves the list empty.
				bills.clear();
				JSONArray list = result.optJSONArray("list");
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject o = list.optJSONObject(i);
					Bill bill = new Bill();
					// The sign matters: BillAdapter shows a positive amount as +n in green, and
					// zero or a negative amount in red.
					bill.amount = o.optLong("amount");
					bill.memo = o.optString("memo");
					bill.time = o.optString("createTime");
					bills.add(bill);
				}
				billAdapter.notifyDataSetChanged();
				tvBillsEmpty.setVisibility(bills.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// On failure the old bills stay and no warning is shown; only the empty text is
				// brought in line with them.
				if (isAdded()) {
					tvBillsEmpty.setVisibility(bills.isEmpty() ? View.VISIBLE : View.GONE);
				}
			}
		});
		task.execute();
	}

	/**
	 * Opens a trade for the chosen option and way to pay, then asks the server whether it has
	 * been paid ({success, msg, status, balance}). An unpaid trade leaves the balance as it is.
	 */
	private void recharge() {
		// Ignores taps while an earlier recharge is still running.
		if (recharging) {
			return;
		}
		int checked = rgOptions.getCheckedRadioButtonId();
		// A checked id outside 1..options.size(), such as -1 when nothing is checked, means no
		// valid option.
		if (checked < 1 || checked > options.size()) {
			FoxToast.showWarning(getActivity(), R.string.lb_choose_option, Toast.LENGTH_SHORT);
			return;
		}
		final BeanOption option = options.get(checked - 1);
		// Any choice other than the lb_pay_by_wxpay button, including none checked, sends the
		// other pay-by value.
		final String payBy = rgPayBy.getCheckedRadioButtonId() == R.id.lb_pay_by_wxpay ? "wxpay" : "alipay";
		// Set before the task starts and cleared in both listener callbacks, so the button stays
		// disabled for exactly one round trip.
		recharging = true;
		btnRecharge.setEnabled(false);
		BaseTask<Void, JSONObject> task = new BaseTask<Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Both requests run back to back in the same background call: first the trade is
				// opened, then the server is asked about it.
				JSONObject trade = call(new Call() {
					public String run() throws HttpException {
						return api.loadTradeNo(mContext, option.id, payBy);
					}
				});
				// A null reply is returned as is and ends in onFailed. An unsuccessful trade reply
				// becomes the result, so the listener shows its msg and the second request is
				// never sent.
				if (trade == null || !trade.optBoolean("success")) {
					return trade;
				}
				// The trade key is read from id and falls back to tradeNo when id is missing; with
				// neither present, an empty string is sent.
				final String tradeId = trade.optString("id", trade.optString("tradeNo"));
				return call(new Call() {
					public String run() throws HttpException {
						return api.recharge(mContext, tradeId);
					}
				});
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<JSONObject>() {
			@Override
			public void onSucess(JSONObject result) {
				// Cleared even when the fragment is detached, so the flag never stays set.
				recharging = false;
				if (!isAdded()) {
					return;
				}
				btnRecharge.setEnabled(true);
				// The balance comes from whichever reply ended the task: the failed trade reply,
				// or the recharge check.
				if (result.has("balance")) {
					showBalance(result.optString("balance"));
				}
				// Only a successful check toasts and reloads the bills. Otherwise msg is shown, or
				// message when msg is missing, or the network-error text when the chosen value is
				// empty.
				if (result.optBoolean("success")) {
					FoxToast.showToast(getActivity(), R.string.lb_recharge_success, Toast.LENGTH_SHORT);
					loadBills();
				} else {
					showWarning(result.optString("msg", result.optString("message")));
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				recharging = false;
				if (isAdded()) {
					btnRecharge.setEnabled(true);
					showWarning(null);
				}
			}
		});
		task.execute();
	}

	private void showWarning(String msg) {
		// The toast needs the activity; when the fragment is detached, the warning is dropped.
		if (getActivity() == null) {
			return;
		}
		if (StringUtils.isEmpty(msg)) {
			FoxToast.showWarning(getActivity(), R.string.ex_network_error, Toast.LENGTH_SHORT);
		} else {
			FoxToast.showWarning(getActivity(), msg, Toast.LENGTH_SHORT);
		}
	}

	/** One request of the bean API. */
	private interface Call {
		String run() throws HttpException;
	}

	/**
	 * Runs a request and reads its reply as a JSON object; a failure gives null, which the task
	 * then reports to its listener as a failure.
	 */
	private static JSONObject call(Call call) {
		try {
			// A reply that is not the text of a JSON object, such as a JSON array, throws
			// JSONException and ends up like a network failure.
			return new JSONObject(call.run());
		} catch (HttpException e) {
			LogUtils.e("learning beans: " + e.getMessage());
		} catch (JSONException e) {
			LogUtils.e("learning beans: " + e.getMessage());
		}
		return null;
	}

	/**
	 * One recharge choice from the config list: id is sent when opening a trade, while beans and
	 * price only label the radio button.
	 */
	static class BeanOption {
		String id;
		long beans;
		String price;
	}

	/**
	 * One row of the bill list: the sign of amount picks the prefix and colour, and memo and time
	 * are shown as received.
	 */
	static class Bill {
		long amount;
		String memo;
		String time;
	}

	/**
	 * Reads the fragment's bills list directly, so changes show after notifyDataSetChanged;
	 * recycled rows keep no holder and look up their three text views on each bind.
	 */
	private class BillAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bills.size();
		}

		@Override
		public Bill getItem(int position) {
			return bills.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_bill_list, parent, false);
			}
			Bill bill = getItem(position);
			((TextView) convertView.findViewById(R.id.bill_memo)).setText(bill.memo);
			((TextView) convertView.findViewById(R.id.bill_time)).setText(bill.time);
			TextView amount = (TextView) convertView.findViewById(R.id.bill_amount);
			// For example, 50 shows as +50 in green, -30 as -30 in red, and 0 as 0 in red.
			amount.setText(bill.amount > 0 ? "+" + bill.amount : String.valueOf(bill.amount));
			amount.setTextColor(getResources().getColor(bill.amount > 0 ? R.color.green : R.color.red));
			return convertView;
		}
	}
}
