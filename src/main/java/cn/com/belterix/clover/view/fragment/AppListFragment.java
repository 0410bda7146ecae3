/*
 * Shows a paged list of application notices fetched as JSON from the course service, and lets the
 * user filter them by app through a two-level category popup. onRefresh and onLoadMore both go
 * through loadMsgList, which keeps one background load running at a time and sends the current
 * page and the appid chosen in the popup. afterExec then saves the newest refreshed message to the
 * local store. Tapping a row opens its URL, marks it read on screen and reports the read state to
 * the server on the app executor. Tapping the header title fetches the top-level categories and
 * shows MenuListWindow; picking a child there sets appid and starts a list refresh.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.CourseApi;
import cn.com.belterix.clover.album.api.CourseApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.bean.AppMsg;
import cn.com.belterix.clover.common.CircleBitmapDisplayer;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.google.gson.Gson;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.utils.BitmapManager;
import com.utils.CollectionUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 应用消息
 */
public class AppListFragment  extends ListFragment<ArrayList<AppMsg>, AppMsg>
    implements View.OnClickListener{
    
    /**
     * Reports one message's read state to the server. It is a static nested class, so a queued
     * instance holds only the id and no reference to the fragment. An HttpException is logged and
     * dropped, so a failed sync leaves the row read on screen only.
     */
    private static class SyncRunnable implements Runnable {
        String id;
        public SyncRunnable(String id){
            this.id = id;
        }
        @Override
        public void run() {
            try {
                new CourseApiImpl().syncMsgReadStatus(id);
            } catch (HttpException e) {
                LogUtils.e(e.getMessage());
            }
        }
        
    }
    
    /**
     * Gson target for a message page; on success list becomes the rows of the ListFragment. Gson
     * fills fields by name, so these names must match the JSON keys.
     */
    class AppMsgList extends MsgResult{
        
        int count;
        ArrayList<AppMsg> list;
    }
    
    /**
     * Gson target for the top-level category response that feeds the left list of MenuListWindow.
     */
    class CategoryList extends MsgResult{
        
        List<Category> list;
    }
    
    /**
     * Gson target for one category's children, fetched by loadChildCategorys.
     */
    class ChildCategoryList extends MsgResult{
        
        List<ChildCategory> list;
    }
    
    /**
     * A top-level app category as parsed from JSON, plus client-side state: children holds the
     * loaded child categories, and loaded decides in onItemClick whether the children are fetched
     * again or taken from children.
     */
    static class Category{
        
        String id;
        String text;
        String url;
        String icon;
        int    count;
        boolean sys;
        boolean deletable;
        long orderno;
        
        List<ChildCategory> children;
        boolean loaded;
        
        
        /**
         * Links each child back to this category and appends it, creating the list on the first
         * child. An empty argument leaves children null, and onItemClick checks for that before
         * copying.
         */
        void addChildren(List<ChildCategory> data){
            for(ChildCategory child : data){
                child.parent = this;
                if(children == null){
                    children = new ArrayList<ChildCategory>();
                }
                children.add(child);
            }
        }
    }
    
    /**
     * A child category. Its id becomes the appid filter for the message list, and NAME is the text
     * in the right list; Gson reads it from a key spelled the same way.
     */
    static class ChildCategory{
        
        String id;
        String NAME;
        String appType;
        
        Category parent;
    }

    @ViewInject(id = R.id.header_title)
    private TextView titleTv;
    @ViewInject(id = R.id.header_back)
    private View backV;
    @ViewInject(id = R.id.tv_back)
    private TextView backTv;
    
    /**
     * Today's day as formatted by DateUtils, set once in onCreate; the adapter compares send times
     * against it to pick the "today" format.
     */
    private String curDate;
    private XmppMsgController mc;
    private QuickAdapter<AppMsg> mAdapter;
    /**
     * The message load in flight, kept so that a new load can cancel an older one that is still
     * running.
     */
    private BaseTask<Void, ArrayList<AppMsg>> mTask;
    private BitmapManager bmManager;
    private DisplayImageOptions options;
    
    private List<Category> categorys;
    private MenuListWindow mMenu;
    private boolean isSelected;
    /**
     * The app filter sent with every page request. It is written on the UI thread when a child
     * category is picked and read in doInBackground, hence volatile. It stays null until the first
     * pick.
     */
    private volatile String appid;
    
    /**
     * Load type of the most recent loadMsgList call; afterExec reads it to tell a refresh from a
     * load-more.
     */
    private int type;
    private CourseApi service;
    
    public AppListFragment(){
        mc = XmppMsgController.Factory.create(0);
        service = new CourseApiImpl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed once per fragment creation, so rows shown past midnight still compare against
        // the day the fragment was created.
        curDate = DateUtils.formatDay(new Date());
    }

    @Override
    protected void onCreateView(FoxIocFragment.FoxLayoutInflater inflater, View container) {
        bmManager = app.getBitmapManager();
        titleTv.setText(R.string.app_notice);
        backV.setOnClickListener(this);
        titleTv.setOnClickListener(this);
        backTv.setOnClickListener(this);
        backTv.setVisibility(View.VISIBLE);
        backTv.setTag("tag2");
        // Removes the ListView dividers; row layouts supply their own spacing.
        mc.attachView(backTv);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
    }
    
    /**
     * Restarts from the first page and hides the empty-state view while the request runs; the page
     * kept by appid is not reset, so the filter carries over.
     */
    public void onRefresh(){
        page = 1;
        updateEmptyStatus(false);
        loadMsgList(LOAD_REFREASH);
    }
    
    public void onLoadMore(){
        // The page is advanced before the request and is rolled back if the load fails.
        page ++;
        loadMsgList(LOAD_MORE);
    }

    /**
     * Only a task in the RUNNING state is cancelled; AsyncTask then skips its onPostExecute, so a
     * slow older page cannot overwrite the result of this newer load.
     */
    private void loadMsgList(final int type) {
        if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
            mTask.cancel(true);
        }
        this.type = type;
        
        // Returns the parsed rows on success. A server-side failure is published as an
        // AlbumConnectException carrying the server message; a null body, unparsable JSON or a
        // network error returns null after logging.
        mTask = new BaseTask<Void, ArrayList<AppMsg>>(){

            @Override
            protected ArrayList<AppMsg> doInBackground(Void... params) {
                try {
                    String result = service.getAppMsgs(page, pageLimit, appid);
                    if(result != null){
                        AppMsgList list = new Gson().fromJson(result, AppMsgList.class);
                        if(list != null){
                            if(list.isSuccess()){
                                return list.list;
                            }else{
                                publishProgress(new AlbumConnectException(list.getMsg()));
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
                return null;
            }
            
        };
        // TaskListenerAdapter receives the load type so the result can be merged as a refresh or
        // an appended page.
        mTask.setTaskListener(new TaskListenerAdapter(type));
        mTask.execute();
    }
    
   

    @Override
    protected void afterExec(int what, Object result) {
        super.afterExec(what, result);
        // Only a result of the load that onRefresh starts (LOAD_REFREASH) writes the newest message,
        // data.get(0), to the local XMPP store. A load-more result is never stored, and an empty
        // or null list stores nothing. A DbException is dropped and the list still shows.
        if(what == CODE_SUCCESS && result != null && type == LOAD_REFREASH){
            ArrayList<AppMsg> data = (ArrayList<AppMsg>)result;
            if(!CollectionUtils.isEmpty(data)){
                try {
                    XmppDbTool.getInstance(app).updateXmppMsg(data.get(0).convert());
                } catch (DbException e) {
                }
            }
            
        }
    }

    private void syncMsgReadStatus(String id) {
        app.getExecutor().execute(new SyncRunnable(id));
    }

    /**
     * Rows without a URL show a toast instead of a web view. Either way the row is marked read
     * locally at once (isRead = 1 switches its title colour on the next bind) and the server is
     * told in the background.
     */
    @Override
    public void onListItemClick(ListView listView, View itemView,
            int position, long id) {
        super.onListItemClick(listView, itemView, position, id);
        AppMsg msg = (AppMsg)listView.getAdapter().getItem(position);
        if(TextUtils.isEmpty(msg.getUrl())){
            FoxToast.showToast(app, R.string.to_web_for_info , Toast.LENGTH_SHORT);
        }else{
            UIhelper.goToWebView(getActivity(), msg.getUrl(), msg.getAppName(), false);
        }
        
        msg.setIsRead(1);
        mAdapter.notifyDataSetChanged();
        
        syncMsgReadStatus(msg.getId());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.single_ixlistview;
    }

    /**
     * Built once over the ListFragment's datas list, so later changes to datas appear after
     * notifyDataSetChanged.
     */
    @Override
    protected BaseAdapter getAdapter() {
        if(mAdapter == null){
            mAdapter = new QuickAdapter<AppMsg>(getActivity(), R.layout.app_msg_list, datas){
                @Override
                protected void convert(BaseAdapterHelper helper, AppMsg item) {
                    helper.setText(R.id.appNameTv, item.getAppName());
                    helper.setText(R.id.noticeTitleTv, item.getMessage());
                    // A send time containing curDate shows characters 10 to 15 inside the
                    // format_today string. A string shorter than 16 characters throws, the
                    // exception is swallowed, and dateTv keeps whatever the recycled view showed,
                    // as it also does when the send time is null.
                    if(item.getSendTime() != null){
                        if(item.getSendTime().contains(curDate)){
                            try{
                                helper.setText(R.id.dateTv, app.getString(R.string.format_today, item.getSendTime().substring(10, 16)));
                            }catch(Exception e){
                            }
                        }else{
                            helper.setText(R.id.dateTv, item.getSendTime());
                        }
                    }
                    ImageView iv = helper.getView(R.id.icon);
                    // isRead 0 means unread and gets the title colour; any other value gets the
                    // description colour.
                    if(item.getIsRead() == 0){
                        helper.setTextColor(R.id.noticeTitleTv, app.getResources().getColor(R.color.notice_title_color));
                    }else{
                        helper.setTextColor(R.id.noticeTitleTv, app.getResources().getColor(R.color.notice_des_color));
                    }
                    bmManager.displayImage(item.getIcon(), iv, getOptions());
                }};
        }
        return mAdapter;
    }

    /**
     * Created lazily and shared by every row: the app_default image stands in while loading, for
     * an empty URI and on failure, and icons are cropped to circles and cached in memory and on
     * disk.
     */
    private DisplayImageOptions getOptions() {
        if(options == null){
            options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.app_default)
            .showImageForEmptyUri(R.drawable.app_default)
            .showImageOnFail(R.drawable.app_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new CircleBitmapDisplayer(0))
            .build();//构建完成
        }
        return options;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
            case R.id.tv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.header_title:
                // The title's selected state flips on each tap and is not tied to whether the
                // popup is actually showing.
                isSelected = !isSelected;
                v.setSelected(isSelected);
                showFlterWindow();
                break;

            default:
                break;
        }
    }
    
    private void showFlterWindow(){
        if(categorys == null){
            loadCategorys();
        }
    }
    
    /**
     * The task listener ignores failures, so a network error only reaches the user through
     * DefaultFeedListener. A result is used only while the fragment is still attached to an
     * activity.
     */
    private void loadCategorys(){
        BaseTask<Void, CategoryList> mTask = new BaseTask<Void, CategoryList>() {
            @Override
            protected CategoryList doInBackground(Void... params) {
                try {
                    String result = service.getAppCategory();
                    if(result != null){
                        
                        CategoryList list = new Gson().fromJson(result, CategoryList.class);
                        return list;
                    }
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
                return null;
            }
        };
        mTask.setFeedListener(new DefaultFeedListener(backTv));
        mTask.setTaskListener(new BaseTask.TaskListener<AppListFragment.CategoryList>() {
            @Override
            public void onSucess(CategoryList result) {
                if(getActivity() != null){
                    if(result.isSuccess()){
                        if(result.list != null){
                            // The popup and its left list are built from the first successful
                            // response only; later responses reuse that mMenu without calling init
                            // again.
                            if(mMenu == null){
                                mMenu = new MenuListWindow(getActivity());
                                mMenu.init(result.list);
                            }
                            // Anchored at the top of the window and pushed down by the system bar
                            // height plus the header height, so it opens just below the header.
                            mMenu.showAtLocation(titleTv, Gravity.TOP, 0, 
                                    UIhelper.getNativeBarHeight() + getResources().
                                    getDimensionPixelSize(R.dimen.widget_header_height_dimen));
                        }
                    }else{
                        FoxToast.showToast(getActivity(), result.getMsg(), Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                
            }
        });
        mTask.execute();
    }
    
    /**
     * Two-column category picker. The left list shows categories, the right list shows the
     * children of the last tapped category, and a ViewSwitcher swaps the right list with a loading
     * animation while children load.
     */
    class MenuListWindow extends PopupWindow implements AdapterView.OnItemClickListener{
        
        List<Category> leftData = new ArrayList<Category>();
        List<ChildCategory> rightData = new ArrayList<ChildCategory>();
        
        private ListView leftLv;
        private ListView rightLv;
        
        private ViewSwitcher switcher;
        private ImageView animIv;
        
        private QuickAdapter<Category> leftAdapter;
        private QuickAdapter<ChildCategory> rightAdapter;

        @SuppressWarnings("deprecation")
        public MenuListWindow(Context context) {
            super(context);
            View contentView = LayoutInflater.from(context).inflate(R.layout.double_list, null);
            leftLv = (ListView) contentView.findViewById(R.id.leftLv);
            rightLv = (ListView) contentView.findViewById(R.id.rightLv);
            switcher = (ViewSwitcher)contentView.findViewById(R.id.switcher);
            animIv = (ImageView)contentView.findViewById(R.id.loading);
            
            leftLv.setOnItemClickListener(this);
            leftAdapter = new QuickAdapter<Category>(context, R.layout.rss_list_item, leftData) {
                @Override
                protected void convert(BaseAdapterHelper helper, Category item) {
                    helper.setText(R.id.rss_tv, item.text);
                }
                
            };
            leftLv.setAdapter(leftAdapter);
            
            rightLv.setOnItemClickListener(this);
            rightAdapter = new QuickAdapter<ChildCategory>(context, R.layout.rss_list_item, rightData) {
                @Override
                protected void convert(BaseAdapterHelper helper, ChildCategory item) {
                    helper.setText(R.id.rss_tv, item.NAME);
                }
                
            };
            rightLv.setAdapter(rightAdapter);
            
            setFocusable(true);
            // A non-null background together with focusable lets a touch outside the popup or the
            // back key dismiss it.
            setBackgroundDrawable(new ColorDrawable());
            setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            setContentView(contentView);
        }
        
        /**
         * Appends to any categories already present, then hands the full list to the adapter and
         * refreshes it.
         */
        public void init(List<Category> list){
            leftData.addAll(list);
            leftAdapter.replaceAll(leftData);
        }
        
        // CODE_SUCCESS and CODE_FILED end the loading state; any other status shows the loading
        // animation
        public void updateStatus(int status){
            switch(status){
                case CODE_SUCCESS:
                case CODE_FILED:
                    // showNext is called only when the wrong child is visible, because the
                    // switcher just toggles between the two children; calling it unconditionally
                    // would flip back to the other view.
                    if(animIv.getVisibility() == View.VISIBLE){
                        switcher.showNext();
                        AnimationDrawable anim = (AnimationDrawable)animIv.getBackground();
                        if(anim.isRunning())anim.stop();
                    }
                    break;
                default :
                    if(rightLv.getVisibility() == View.VISIBLE){
                        switcher.showNext();
                        AnimationDrawable anim = (AnimationDrawable)animIv.getBackground();
                        if(!anim.isRunning())anim.run();
                    }
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Clicks from the left list select a category; every other click comes from the right
            // list and selects a child.
            switch(parent.getId()){
                case R.id.leftLv:
                    final Category category = (Category)parent.getAdapter().getItem(position);
                    // An unloaded category switches the right side to the loading animation before
                    // the fetch starts; a loaded one fills the right list from its cached
                    // children, or empties it when there are none.
                    if(!category.loaded){
                        updateStatus(-1);
                        loadChildCategorys(category);
                    }else if(category.loaded){
                        rightData.clear();
                        if(category.children != null)rightData.addAll(category.children);
                        rightAdapter.replaceAll(rightData);
                    }
                    break;
                    
                default :
                    ChildCategory child = (ChildCategory)parent.getAdapter().getItem(position);
                    // Setting appid before startRefresh makes the refresh request fetch page 1 for
                    // this app only.
                    appid = child.id;
                    dismiss();
                    mListView.startRefresh();
                    
            }
        }
        
        /**
         * category is final so the listener can attach the fetched children to the category that
         * was tapped, even if another category is tapped before the response arrives.
         */
        private void loadChildCategorys(final Category category){
            BaseTask<Void, ChildCategoryList> mTask = new BaseTask<Void, ChildCategoryList>() {
                @Override
                protected ChildCategoryList doInBackground(Void... params) {
                    try {
                        String result = service.getChildAppCategory(category.id);
                        if(result != null){
                            
                            ChildCategoryList list = new Gson().fromJson(result, ChildCategoryList.class);
                            
                            return list;
                        }
                    } catch (Exception e) {
                        LogUtils.e(e.getMessage());
                    }
                    return null;
                }
            };
            mTask.setTaskListener(new BaseTask.TaskListener<AppListFragment.ChildCategoryList>() {
                @Override
                public void onSucess(ChildCategoryList result) {
                    // Ends the loading state before the result is checked, so the right list comes
                    // back even when the server reports a failure.
                    updateStatus(CODE_SUCCESS);
                    if(result.isSuccess()){
                        // The fetched children replace whatever the right list showed and are also
                        // stored on the category, each linked back to it.
                        rightData.clear();
                        if(result.list != null){
                            rightData.addAll(result.list);
                            category.addChildren(rightData);
                        }
                        rightAdapter.replaceAll(rightData);
                    }else{
                        FoxToast.showToast(getActivity(), result.getMsg(), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailed(AlbumConnectException exception) {
                    // Any status other than CODE_SUCCESS or CODE_FILED takes the default branch of
                    // updateStatus.
                    updateStatus(275);
                }
            });
            mTask.execute();
        }
    }
}
