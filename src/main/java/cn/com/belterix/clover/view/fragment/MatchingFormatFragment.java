/*
 * Renders one matching-format exam question and keeps its view for reuse. newInstance stores the
 * question position and student flag as arguments. onCreateView returns a view cached by position
 * when one exists; otherwise it inflates the layout, caches it and fills it through bindDatas.
 * bindDatas sets the type line, an optional audio attachment and the title, then builds a
 * MatchHelper in one of three modes, optionally adds a second helper showing the right answer, and
 * finishes with statistics and analysis. An editable helper is also added to the list taken from
 * the application context in onCreate.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.utils.MatchHelper;
import cn.com.belterix.clover.view.ExamQuestionView;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;

public class MatchingFormatFragment extends BaseExamFragment{
    
    @ViewInject(id = R.id.question_container)
    LinearLayout container;
    
    @ViewInject(id = R.id.question_title)
    TextView qTitle;
    
    @ViewInject(id = R.id.question_type)
    TextView qType;
    
    @ViewInject(id = R.id.question_analysis)
    TextView qAnalysis;
    
    @ViewInject(id = R.id.question_answer)
    TextView qAnswer;
    
    @ViewInject(id = R.id.question_statistic)
    TextView qStatistic;
    
    @ViewInject(id = R.id.page_index_text)
    TextView pageIndex;
    
    @ViewInject(id = R.id.match_answer_stup)
    ViewStub answerStup;
    
    @ViewInject(id = R.id.match_stup)
    ViewStub matchStup;
    
    /**
     * Holds the last helper built; when answerFilter is true that is the answer helper, not the
     * one added to listMatch.
     */
    MatchHelper helper;
    /**
     * Taken from the application context in onCreate; only editable helpers are added to it here.
     */
    private ArrayList<MatchHelper> listMatch;
    
    /**
     * The values go into the arguments Bundle, which Android keeps when it recreates the fragment
     * through the no-argument constructor.
     */
    public static MatchingFormatFragment newInstance(int position, boolean studentFlag) {
        MatchingFormatFragment fragment = new MatchingFormatFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("studentFlag", studentFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listMatch = appContext.getListmatcher();
    }
    
    @Override
    public View onCreateView(final FoxIocFragment.FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cache is keyed by question position, so returning to a page hands back the same view
        // instead of binding a new one.
        if(mTransientStateViewsById.get(position) != null){
            view = mTransientStateViewsById.get(position);
            // A View can have only one parent, so the cached view is detached by clearing its old
            // parent before it is returned.
            if(view.getParent() instanceof ViewGroup){
                ((ViewGroup)view.getParent()).removeAllViews();
            }
            return view;
        }
        view = inflater.inflate(R.layout.view_common_question, null);
        mTransientStateViewsById.put(position, view);
        bindDatas(view);
        return view;
    }
    
    private void bindDatas(View view){
        Resources res = appContext.getResources();
        
        pageIndex.setText(getPageIndexText());
        
        String type = String.format(res.getString(R.string.que_item_type), String.valueOf(exam.getType())+res.getString(R.string.que_type));
        String success = String.valueOf(exam.getSuccess());
        // When titleFilter holds, the success value is merged into the type line through
        // buildResultString; otherwise the type is shown alone.
        if (titleFilter()) {
            buildImageGetter(qType, buildResultString(success, type));
        } else {
            buildImageGetter(qType, type);
        }
        
        //音频
        if (!StringUtils.isEmpty(exam.getFileType())) {
            Drawable attachIcon = res.getDrawable(R.drawable.icon_attach_audio);
            attachIcon.setBounds(0, 0, attachIcon.getIntrinsicWidth(), attachIcon.getIntrinsicHeight());
            qType.setCompoundDrawables(null, null, attachIcon, null);
            // Opens the question's own attachment through the hosting activity, which is cast to
            // ExamQuestionView; the null check covers a fragment no longer attached.
            qType.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    String resId = String.valueOf(exam.getResourceModuleId());
                    String attachName = exam.getResourceName() + "." + exam.getSuffix();
                    ExamQuestionView examView = (ExamQuestionView)getActivity();
                    if (examView != null) {
                        examView.loadAttachFile(exam.getFileType(), resId, attachName, exam.getSuffix(), exam.getTransPath());
                    }
                }
            });
        }
        
        String titleStr = replaceTag(String.valueOf(exam.getQuestionTitle()));
        buildImageGetter(qTitle, titleStr);
        
        // bindDatas only runs for a freshly inflated view, so each ViewStub is inflated once;
        // R.id.container is looked up only after the stub is inflated.
        matchStup.inflate();
        LinearLayout pl = (LinearLayout) view.findViewById(R.id.container);
        
        // Three modes: an editable helper, which is added to listMatch; the right answer when not
        // in student mode and stdAnswer is empty; otherwise the student's answer.
        if (editableFilter()) {
            helper = new MatchHelper(getActivity(), exam, pl,true);
            listMatch.add(helper);
        }else {
            if (!studentFlag && isEmpty(stdAnswer)) {
                helper = new MatchHelper(getActivity(), exam, pl);
                helper.rightAnswer(true);
            }else {
                helper = new MatchHelper(getActivity(), exam, pl);
                helper.studentAnswer();
            }
        }
        
        helper.setOpenAttachListener(new MatchHelper.OpenAttachListener() {
            
            @Override
            public void openAttach(String type, String resId, String attachName, String transPath,String suffix) {
                ExamQuestionView examView = (ExamQuestionView)getActivity();
                if (examView != null) {
                    examView.loadAttachFile(type,resId,attachName,suffix,transPath);
                }
            }
        });
        
        // This branch builds a second helper for the right answer and reassigns helper, so the
        // field no longer refers to the helper built above.
        if (answerFilter()) {
            answerStup.inflate();
            buildImageGetter(qAnswer, res.getString(R.string.que_answer));
            LinearLayout container = (LinearLayout)view.findViewById(R.id.answer_container);
            helper = new MatchHelper(getActivity(), exam, container);
            helper.rightAnswer(true);//设置正确答案
            helper.setOpenAttachListener(new MatchHelper.OpenAttachListener() {
                @Override
                public void openAttach(String type, String resId, String attachName,String transPath, String suffix) {
                    ExamQuestionView examView = (ExamQuestionView)getActivity();
                    if (examView != null) {
                        examView.loadAttachFile(type,resId,attachName,suffix,transPath);
                    }
                }
            });
        }else {
            qAnswer.setVisibility(View.GONE);
        }
        
        if (statisticFilter()) {
            String statisticF = res.getString(R.string.tv_statistics_info);
            // Null percentages or fault counts are passed as 0, so the format never receives null.
            String statistc = String.format(statisticF, 
                    exam.getCorrectPercent() == null ? 0 : exam.getCorrectPercent(), 
                            exam.getFaultCount() == null ? 0 : exam.getFaultCount());
            buildImageGetter(qStatistic, statistc);
        }else {
            qStatistic.setVisibility(View.GONE);
        }
        
        
        if (analysisFilter()) {
            String analysisF = res.getString(R.string.tv_analysis_info);
            // The label is wrapped in a green font tag, and the analysis text follows it without
            // colour.
            String source = "<font color='#008800'>"+analysisF+"</font>"+exam.getAnalysis();
            buildImageGetter(qAnalysis, source);
        }else {
            qAnalysis.setVisibility(View.GONE);
        }
    }
}
