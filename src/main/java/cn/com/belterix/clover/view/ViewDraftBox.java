/*
 * Lists the upload queue's unfinished posts and lets the user send them again or delete them.
 * refresh rebuilds jobs from the provider each time and reports whether any post is still moving.
 * The refresher repeats every second only while that is true, starting in onResume and removed in
 * onPause. resend hands the post to UploadService and restarts polling a second later. delete
 * cancels the job after a confirmation and tells the provider it is done before redrawing.
 * DraftAdapter draws jobs and binds each row's buttons to that row's job.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.service.UploadService;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.utils.upload.UploadJob;
import cn.com.belterix.clover.utils.upload.UploadProvider;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 草稿箱: the posts not sent yet (waiting, being sent, or failed) from the upload queue, which
 * keeps them across restarts. A failed or waiting one can be sent again or deleted. The list
 * follows the queue while the screen is shown.
 */
public class ViewDraftBox extends FoxIocActivity {

    /**
     * Polling period in milliseconds.
     */
    private static final long REFRESH_INTERVAL = 1000;

    @ViewInject(id = R.id.draft_box_list)
    private ListView listView;
    @ViewInject(id = R.id.view_load_fail)
    private View vEmpty;

    private HeaderView headerView;
    private UploadProvider<Tweet> provider;
    /**
     * Snapshot of the queue for the adapter. refresh clears and refills it, so rows always reflect
     * the latest pass.
     */
    private final List<UploadJob<Tweet>> jobs = new ArrayList<UploadJob<Tweet>>();
    private final DraftAdapter adapter = new DraftAdapter();
    /**
     * Created with the activity, so the refresher runs on the same thread that updates the list.
     */
    private final Handler handler = new Handler();

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // the list is followed only while a post is on its way (queued this run, or sending)
            if (refresh()) {
                // A queue with nothing moving ends the loop. resend or the next onResume starts it
                // again.
                handler.postDelayed(this, REFRESH_INTERVAL);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_draft_box);
        headerView = new HeaderView(this, ViewType.SETTINGS_SON);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.draft_box);
        provider = AppContext.getInstance().getUploadManager().getUploadJobProvider();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the queue at once every time the screen returns, then keeps polling while anything
        // is moving.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop while the screen is not in front.
        handler.removeCallbacks(refresher);
    }

    /** Shows the queue; true while one of its posts is still on its way. */
    private boolean refresh() {
        jobs.clear();
        boolean moving = false;
        for (UploadJob<Tweet> job : provider.getUploadAndWaitingJobs()) {
            // Finished jobs and jobs without a post are skipped, so they are neither shown nor
            // able to keep the loop alive.
            if (job.getStatus() != OperatingStatus.FINISHED && job.getData() != null) {
                jobs.add(job);
                // For example, an ERRED job, or a PENDING one whose start id is -1, is listed but
                // does not keep the loop going.
                moving |= job.getStatus() == OperatingStatus.RUNNING
                        || (job.getStatus() == OperatingStatus.PENDING && job.getStartId() != -1);
            }
        }
        adapter.notifyDataSetChanged();
        vEmpty.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
        return moving;
    }

    private void resend(UploadJob<Tweet> job) {
        Intent intent = new Intent(this, UploadService.class);
        intent.putExtra(UploadService.EXTRA_TWEET_BEAN, job.getData());
        startService(intent);
        // Any pending refresh is dropped and one is scheduled a second later. If the job then
        // shows as moving, the loop carries on from there.
        handler.removeCallbacks(refresher);
        handler.postDelayed(refresher, REFRESH_INTERVAL);
    }

    private void delete(final UploadJob<Tweet> job) {
        new FoxConfirmDialog(this, R.string.notice_msg, R.string.draft_box_delete_confirm)
                .setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The job is cancelled and passed to provider.loadCompleted before the
                        // list is rebuilt. The result of refresh is ignored here, so deleting
                        // never starts polling.
                        job.cancel();
                        provider.loadCompleted(job);
                        refresh();
                    }
                }).setOnNegativeButtonClickListener(null).show();
    }

    /**
     * Only RUNNING and ERRED have their own text. PENDING and any other status read as waiting.
     */
    private int statusText(OperatingStatus status) {
        switch (status) {
        case RUNNING:
            return R.string.draft_box_sending;
        case ERRED:
            return R.string.draft_box_failed;
        default:
            return R.string.draft_box_waiting;
        }
    }

    /**
     * A null type, or any type other than these four, falls back to the generic post title.
     */
    private int typeText(Tweet.TweetType type) {
        if (type == null) {
            return R.string.tweet_title;
        }
        switch (type) {
        case NOTE:
            return R.string.tweet_type_note;
        case NOTICE:
            return R.string.tweet_type_notice;
        case HOMEWORK:
            return R.string.tweet_type_homework;
        case VOTE:
            return R.string.tweet_type_vote;
        default:
            return R.string.tweet_title;
        }
    }

    private class DraftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return jobs.size();
        }

        @Override
        public Object getItem(int position) {
            return jobs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ViewDraftBox.this).inflate(R.layout.item_draft_box, parent, false);
            }
            final UploadJob<Tweet> job = jobs.get(position);
            Tweet tweet = job.getData();
            TextView type = (TextView) convertView.findViewById(R.id.draft_type);
            TextView time = (TextView) convertView.findViewById(R.id.draft_time);
            TextView content = (TextView) convertView.findViewById(R.id.draft_content);
            TextView status = (TextView) convertView.findViewById(R.id.draft_status);
            View resend = convertView.findViewById(R.id.draft_resend);
            View delete = convertView.findViewById(R.id.draft_delete);

            type.setText(typeText(tweet.getType()));
            // A create time of 0 or less is shown as blank.
            time.setText(tweet.getCreateTime() > 0 ? DateUtils.getDateToStr(tweet.getCreateTime()) : "");
            StringBuilder sb = new StringBuilder();
            // The content is the title, then the words on the next line, then the picture count.
            // trim removes a title's newline when there are no words, so "A\n" becomes "A".
            if (!StringUtils.isEmpty(tweet.getTitle())) {
                sb.append(tweet.getTitle()).append('\n');
            }
            if (!StringUtils.isEmpty(tweet.getWords())) {
                sb.append(tweet.getWords());
            }
            int pictures = tweet.getPicturePaths().size();
            if (pictures > 0) {
                sb.append(' ').append(getString(R.string.draft_box_pictures, pictures));
            }
            content.setText(sb.toString().trim());
            status.setText(statusText(job.getStatus()));
            // A job that is being sent cannot be resent or deleted from its row.
            boolean running = job.getStatus() == OperatingStatus.RUNNING;
            resend.setEnabled(!running);
            delete.setEnabled(!running);
            // Listeners are set on every getView call because recycled rows would otherwise act on
            // the job they showed before.
            resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resend(job);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(job);
                }
            });
            return convertView;
        }
    }
}
