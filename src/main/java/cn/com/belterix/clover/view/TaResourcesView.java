/*
 * Shows a paged, searchable list of resources, fetched 15 at a time on the app executor and turned
 * from JSON with Gson into ClassFileDTO rows. Background work never touches views: each outcome is
 * posted as a message to MyHanlder, which merges rows into temps, keeps them sorted and hands them
 * to the adapter. Tapping a row's button picks an action from its notityStatus: open an online
 * view, queue a download with the remote manager, show a waiting toast or open the saved file. A
 * remote-manager observer drives the progress bar, and a broadcast resets a row's status by id.
 * onCreate registers both listeners and onDestroy removes them.
 */
package cn.com.belterix.clover.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ClassFileAdapter;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.widget.FleafSearchView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaResourcesView extends FoxIocActivity implements View.OnClickListener, IXListViewRefreshListener, IXListViewLoadMore {

    @ViewInject(id = R.id.refresh_page) 
    private View errFreshView;
    private HeaderView headerView;
    @ViewInject(id = R.id.layout_loadlist)
    private View layoutLoadlist;
    @ViewInject(id = R.id.name)
    private TextView nameTextView;
    @ViewInject(id = R.id.progressbar)
    private ProgressBar progressBar;
    @ViewInject(id = R.id.tv_percent)
    private TextView percentTextView;
    @ViewInject(id = R.id.searchView)
    private FleafSearchView mSearcher;
    ClassFileDTO deleteDto;
    @ViewInject(id = R.id.listView)
    private IXListView mListView;
    InputMethodManager imm;
    /**
     * Backing list that the adapter shows: a refresh clears it, a load-more adds to it, and
     * setData keeps it sorted after each merge.
     */
    List<ClassFileDTO> temps = new ArrayList<ClassFileDTO>();
    @ViewInject(id = R.id.view_load_fail)
    private View nodataView;
    private ClassFileAdapter adapter;
    ClassRoomApiImpl classRoomApiImpl;
    /**
     * Created with the activity, so it exists before onCreate runs; every list and progress update
     * goes through it so views change only on the handler's thread.
     */
    private MyHanlder mHanlder = new MyHanlder(this);
    /**
     * Null means no filter; a submitted query sets it and clearing the search box resets it to
     * null, each followed by a reload.
     */
    private String searchName = null;
    private AppContext appContext;
    @Inject
    private HttpUtils httpUtils;
    /**
     * Reset to true by each refresh and set to false once a page comes back short or empty.
     */
    public boolean hasMore = true;
    /**
     * One-based page sent to the server; page == 1 is also how a background result is told apart
     * as a refresh rather than a load-more.
     */
    private int page = 1;
    private static final int LIMIT = 15;// 每页十五条数据
    /**
     * For every row in temps whose id matches the broadcast id, status goes back to 0, so its next
     * tap starts over as a new download or online view; an empty id changes nothing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra(ID);
            if (!StringUtils.isEmpty(id)) {
                for (int i = 0; i < temps.size(); i++) {
                    if (id.equals(temps.get(i).getId())) {
                        temps.get(i).setNotityStatus(0);
                    }
                }
                adapter.setAdapterData(temps);
            }
        }
    };
    /**
     * Swaps the list for the no-data view, or back, so only one of them is visible.
     */
    private void updateEmptyStatus(boolean empty) {
        if(empty) {
            nodataView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            nodataView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.setContentView(R.layout.view_resources);
        // The activity is its own refresh and load-more listener, so pulling on the list calls
        // onRefresh and onLoadMore below.
        mListView.setPullLoadEnable(this);
        mListView.setPullRefreshEnable(this);
        appContext = (AppContext) getApplication();
        initEvent(savedInstanceState);
        initSearcher();
        // The adapter has to be set by initEvent before this first reload, because the results are
        // written into it.
        mListView.startRefresh();
        mRegistBoradCast();
        appContext.getRemoteManager().registerRemoteObserver(observer);
    }
    private void initSearcher() {
        mSearcher.setHintText(R.string.classfile_search_content);
        // Submitting applies the query and reloads; a change only reloads when the box becomes
        // empty, so typing alone never sends a request; both return false.
        mSearcher.setOnQueryTextListener(new FleafSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchName = query;
                mListView.startRefresh();
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                if ("".equals(newText)) {
                    searchName = null;
                    mListView.startRefresh();
                }
                return false;
            }
        });
    }
    void initEvent(Bundle savedInstanceState) {
        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.my_resource);
        adapter = new ClassFileAdapter(this);
        adapter.setButtonImtemClickListener(buttonImtemClickListener);
        mListView.setAdapter(adapter);
        // Both clickable areas are handled by onClick: the retry page and the bar that opens the
        // download list.
        errFreshView.setOnClickListener(this);
        layoutLoadlist.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_loadlist:
            // Opens the download list for module 4, the same model id given to every row this
            // screen queues.
            UIhelper.gotoClassFilesDown(this, 4);
            break;
        case R.id.refresh_page:
            mListView.startRefresh();
            break;
        default:
            break;
        }
    }
    /**
     * Status 0 means not yet fetched, 2 queued or downloading, 1 saved locally; any other value is
     * ignored.
     */
    private ClassFileAdapter.ButtonImtemClickListener buttonImtemClickListener = new ClassFileAdapter.ButtonImtemClickListener() {

        @Override
        public void onclick(View v, ClassFileDTO classFileDTO) {
            switch (classFileDTO.getNotityStatus()) {
            case 0:
                // With no file path, the row is opened online through an SSO link to
                // course/{id}/online/view instead of being downloaded.
                if (StringUtils.isBlank(classFileDTO.getFilePath())) {
                    String forwardUrl = "course/"+classFileDTO.getId()+"/online/view";
                    String url = Constants.buildSSO(httpUtils.getHost(),forwardUrl);
                    String title = "";
                    UIhelper.goToWebView(TaResourcesView.this,url,title);
                } else {
                    ((Button) v).setText(R.string.classfile_downloading);
                    // The status is set to 2 before queueing, so a second tap on the same row
                    // shows the waiting toast instead of queueing it again.
                    classFileDTO.setNotityStatus(2);
                    classFileDTO.setUrl(Constants.buildFileUrl(
                            httpUtils.getHost(),classFileDTO.getId()));
                    classFileDTO.setSavePath(Constants.buildFilePath());
                    // The file is saved as id plus suffix, so id 42 with suffix pdf becomes
                    // 42.pdf.
                    classFileDTO.setSaveName(classFileDTO.getId()+"."+classFileDTO.getSuffix());
                    classFileDTO.setAction("download");
                    classFileDTO.setModelId(4);
                    // The remote manager owns the job from here; progress comes back through
                    // observer and a reset through broadcastReceiver.
                    appContext.getRemoteManager().remoteLoad(classFileDTO);
                }
                break;
            case 2:
                FoxToast.showToast(TaResourcesView.this, R.string.classfile_down_waiting, 0);
                break;
            case 1:
                FileUtils.openLocalFile(classFileDTO.getSavePath(), TaResourcesView.this);
                break;
            default:
                break;
            }

        }
    };
    /**
     * page is read when the task runs, not when it is queued, so callers set page before calling;
     * every path ends by sending exactly one message to mHanlder.
     */
    private void getDataFromNet(final String search) {
        appContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The API client is created on the first request and reused afterwards.
                    if (null == classRoomApiImpl) {
                        classRoomApiImpl = new ClassRoomApiImpl();
                    }
                    String json = classRoomApiImpl.loadTaResource(TaResourcesView.this, String.valueOf(page), String.valueOf(LIMIT), search);
                    Gson g = new Gson();
                    // Gson fills TaResources and its Resource entries by field name; a parse
                    // failure or a null result ends in the catch below and is reported as an
                    // error.
                    TaResources fileModel = g.fromJson(json, TaResources.class);
                    if (fileModel.isSuccess()) {
                        if(!CollectionUtils.isEmpty(fileModel.list)) {
                            List<ClassFileDTO> tempClassFiles = new ArrayList<ClassFileDTO>();
                            for(Resource resource : fileModel.list) {
                                tempClassFiles.add(resource.toClassFile());
                            }
                            Message message = mHanlder.obtainMessage();
                            message.obj = tempClassFiles;
                            
                            // A first page replaces the list and a later page is appended to it,
                            // so the message code depends on page.
                            if (page == 1) {
                                message.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
                            } else {
                                message.what = R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS;
                            }
                            mHanlder.sendMessage(message);
                        } else {
                            // An empty list means no data at all on page 1, but only the end of
                            // the results on a later page.
                            if(page == 1) {
                                mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_NODATA);
                            } else {
                                mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_NO_MORE);
                            }
                        }
                    } else {
                        if(page == 1) {
                            mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_ERRO);
                        } else {
                            mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are split by page the same way as a failed response, so the
                    // handler resets the matching list state.
                    if (page == 1) {
                        // 刷新
                        mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_REFRESH_ERRO);
                    } else {
                        // 加载更多
                        mHanlder.sendEmptyMessage(R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO);
                    }
                }
                
            }
        });
    }
    /**
     * Refresh always restarts from page 1 with paging re-enabled, whatever load-more had reached.
     */
    private void freshData(String serach) {
        hasMore = true;
        page = 1 ;
        getDataFromNet(serach);
    }
    private void loadMoreDatas() {
        // page is raised before the request and is lowered again when the request fails, so a
        // retry after a load-more error asks for the same page.
        page ++;
        getDataFromNet(searchName);
    }
    @Override
    public void onLoadMore() {
        loadMoreDatas();
    }
    @Override
    public void onRefresh() {
        // The empty view is hidden first so the list is visible while it refreshes; scrolling to
        // the top goes through the handler like every other view change.
        updateEmptyStatus(false);
        mHanlder.sendEmptyMessage(R.id.VIEW_TWEETS_REFRESH_TOP);
        freshData(searchName);
    }
    
    /**
     * Holds the activity weakly so queued messages do not keep a closed screen alive; once the
     * activity is gone, messages are dropped without calling super.
     */
    static class MyHanlder extends Handler {
        WeakReference<TaResourcesView> reference;

        public MyHanlder(TaResourcesView activity) {
            reference = new WeakReference<TaResourcesView>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            TaResourcesView activity = reference.get();
            if (activity != null) {

                switch (msg.what) {
                case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
                    List<ClassFileDTO> list = (List<ClassFileDTO>) msg.obj;
                    activity.temps.clear();
                    activity.mListView.stopRefresh();
                    // Load-more stays on only for a full page: 15 rows keeps it, 9 rows turns it
                    // off.
                    if(activity.hasMore && list.size() == LIMIT) {
                        activity.mListView.setPullLoadEnable(activity);
                    } else {
                        activity.mListView.disablePullLoad();
                    }
                    // Rows already queued as module-4 downloads are marked status 2 before
                    // display, so a reload does not offer a second download of a file still in
                    // progress.
                    List<RemoteJob> jobs = AppContext.getInstance().getRemoteManager()
                            .getRemoteProvider().getQueuedRemotes();
                    
                    /**
                     * 判断是否当前正常进行下载,如果在下载,改变按钮状态.
                     */
                    for (RemoteJob remoteJob : jobs) {
                        ClassFileDTO classFileDTO = remoteJob.getClassFile();
                        String action = classFileDTO.getAction();
                        int modelId = classFileDTO.getModelId();
                        
                        if (action.equals("download")
                                && modelId == 4) {
                            for (ClassFileDTO classFiles : list) {
                                if (classFiles.getId().equals(classFileDTO.getId())) {
                                    classFiles.setNotityStatus(2);
                                }
                            }
                        }
                    }
                    // setData merges and sorts temps, and only then is the whole list pushed to
                    // the adapter.
                    activity.setData(list);

                    activity.adapter.setAdapterData(activity.temps);
                    break;
                case R.id.VIEW_STATE_TWEETS_LOAD_SUCCESS:
                    List<ClassFileDTO> list1 = (List<ClassFileDTO>) msg.obj;
                    // A short page ends paging: 7 rows turns pull-up loading off and sets hasMore
                    // to false.
                    if (list1.size() < LIMIT) {
                        activity.mListView.disablePullLoad();
                        activity.hasMore = false;
                    }
                    activity.mListView.stopLoadMore();
                    List<RemoteJob> jobsLoad = AppContext.getInstance().getRemoteManager()
                            .getRemoteProvider().getQueuedRemotes();
                    
                    /**
                     * 判断是否当前正常进行下载,如果在下载,改变按钮状态.
                     */
                    for (RemoteJob remoteJob : jobsLoad) {
                        ClassFileDTO classFileDTO = remoteJob.getClassFile();
                        String action = classFileDTO.getAction();
                        int modelId = classFileDTO.getModelId();
                        
                        if (action.equals("download")
                                && modelId == 4) {
                            for (ClassFileDTO classFiles : list1) {
                                if (classFiles.getId().equals(classFileDTO.getId())) {
                                    classFiles.setNotityStatus(2);
                                }
                            }
                        }
                    }
                    activity.setData(list1);
                    activity.adapter.setAdapterData(activity.temps);
                    break;
                // temps is left as it was; the list is hidden behind the empty view until a later
                // refresh succeeds.
                case R.id.VIEW_STATE_TWEETS_REFRESH_ERRO:
                    FoxToast.showWarning(activity, R.string.ex_network_error, 1);
                        activity.mListView.stopRefresh();
                        activity.mListView.disablePullLoad();
                        activity.updateEmptyStatus(true);
                    break;
                case R.id.VIEW_STATE_TWEETS_LOADMORE_ERRO:
                    // The guard keeps page at 1 or more even if this message arrives when page is
                    // already 1.
                    if (activity.page > 1) {
                        activity.page--;
                    }
                    activity.mListView.setLoadFailed();
                    FoxToast.showWarning(activity, R.string.ex_network_error, 1);
                    break;
                case R.id.VIEW_STATE_TWEETS_REFRESH_NODATA:
                    activity.updateEmptyStatus(true);
                    activity.mListView.disablePullLoad();
                    // Both temps and the adapter are cleared so no rows from an earlier search
                    // stay behind the empty view.
                    activity.temps.clear();
                    activity.adapter.clearAdapter();
                    activity.mListView.stopRefresh();
                    break;
                case R.id.VIEW_STATE_TWEETS_NO_MORE:
                    activity.hasMore= false;
                    activity.mListView.stopLoadMore();
                    activity.mListView.disablePullLoad();
                    break;
                case R.id.VIEW_TWEETS_REFRESH_TOP:
                    activity.mListView.setSelection(0);
                    break;
                // Shows the first queued module-4 job, with progress as a percent of 100, so
                // progress 37 reads "37%"; with no jobs the bar hides and the label goes back to
                // the download-list text.
                case VIEW_STATE_NOTIFY_PROGRESSBAR://进度条
                    
                    //自定义的进度条
                    RemoteManager remoteManager = (RemoteManager) msg.obj;
                    if (!CollectionUtils.isEmpty(remoteManager.getQueuedRemotes(4))) {
                        RemoteJob remoteJob = (RemoteJob) remoteManager.getQueuedRemotes(
                                4).get(0);
                        if (activity.progressBar.getVisibility() == View.GONE) {
                            activity.progressBar.setVisibility(View.GONE);
                            activity.percentTextView.setVisibility(View.GONE);
                        }
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.percentTextView.setVisibility(View.VISIBLE);
                        activity.progressBar.setMax(100);
                        activity.progressBar.setProgress(remoteJob.getProgress());
                        activity.nameTextView.setText(remoteJob.getClassFile().getResName() + "."
                                + remoteJob.getClassFile().getSuffix());
                        activity.percentTextView.setText(remoteJob.getProgress() + "%");
                    } else {
                        activity.progressBar.setVisibility(View.GONE);
                        activity.percentTextView.setVisibility(View.GONE);
                        activity.nameTextView.setText(activity.getResources().getString(
                                R.string.classfile_tv_loadlist));
                    }

                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }

        }
    }

    /**
     * Rows already in temps, judged by ClassFileDTO.equals, are skipped; the list is sorted even
     * when nothing new was added.
     */
    private void setData(List<ClassFileDTO> tempClassFiles) {
        if(!CollectionUtils.isEmpty(tempClassFiles)) {
            for (ClassFileDTO classFileDTO : tempClassFiles) {
                if (!temps.contains(classFileDTO)) {
                    temps.add(classFileDTO);
                }
            }
        }
        sortList();
        
    }

    /**
     * Newest dateline first; on equal datelines the larger id comes first; equal dateline and id
     * compare as 0. Both fields are parsed with Long.valueOf, so a non-numeric value throws
     * NumberFormatException.
     */
    private Comparator<ClassFileDTO> comparator = new Comparator<ClassFileDTO>() {
        @Override
        public int compare(ClassFileDTO lhs, ClassFileDTO rhs) {
            // Stays 1 when lhs is older, or has the same dateline and a smaller id: dateline 100
            // against 200 gives 1, so lhs goes after rhs.
            int result = 1;
            /**
             * 按照时间比较
             * 若时间相同,按照ID排序
             * 若ID相同,则为相同文件
             */
            if(Long.valueOf(lhs.getDateline()) >= Long.valueOf(rhs.getDateline())) {
                if(Long.valueOf(lhs.getDateline()) > Long.valueOf(rhs.getDateline())) {
                    // For example, dateline 200 against 100 gives -1, so the newer row sorts
                    // first.
                    result = -1;
                    return  (int) result;
                }
                if (Long.valueOf(lhs.getId())>= Long.valueOf(rhs.getId())) {
                    if (Long.valueOf(lhs.getId())> Long.valueOf(rhs.getId())) {
                        result = -1;
                    }else {
                        result = 0;
                    }
                }
            }
            return (int) result;
        }
    };

    

    private void sortList() {
        Collections.sort(temps, comparator);
    }

    
    
    @Override
    protected void onResume() {
        super.onResume();
        // On resume the bar is filled in from the first job in getQueuedRemotes(2), without
        // waiting for the next observer callback.
        List<RemoteJob> remoteJobs = appContext.getRemoteManager().getQueuedRemotes(
                2);
        if (!CollectionUtils.isEmpty(remoteJobs)) {
            progressBar.setVisibility(View.VISIBLE);
            percentTextView.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setProgress(remoteJobs.get(0).getProgress());
            nameTextView.setText(remoteJobs.get(0).getClassFile().getResName()+ "."+remoteJobs.get(0).getClassFile().getSuffix());
            percentTextView.setText(remoteJobs.get(0).getProgress() + "%");
        } else {
            progressBar.setVisibility(View.GONE);
            percentTextView.setVisibility(View.GONE);
            nameTextView.setText(getResources().getString(R.string.classfile_tv_loadlist));
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These undo the observer and receiver registrations made in onCreate, so the two must
        // stay paired.
        appContext.getRemoteManager().deregisterRemoteObserver(observer);
        unregisterReceiver(broadcastReceiver);
    }
    /**
     * 监听文件状态变更广播
     */
    private void mRegistBoradCast() {
        // Only CLASS_FILE_BROADCAST_ACTION is heard, and the row id is read from the ID extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLASS_FILE_BROADCAST_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);
    }
    /**
     * Every status change is forwarded as a message carrying the manager, so views are updated on
     * the handler's thread whichever thread reports the change.
     */
    private RemotoObserver observer = new RemotoObserver() {
        @Override
        public void onRemoteStatusChanged(RemoteManager remoteManager, OperatingStatus status) {
            Message message = mHanlder.obtainMessage();
            message.obj = remoteManager;
            message.what = VIEW_STATE_NOTIFY_PROGRESSBAR;
            mHanlder.sendMessage(message);

        }
    };
    public static final String CLASS_FILE_BROADCAST_ACTION = "class_file_broadcast_action"; 
    public static final String ID = "file_id"; 
    
    /**
     * Shares the handler's switch with the R.id codes, so it must stay distinct from all of them.
     */
    public static final int VIEW_STATE_NOTIFY_PROGRESSBAR = 5;
    
    /**
     * Gson target for one entry of the server list; toClassFile copies its fields into a
     * ClassFileDTO tagged with model id 4 and leaves notityStatus at the DTO's default.
     */
    private static class Resource {
        String id;
        String resourceId;
        String resourceName;
        String suffix;
        String filepath;
        String dateline;
        long size;
        ClassFileDTO toClassFile() {
            ClassFileDTO cfd = new ClassFileDTO();
            cfd.setFilePath(this.filepath);
            cfd.setId(this.id);
            cfd.setModelId(4);
            cfd.setSuffix(this.suffix);
            cfd.setResName(this.resourceName);
            cfd.setRid(this.resourceId);
            cfd.setDateline(this.dateline);
            cfd.setSize(this.size);
            return cfd;
        }
    }
    
    /**
     * Adds the list of entries to the MsgResult fields; isSuccess decides whether the list is read
     * at all.
     */
    private class TaResources extends MsgResult {
        List<Resource> list;
    }
    
}
