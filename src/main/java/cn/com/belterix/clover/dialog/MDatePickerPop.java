/*
 * Shows a date picker popup, started at today's date, with a title, cancel and confirm buttons.
 * getView inflates the layout, binds every view field, fills the picker with the current date and
 * hides one spinner depending on whether the default language is Chinese. The picker's values
 * reach the registered OnDateChangeListener only when the confirm button is pressed. Cancel,
 * confirm and taps on the bare root all dismiss it. The view fields stay null until getView has
 * run, so setTitle and setOnlyShowYear check for null and setDate does not.
 */
package cn.com.belterix.clover.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.utils.PopupWindowHelper;

import com.melvirix.R;

import java.util.Calendar;
import java.util.Locale;

public class MDatePickerPop extends PopupWindowHelper {
    private DatePicker datepicker;
    private Button btnPositive, btnNegative;
    private LinearLayout llDialog;
    private TextView tvTitle;
    private OnDateChangeListener changeListener;
    private Context context;

    /**
     * On every change the picker is initialised again at the new date, passing this same listener
     * so it stays attached.
     */
    private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
            datepicker.init(year, monthOfYear, dayOfMonth,
                    onDateChangedListener);
        }
    };

    public MDatePickerPop(Context context, View v) {
        super(context, v);
    }

    private void initDate(int year, int month, int day) {
        datepicker.init(year, month, day, onDateChangedListener);
    }

    public void setDate(int year, int month, int day) {
        datepicker.updateDate(year, month, day);
    }

    public void setTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * Only shown picker views are touched; the null check makes this a no-op before getView has
     * run.
     */
    public void setOnlyShowYear(int year) {
        if (datepicker != null) {
            // Walks the picker's internal view tree (first child, then its first child) and keeps
            // the first of its three children visible while hiding the other two, so it depends on
            // the picker's internal child order.
            datepicker.updateDate(year, 1, 1);
            ((ViewGroup) ((ViewGroup) datepicker.getChildAt(0))
                    .getChildAt(0)).getChildAt(0).setVisibility(
                    View.VISIBLE);
            ((ViewGroup) ((ViewGroup) datepicker.getChildAt(0))
                    .getChildAt(0)).getChildAt(1).setVisibility(
                    View.GONE);
            ((ViewGroup) ((ViewGroup) datepicker.getChildAt(0))
                    .getChildAt(0)).getChildAt(2).setVisibility(
                    View.GONE);
        }
    }

    /**
     * Calendar.MONTH is zero-based, as DatePicker's month is, so the value passes through
     * unchanged.
     */
    private void initCalendar() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        initDate(year, month, day);
    }

    public interface OnDateChangeListener {
        void onChange(int year, int month, int day);
    }

    public void setOnDateChangeListener(OnDateChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public View getView() {
        // Runs once the helper asks for content; every view field is assigned here, so methods
        // that use them must come after this.
        View view = View.inflate(mContext, R.layout.date_picker_dialog, null);
        llDialog = (LinearLayout) view.findViewById(R.id.dialog);
        tvTitle = (TextView) view.findViewById(R.id.dialog_title);
        datepicker = (DatePicker) view.findViewById(R.id.datepicker);
        btnNegative = (Button) view.findViewById(R.id.dialog_button_negative);
        btnPositive = (Button) view.findViewById(R.id.dialog_button_positive);
        // The picker gets its start date and change listener before any spinner is hidden.
        initCalendar();
        // For any language other than Chinese the third child of the inner spinner row is hidden;
        // for Chinese the first one is.
        if (!Locale.getDefault().getLanguage()
                .equals(Locale.CHINA.getLanguage())
                && !Locale.getDefault().getLanguage()
                .equals(Locale.CHINESE.getLanguage())) {
            ((LinearLayout) ((ViewGroup) datepicker
                    .getChildAt(0)).getChildAt(0))
                    .getChildAt(2).setVisibility(View.GONE);
        } else {
            ((LinearLayout) ((ViewGroup) datepicker
                    .getChildAt(0)).getChildAt(0))
                    .getChildAt(0).setVisibility(View.GONE);
        }
        btnNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }

        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a listener, confirm behaves like cancel and only dismisses.
                if (changeListener != null) {
                    // Clearing focus makes a spinner that is still being edited commit its value,
                    // so the getters below read what the user sees.
                    datepicker.clearFocus();
                    // The month is passed on zero-based, as DatePicker returns it.
                    changeListener.onChange(datepicker.getYear(),
                            datepicker.getMonth(), datepicker.getDayOfMonth());
                }
                dismiss();
            }
        });
        // Taps that no child consumes land on the root, so touching the area around the dialog
        // closes it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void show() {
        // Unlike GuideWindow, no window-token check is made before showing.
        popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
    }
}
