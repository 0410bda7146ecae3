/*
 * Shows a full-width search dialog over contacts. Typing filters a SearchFilterAdapter, and
 * tapping a result either goes to a caller's listener or runs an action chosen by the dialog's
 * mode. The mode comes from constructor and setter state (viewFlag, isPubNot, isFromContactsView,
 * forwardContent). The text watcher reads that state to pick a filter call, and the item-click
 * handler reads it to pick an action. initdialog builds the Dialog and wires every listener once
 * per instance, so show and dismiss only toggle it. Each dismissal posts an empty message 0 to the
 * caller's Handler, and clearData resets the query and results between uses.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.SearchFilterAdapter;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.ClassCourseChooseActivity;
import cn.com.belterix.clover.view.FleafChatView;

import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog {

    /**
     * Compared against ContactItem.getStatus() to decide what a tapped result opens.
     */
    private static final String TYPE_FORUM = "forum";
    private static final String TYPE_NOTICE = "notice";
    private static final String TYPE_PERSON = "person";

    private Context context;
    private Dialog searchdialog;
    private EditText et_search;
    private Button btn_cancel;
    private ImageButton ib_clear;
    private TextView no_result;
    private RelativeLayout result_layout;
    private BitmapManager bitmapManager;

    /**
     * Recreated on each forward tap and set back to null when that dialog is cancelled.
     */
    private FoxConfirmDialog forwardDialog;

    /**
     * Created in initdialog from appc, so every constructor assigns appc before calling
     * initdialog.
     */
    private SearchFilterAdapter adapter;
    /**
     * Receives an empty message with what 0 each time the dialog is dismissed.
     */
    private Handler handler;
    private ListView searchList;

    private AppContext appc;
    /**
     * Used for result, chat and forward navigation; it is set only through setResultActivity or
     * setActivity, so those paths need one of them called first.
     */
    private Activity activity;
    /**
     * When true, tapping a result returns its id to activity as RESULT_OK and finishes it, instead
     * of opening anything.
     */
    private boolean isPubNot = false;
    /**
     * Selects both the filter overload and the click action, by comparison with literal flags such
     * as "notice_contancts".
     */
    private String viewFlag;

    /**
     * In contacts-view mode the load listener is skipped, and the adapter filter also receives
     * isPubNot and cacheHasMembers.
     */
    private boolean isFromContactsView = false;

    private onCheckedContactListener monCheckedContactListener = null;
    private LoadContactsListener loadContactsListener;
    private DialogItemClickListener listener;
    /**
     * Passed to the adapter only in contacts-view mode.
     */
    private ArrayList<Long> cacheHasMembers;
    /**
     * When non-null and no viewFlag case matches, a tapped result opens a forward confirmation
     * instead of a chat.
     */
    private XmppMsg forwardContent;

    /**
     * Leaves viewFlag, cacheHasMembers and forwardContent null, and takes appc from the singleton
     * before initdialog needs it.
     */
    public SearchDialog(Activity context, Handler handler) {
        this.context = context;
        this.handler = handler;
        appc = AppContext.getInstance();
        initdialog();
        bitmapManager = appc.getBitmapManager();
    }

    public SearchDialog(Context context, Handler handler, AppContext appc, String viewFlag, ArrayList<Long> cacheHasMembers) {
        this.context = context;
        this.handler = handler;
        this.appc = appc;
        this.viewFlag = viewFlag;
        this.cacheHasMembers = cacheHasMembers;
        initdialog();
        bitmapManager = AppContext.getInstance().getBitmapManager();
    }

    public SearchDialog(Context context, Handler handler, AppContext appc, String viewFlag, ArrayList<Long> cacheHasMembers, XmppMsg forwardContent) {
        this.context = context;
        this.handler = handler;
        this.appc = appc;
        this.viewFlag = viewFlag;
        this.cacheHasMembers = cacheHasMembers;
        this.forwardContent = forwardContent;
        initdialog();
        bitmapManager = AppContext.getInstance().getBitmapManager();
    }

    /**
     * Assigned by the four-argument constructor that follows.
     */
    public String host;
    public SearchDialog(Context context, String host, Handler handler, AppContext appc){
        this.context = context;
        this.handler = handler;
        this.appc = appc;
        this.host = host;
        initdialog();
        bitmapManager = AppContext.getInstance().getBitmapManager();
    }

    public onCheckedContactListener getOnCheckedContactListener() {
        return monCheckedContactListener;
    }

    public void setOnCheckedContactListener(onCheckedContactListener monCheckedContactListener) {
        this.monCheckedContactListener = monCheckedContactListener;
    }

    /**
     * Both this and setActivity write activity, so the later call decides it; each sets only its
     * own flag.
     */
    public void setResultActivity(Activity activity, boolean isPubNot) {
        this.activity = activity;
        this.isPubNot = isPubNot;
    }

    public void setActivity(Activity activity, boolean isFromContactsView) {
        this.activity = activity;
        this.isFromContactsView = isFromContactsView;
    }

    public void dismiss() {
        if (searchdialog != null) {
            searchdialog.dismiss();
        }
    }

    /**
     * Clearing the text also fires onTextChanged with an empty string, which clears the adapter
     * and hides the list. The explicit calls here cover the case where the text was already empty
     * and no change event fires.
     */
    public void clearData() {
        et_search.setText("");
        ib_clear.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.clearData();
        }
    }

    public void show() {
        if (searchdialog != null) {
            searchdialog.show();
        }
    }

    public void setLoadContactsListener(LoadContactsListener loadContactsListener) {
        this.loadContactsListener = loadContactsListener;
    }

    public SearchFilterAdapter getSearchAdapter() {
        return adapter;
    }

    /**
     * Returns null here, so the text watcher selects a filter by viewFlag. A non-null list from an
     * override would be filtered directly.
     */
    public List<ContactItem> getSources(){
        return null;
    }

    public void setOnItemClickListener(DialogItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Inflates the layout, styles the window, finds the views and wires every listener. The window
     * width is applied last, after the content is set.
     */
    private void initdialog() {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_search, null);
        searchdialog = new Dialog(context, R.style.dialog);
        searchdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchdialog.setContentView(view);
        searchdialog.setCanceledOnTouchOutside(true);
        Window win = searchdialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        win.setWindowAnimations(R.style.seacherAnimation);
        // Keeps the soft keyboard shown whenever the dialog window gains focus.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        et_search = (EditText) view.findViewById(R.id.et_search_keyword);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel_search);
        ib_clear = (ImageButton) view.findViewById(R.id.ib_clear_text);
        searchList = (ListView) view.findViewById(R.id.searchList);
        no_result = (TextView) view.findViewById(R.id.no_result);
        result_layout = (RelativeLayout) view.findViewById(R.id.result_layout);

        searchdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every way the dialog closes: cancel button, back key, outside touch or
                // item tap.
                handler.sendEmptyMessage(0);
            }
        });

        searchdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Clears and dismisses on back. Returning false still leaves the key to the
                // dialog's default back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    clearData();
                    dismiss();
                }
                return false;
            }
        });

        btn_cancel.setVisibility(View.VISIBLE);
        ib_clear.setOnClickListener(l);
        btn_cancel.setOnClickListener(l);
        // All three views share one listener that switches on the view id.
        result_layout.setOnClickListener(l);

        adapter = new SearchFilterAdapter(context, appc);
        searchList.setAdapter(adapter);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For a non-empty query: optionally trigger a contacts load, show the list and
                // clear button, then filter.
                if (s.length() > 0) {
                    //判断是否是联系人界面的调用，如果是就不下载数据
                    if (loadContactsListener != null) {
                        // The load listener is not called from the contacts view itself.
                        if (!isFromContactsView) {
                            loadContactsListener.onLoadContactsListener();
                        }
                    }
                    searchList.setVisibility(View.VISIBLE);
                    ib_clear.setVisibility(View.VISIBLE);
                    //搜索
                    if(getSources() != null){
                        adapter.setFilterKeywords(s.toString(), getSources());
                    }else if ("notice_contancts".equals(viewFlag)) {
                        adapter.setFilterKeywords(s.toString(), 0);
                    } else if ("group_member_contancts".equals(viewFlag)) {
                        adapter.setFilterKeywords(s.toString(), 1);
                    } else {
                        if (!isFromContactsView) {
                            adapter.setFilterKeywords(s.toString());
                        } else {
                            adapter.setFilterKeywords(s.toString(), isPubNot, isFromContactsView,
                                    cacheHasMembers);
                        }
                    }
                } else {
                    // Empty query: hide the clear button, drop results and hide the list.
                    ib_clear.setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.clearData();
                    }
                    if (searchList.isShown()) {
                        searchList.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //结果为空时显示no_result
                if (adapter.getAdapterList().size() == 0) {
                    no_result.setVisibility(View.VISIBLE);
                } else {
                    no_result.setVisibility(View.GONE);
                }
                if (s.toString() != null && s.toString().length() == 0) {
                    no_result.setVisibility(View.GONE);
                }

            }
        });

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while the adapter list is empty.
                if (adapter != null && adapter.getAdapterList().size() > 0) {
                    // Dismisses before reading the item. The adapter list is still intact here
                    // because clearData runs only afterwards.
                    dismiss();
                    ContactItem contactItem = (ContactItem) adapter.getAdapterList().get(position);
                    if (listener != null) {
                        // A listener returning true consumes the tap: the query is cleared and no
                        // built-in action runs.
                        if(listener.onItemClickListener(parent, contactItem)){
                            clearData();
                            return;
                        }
                    }

                    // Actions are tried in this order: isPubNot result, the group view flags,
                    // notice contacts, group member contacts, forward content, then the item's
                    // status type.
                    if (isPubNot) {
                        Intent intent = new Intent();
                        intent.putExtra("key_contact_id", contactItem.getId());
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();

                    } else {
                        //点击某个结果时执行的操作
                        if (contactItem != null) {
                            String type = contactItem.getStatus();
                            // The three group flags report the item's group name with its uid.
                            if (viewFlag != null && ("group_view".equals(viewFlag)
                                    || "group_members_view".equals(viewFlag)
                                    || "group_info_view".equals(viewFlag))) {
                                if (monCheckedContactListener != null) {
                                    monCheckedContactListener.onChecked(contactItem.getGroupName(), contactItem.getUid());
                                }


                            } else if (viewFlag != null && "notice_contancts".equals(viewFlag)) {
                                if (monCheckedContactListener != null) {
                                    monCheckedContactListener.onChecked(contactItem.getGroupName(), contactItem.getId());
                                }


                            } else if (viewFlag != null && "group_member_contancts".equals(viewFlag)) {
                                // Reports the item's own name with its id.
                                if (monCheckedContactListener != null) {
                                    monCheckedContactListener.onChecked(contactItem.getName(), contactItem.getId());
                                }

                            }else if (forwardContent != null){
                                showForwardDialog(contactItem);

                            } else {
                                // An item with no status opens a chat through context, using its
                                // id and not its uid.
                                if (type != null) {
                                    if (TYPE_PERSON.equals(type)) {
                                        UIUtils.toChatView(activity, contactItem.getUid(), contactItem.getName());

                                    } else if (TYPE_NOTICE.equals(type)) {
                                        Intent intent = new Intent(activity, ClassCourseChooseActivity.class);
                                        intent.putExtra("key_view_type", "TWEET_NOTIFIFATION");
                                        activity.startActivity(intent);

                                    } else if (TYPE_FORUM.equals(type)) {
                                        // Forum chats receive a ForumDTO built from the item's
                                        // name, forum id, field id and total; both ids are
                                        // converted with Long.valueOf.
                                        ForumDTO dto = new ForumDTO();
                                        dto.setName(contactItem.getName());
                                        dto.setId(Long.valueOf((contactItem.getForumId())));
                                        dto.setFieldId(Long.valueOf(contactItem.getFieldId()));
                                        dto.setTotal(contactItem.getTotal());
                                        UIUtils.toChatView(activity, contactItem.getForumId(), dto);
                                    }

                                } else {
                                    UIUtils.toChatView(context, contactItem.getId(), contactItem.getName());
                                }
                            }
                        }
                    }
                    // Reached for every tap the listener did not consume, so the next show starts
                    // with an empty query.
                    clearData();
                }
            }
        });

        // lp was read at the start; its width is replaced with the full display width and applied
        // here.
        lp.width = getWidth();
        win.setAttributes(lp);
    }

    /**
     * Builds a new confirm dialog for each tap, showing the target's icon and name. Confirming
     * launches a forwarding chat carrying forwardContent and finishes activity.
     */
    private void showForwardDialog(final ContactItem contactItem) {
        forwardDialog = new FoxConfirmDialog(context, context.getString(R.string.dialog_forward_title_info), null);
        forwardDialog.hideContentTextView();
        forwardDialog.setHasIconLayoutVisbile();
        ImageView iconImageView = forwardDialog.getIconImageView();
        TextView iconDescription = forwardDialog.getIconDescription();
        // Forums get a fixed drawable; other targets load an avatar from a URL built from the HTTP
        // host and the uid.
        if (TYPE_FORUM.equals(contactItem.getStatus())) { //论坛
            iconImageView.setBackgroundResource(R.drawable.forum_group_icon);
        } else {
            bitmapManager.displayAvatarImage(Constants.buildAvatarUrl(new HttpUtils().getHost(),
                    contactItem.getUid()), iconImageView);
        }

        // Appending "" makes a null name display as the text "null" instead of passing null.
        iconDescription.setText(contactItem.getName() + "");
        forwardDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, FleafChatView.class);
                Bundle b = new Bundle();
                b.putString("ViewFlag", "forward_view");
                b.putSerializable("ForwardContent", forwardContent);
                b.putString("key_contact_name", contactItem.getName());
                b.putString("key_role", contactItem.getRole());
                intent.putExtras(b);
                // Forum targets are addressed by forum id and others by uid, under the same extra
                // key.
                if (contactItem.getStatus() != null && contactItem.getStatus().equals(TYPE_FORUM)) {
                    intent.putExtra("key_contact_id", contactItem.getForumId());
                }else {
                    intent.putExtra("key_contact_id", contactItem.getUid());
                }
                activity.startActivity(intent);
                // Finishes the calling activity once the forward chat has been started.
                activity.finish();
            }
        }).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only hides the dialog; the field stays set until the next tap replaces it or a
                // cancel clears it.
                forwardDialog.hide();
            }
        }).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);

        forwardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (forwardDialog != null) {
                    forwardDialog = null;
                }
            }
        });

        forwardDialog.show();
    }

    /**
     * Full width of the default display in pixels, read fresh on each call.
     */
    private int getWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Shared click handler for the clear button, cancel button and result area.
     */
    View.OnClickListener l = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_clear_text:
                    // Goes through the text watcher, which hides the list, clear button and
                    // message.
                    et_search.setText("");
                    break;
                case R.id.btn_cancel_search:
                    clearData();
                    dismiss();
                    break;
                case R.id.result_layout: //点击空白处时,结果为空，点击空白处隐藏搜索框

                    // Closes only when the list is empty and no_result is hidden, which is the
                    // blank-query state. A query with zero hits shows no_result, so a tap there
                    // keeps the dialog open.
                    if (adapter != null && adapter.getAdapterList().size() == 0) {
                        if (!no_result.isShown()) {
                            clearData();
                            dismiss();
                        }
                    }
                    break;
            }
        }
    };

    public interface LoadContactsListener {
        public void onLoadContactsListener();
    }

    /**
     * Receives a display name and an id; which item fields fill them depends on viewFlag.
     */
    public interface onCheckedContactListener {
        public void onChecked(String name, String id);
    }

    /**
     * Returning true consumes the tap, skipping the dialog's own handling apart from clearing the
     * query.
     */
    public interface DialogItemClickListener{
        boolean onItemClickListener(AdapterView<?> parent, ContactItem item);
    }
}
