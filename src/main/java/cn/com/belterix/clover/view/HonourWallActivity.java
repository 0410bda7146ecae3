/*
 * Shows two honour lists for one user. The user id comes from the "key_user_center_id" extra, and
 * a HonourWallTask fetches a HonourWallModle for it while a loading window covers the screen. On
 * success the listener fills one adapter per list view. An unsuccessful result or a failed task
 * shows a message instead, and neither adapter is given data.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.ListView;

import cn.com.belterix.clover.adapter.HonourAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.HonourWallModle;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.HonourWallTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.melvirix.R;

public class HonourWallActivity extends FoxIocActivity {
    
    @ViewInject(id = R.id.honours_listview)
    private ListView honourListView;
    @ViewInject(id = R.id.un_honours_listview)
    private ListView unHonourListView;
    private HeaderView headerView;
    HonourAdapter adapter1;
    HonourAdapter adapter2;
    private LoadingWindow mLoading;
    private String suid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_honour_wall);
        suid=getIntent().getStringExtra("key_user_center_id");
        if(suid==null){
            finish();
        }
        headerView = new HeaderView(this,ViewType.SETTINGS_SON);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.settings_honour_wall);
        // Each adapter is bound to its own list view; adapter1 later takes result.getGet() and
        // adapter2 takes result.getNo().
        adapter1=new HonourAdapter(this,honourListView);
        adapter2=new HonourAdapter(this,unHonourListView);
        honourListView.setAdapter(adapter1);
        unHonourListView.setAdapter(adapter2);
        initTask();
    }
    private void initTask() {
        mLoading = new LoadingWindow(this,getWindow().getDecorView());
        mLoading.show();
        // The factory's return value is cast to HonourWallTask, so HONOUR_WALL must map to that
        // type. The listener is attached before execute, and the user id is passed as the only
        // argument.
        HonourWallTask task = (HonourWallTask) TaskFactory.getTaskInstance(this, TaskFactory.HONOUR_WALL);
        task.setTaskListener(taskListener);
        task.execute(new String[]{suid});
    }

    /**
     * Created along with the activity instance, so it already exists when initTask attaches it
     * during onCreate.
     */
    private BaseTask.TaskListener<HonourWallModle> taskListener = new BaseTask.TaskListener<HonourWallModle>() {
        @Override
        public void onSucess(HonourWallModle result) {
            // Both callbacks dismiss the loading window first. mLoading is non-null here because
            // initTask creates it before starting the task.
            stopAnimotion();
            if (result.isSuccess()) {
                LogUtils.e(result.getGet().size()+"");
                LogUtils.e(result.getNo().size()+"");
                adapter1.setData(result.getGet());
                adapter2.setData(result.getNo());
            }else{
                FoxToast.showToast(HonourWallActivity.this,result.getMessage(), 0);
            }
        }
        @Override
        public void onFailed(AlbumConnectException exception) {
            stopAnimotion();
            FoxToast.showWarning(HonourWallActivity.this,exception.getCause().getMessage(), 1000);
        }
    };
    

    private void stopAnimotion() {
        mLoading.dismiss();
    }

}
