/*
 * Downloads a class file unless it already exists at the path the subclass gives, and meanwhile
 * shows a full-screen popup with a progress bar while dimming the activity. download must run
 * before show: it sets exists, and show only displays and registers as a remote observer when the
 * file was absent. Each status change from the shared RemoteManager posts UpdateProgressTask to
 * the Handler, which tracks the first queued job, moves the bar and, at 100, reports onFinished
 * and dismisses. The cancel button deletes the first queued job, reports onCancled and dismisses.
 * dismiss always deregisters the observer, and the dismiss listener restores full window alpha.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import com.utils.CollectionUtils;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;

public abstract class OpusFileLoadingWindow extends PopupWindow implements RemotoObserver {

    /**
     * The same RemoteManager from AppContext is used for starting, watching and deleting
     * downloads.
     */
    private RemoteManager downloadManager = AppContext.getInstance().getRemoteManager();

    private Activity context;

    private ProgressBar progressBar;

    private OnLoadingListener mOnLoadingListener;

    private RemoteJob job;

    /**
     * Bound to the looper of the thread that builds the window, so progress updates run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Stays false until download runs, so show displays the window if download was never called.
     */
    private boolean exists;

    public void setOnDownloadListener(
            OnLoadingListener l) {
        this.mOnLoadingListener = l;
    }

    public OpusFileLoadingWindow(Activity context) {
        super(context);
        // getView on the next line inflates with this context, so it must be set first.
        this.context = context;
        setContentView(getView());
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(false);
        setBackgroundDrawable(new ColorDrawable());
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    public void download(ClassFileDTO fileDto) {
        File file = new File(getFilePath());
        exists = file.exists();
        if(!exists) {
            // When the file already exists, onFinished fires at once and show will display
            // nothing.
            downloadManager.remoteLoad(fileDto);
        } else {
            if(mOnLoadingListener != null) {
                mOnLoadingListener.onFinished(this);
            }
        }

    }

    public void show(View parent) {
        if(!exists) {
            downloadManager.registerRemoteObserver(this);
            showAtLocation(parent, Gravity.CENTER, 0, 0);
            setWindowAlpha(0.6f);
        }
    }

    @Override
    public void dismiss() {
        // An IllegalStateException from the popup dismiss is swallowed so the observer is still
        // deregistered below.
        try {
            super.dismiss();
        }catch (IllegalStateException ew) {
        }
        downloadManager.deregisterRemoteObserver(this);
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams windowAttributes = context.getWindow().getAttributes();
        windowAttributes.alpha = alpha;
        context.getWindow().setAttributes(windowAttributes);
    }

    public abstract String getFilePath();

    private View getView() {
        View v = LayoutInflater.from(context).inflate(R.layout.view_opus_file_loading_window,null);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        ImageButton button = (ImageButton) v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first job returned by getQueuedRemotes(3) is taken to be this window's
                // download and deleted; an empty or null list deletes nothing.
                ArrayList<RemoteJob> jobs = downloadManager.getQueuedRemotes(3);
                if(!CollectionUtils.isEmpty(jobs)) {
                    downloadManager.deleteRemote(jobs.get(0));
                }
                if(mOnLoadingListener != null) {
                    mOnLoadingListener.onCancled();
                }
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onRemoteStatusChanged(RemoteManager manager, OperatingStatus type) {
        // The callback's thread is not assumed; posting moves the progress work onto the handler's
        // thread.
        mHandler.post(new UpdateProgressTask());
    }

    private class UpdateProgressTask implements Runnable {
        @Override
        public void run() {
            // The first job found is cached and never cleared, so later runs keep reading its
            // progress; with nothing queued yet the run simply returns.
            if(job == null) {
                ArrayList<RemoteJob> jobs = downloadManager.getQueuedRemotes(3);
                if(jobs != null && jobs.size() > 0) {
                    job = jobs.get(0);
                } else {
                    return;
                }
            }
            progressBar.setProgress(job.getProgress());
            // Progress counts up to 100; reaching it finishes the load and closes the window.
            // Tasks queued behind the one that closed it find it closed and finish nothing more.
            if(job.getProgress() == 100 && isShowing()) {
                if (mOnLoadingListener != null) {
                    mOnLoadingListener.onFinished(OpusFileLoadingWindow.this);
                }
                dismiss();
            }
        }
    }


    public interface OnLoadingListener {
        public void onFinished(OpusFileLoadingWindow dialog);
        public void onCancled();
    }
}
