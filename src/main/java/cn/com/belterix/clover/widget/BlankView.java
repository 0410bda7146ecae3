/*
 * Renders a fill-in-the-blank question: the title is split at underscores into text pieces placed
 * in a wrapping LineBreakLayout, with an EditText inserted for each blank and sized from the
 * length of the expected answer. Layout counts characters on the current line against maxSizeLine,
 * an estimate of how many characters fit, splitting text runs that overflow and shrinking blanks
 * that reach the line end. setDataKey must supply the title before createBlanksView or getAnswer
 * runs. After input, getAnswerBean collects the typed entries and marks the whole answer correct
 * only if every trimmed entry equals its stored answer text; getAnswer rebuilds the sentence with
 * the stored answers filled in.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.manager.dto.ExamCourseDTO;
import cn.com.belterix.clover.manager.dto.QuestionAnswerBean;

import com.tools.PhoneUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlankView {

    /**
     * Blank inputs in blank order; getAnswerBean pairs entry i with stored answer i.
     */
    private List<EditText> edtList = new ArrayList<EditText>();

    /**
     * When true the blanks are editable; when false they are shown disabled.
     */
    public boolean hasNotAnswer;
    private String title;

    private LinearLayout llcontainer;
    private Context context;
    private ExamCourseDTO examCourseDTO;
    /**
     * Characters already placed on the current line, advanced together with temp by text and
     * blanks and reset to 0 when a line fills.
     */
    private int tempSize = 0;
    private int contentTextSize = 15;
    /**
     * Total character count laid out, used to estimate how many lines the layout needs for its
     * minimum height.
     */
    private int allLength;
    private ArrayList<Map<String,String>> answerMapList;
    private int temp = 0;
    private LineBreakLayout lineBreakLayout;
    /**
     * Characters per line, as estimated by getTextSize.
     */
    private int maxSizeLine;
    private int contentMiniHeight;
    private int etWidth;
    /**
     * Set by getScreenWidth, which must run before contentTextSize is computed because that
     * divides by density.
     */
    private float density;
    private LayoutInflater inflater;
    private boolean isStudent;
    private Activity activity;

    public BlankView(ExamCourseDTO examCourseDTO, LinearLayout llcontainer, Context context, Activity activity){
        this.examCourseDTO = examCourseDTO;
        this.llcontainer = llcontainer;
        this.context = context;
        // Called first because it sets density, which the text-size conversion below divides by.
        getScreenWidth(activity);

        this.lineBreakLayout = new LineBreakLayout(context);
        this.contentMiniHeight = context.getResources().getDimensionPixelSize(R.dimen.exam_max_font_height);
        maxSizeLine = getTextSize(activity,context);
        // Dividing the pixel dimension by density gives its dp value, which setTextSize then
        // treats as scaled pixels.
        contentTextSize = (int) (context.getResources().getDimension(R.dimen.ceyan_font_size) / density);
        this.etWidth = context.getResources().getDimensionPixelSize(R.dimen.et_width);

        inflater = LayoutInflater.from(context);
    }

    public BlankView(ExamCourseDTO examCourseDTO, LinearLayout llcontainer, Context context, boolean isStudent, Activity activity) {
        this.examCourseDTO = examCourseDTO;
        this.llcontainer = llcontainer;
        this.context = context;
        this.isStudent = isStudent;
        this.activity = activity;
        getScreenWidth(activity);
        this.lineBreakLayout = new LineBreakLayout(context);
        maxSizeLine = getTextSize(activity,context);
        contentMiniHeight = context.getResources().getDimensionPixelSize(R.dimen.exam_max_font_height);
        contentTextSize = (int) (context.getResources().getDimension(R.dimen.ceyan_font_size) / density);
        this.etWidth = context.getResources().getDimensionPixelSize(R.dimen.et_width);

        inflater = LayoutInflater.from(context);
    }

    public void setDataKey(String title){
        this.title = title;
    }

    public void createBlanksView(boolean hasNotAnswer){
        allLength = 0;
        this.hasNotAnswer = hasNotAnswer;
        String data = title;
        try{
            // The stored answer must be a list of maps with a "text" key; a failed cast is only
            // logged and answerMapList keeps its previous value.
            answerMapList = (ArrayList<Map<String, String>>) examCourseDTO.getAnswer();
        }catch (Exception e){
            e.printStackTrace();
        }
        // A title with no underscore adds nothing to the container, but the minimum height below
        // is still set.
        if(data.indexOf("_") > -1){
            // Runs of underscores collapse to one, so "a___b" becomes "a_b" and yields a single
            // blank.
            String Tdata = replaceTag(data);
            // split drops trailing empty strings, so "a_b_" gives ["a","b"]: one blank between the
            // pieces plus the trailing blank added by isLastTag. A leading underscore gives an
            // empty first piece, so "_a" gives ["","a"] with blank 0 before "a".
            String[] text = Tdata.split("_");

            // Text and blanks alternate; blank i follows piece i and uses stored answer i.
            for(int i = 0;i < text.length; i++){
                createTextView(i,  text);
                if(i < text.length - 1){
                    createEditText(i, text);
                }
            }
            if(isLastTag(Tdata)){
                createEditText(text.length - 1, text);
            }

            llcontainer.addView(lineBreakLayout);
        }
       // Height is line height times the estimated lines plus two, e.g. 45 characters at 20 per
       // line gives 45/20 = 2, so 4 lines.
       lineBreakLayout.setMinimumHeight(contentMiniHeight * (Math.abs(allLength / maxSizeLine) + 2));

    }

    /**
     * 格式化TextView的内容
     * @param textStr 需要设值的字符串
     */
    private void formatTextView(String textStr){
        // tempSize and temp both count characters on the current line.
        int textSize = textStr.length();

        tempSize += textSize;

        temp += textSize;

        // A run that fits becomes one TextView; otherwise the part that fits stays and the rest
        // recurses onto a fresh line. With maxSizeLine 20 and 15 used, an 8-character run makes
        // temp 23 and ii = 8 - 3 = 5, so 5 characters stay and 3 move on.
        if(temp <= maxSizeLine){
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextColor(context.getResources().getColor(R.color.black));
            tv.setTextSize(contentTextSize);

            tv.setMinHeight(contentMiniHeight);
            tv.setText(textStr);
            allLength += textStr.length();
            lineBreakLayout.addView(tv);

        }else{
            int ii = (textSize - (temp - maxSizeLine));
            // Clamped so substring never gets a negative index; with ii at 0 an empty TextView is
            // added and the whole run moves to the next line.
            if(ii < 0){
                ii = 0;
            }
            String subStrStart = textStr.substring(0,ii);

            String subStrEnd = textStr.substring(ii,textStr.length());
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextColor(context.getResources().getColor(R.color.black));
            tv.setTextSize(contentTextSize);

            tv.setMinHeight(contentMiniHeight);
            tv.setText(subStrStart);
            allLength += subStrStart.length();
            lineBreakLayout.addView(tv);

            // Both counters restart because the remainder begins a new line; a very long run is
            // split again on each recursion.
            tempSize = 0;
            temp = 0;
            formatTextView(subStrEnd);
        }
    }

    /**
     * 半角转换为全角
     *
     * @param input
     * @return
     */
    public static String ToSBC(String input) {
        // 半角转全角：
        char[] c = input.toCharArray();
        // A space becomes the ideographic space U+3000, and every other char below 0x7F is shifted
        // by 65248 (0xFEE0), the offset from ASCII to the fullwidth forms, e.g. 'A' (0x41) becomes
        // U+FF21.
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] < '\177') {
                c[i] = (char) (c[i] + 65248);

            }
        }
        return new String(c);
    }

    /**
     * 把title的"__"改成"_"
     *
     * @param tag
     * @return
     */
    private String replaceTag(String tag) {
        // Repeats until no "__" remains, because one replaceAll pass turns "___" into "__".
        return tag.indexOf("__") > -1 ? replaceTag(tag.replaceAll("__", "_")) : tag;
    }

    /**
     * 判断题干的最后一个字符是否是'_'
     *
     * @param tag
     * @return
     */
    private boolean isLastTag(String tag) {
        // Throws on an empty string; the callers only pass titles that contain an underscore.
        return "_".equals(tag.substring(tag.length() - 1));
    }

    /**
     * 创建EditText填空
     * @param i
     * @param text
     */
    private void createEditText(int i, String[] text) {
        if(edtList == null){
            edtList = new ArrayList<EditText>();
        }
        // Needs stored answer i with a non-null "text", so the title must not have more blanks
        // than there are stored answers.
        String answerStr = answerMapList.get(i).get("text");
        int answerStrSize = answerStr.length();
        EditText et = new EditText(this.context);

        et.setTag(i);
        et.setTextColor(Color.BLACK);
        et.setBackgroundResource(R.drawable.textfield_disabled_holo_light);
        et.setGravity(Gravity.CENTER_VERTICAL);

        et.setMinHeight(contentMiniHeight);
        et.setCursorVisible(true);

        // A blank that would overflow takes the remaining space minus 3 ems, at least 5, and then
        // marks the line full. With maxSizeLine 20, 12 used and a 10-character answer, 20-12-3 = 5
        // gives 5 ems; with 16 used, 20-16-3 = 1, so the 5-em minimum applies.
        if((tempSize + answerStrSize ) > maxSizeLine){
            if(((maxSizeLine - tempSize) - 3) > 5){
                et.setEms((maxSizeLine - tempSize) - 3);
            }else{
                et.setEms(5);
            }
            allLength += (maxSizeLine - tempSize) - 3;

            tempSize = maxSizeLine;
            temp = maxSizeLine;
        }else{
            // A blank that fits is two ems wider than its answer, but the line counters advance
            // only by the answer length.
            et.setEms(answerStrSize + 2);
            allLength += answerStrSize + 2;
            tempSize += answerStrSize;
            temp += answerStrSize;

        }
        et.setSingleLine(true);
        et.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        et.setTextSize(contentTextSize);

        // Blanks accept input only when hasNotAnswer is true.
        et.setEnabled(hasNotAnswer);
        // Inserting at index i works because blanks are created in ascending order starting from
        // 0.
        edtList.add(i,et);
        lineBreakLayout.addView(et);
    }

    /**
     * 创建TextView填空
     * @param i
     * @param text
     */
    private void createTextView(int i, String[] text) {
        formatTextView(text[i]);

    }

    /**
     * @Description: 获取答案
     * @return String 返回类型
     */
    public String getAnswer(){
        // Uses the stored answers rather than the typed ones, and splits the title exactly as
        // createBlanksView does, so the answer indices line up.
        StringBuffer sb=new StringBuffer();
        String data = title;
        if(data.indexOf("_") > -1){
            String Tdata = replaceTag(data);
            String[] text = Tdata.split("_");

            for(int i = 0;i < text.length; i++){
                sb.append(text[i]);
                if(i < text.length - 1){
                    sb.append(((List<Map<String, String>>) examCourseDTO.getAnswer()).get(i).get("text"));
                }
            }
            if(isLastTag(Tdata)){
                sb.append(((List<Map<String, String>>) examCourseDTO.getAnswer()).get(text.length - 1).get("text"));
            }
        }
        return sb.toString();
    }
    private int strDoubleToInteger(String strDouble){
        // String.valueOf of a null String gives "null", so both null and the text "null" return 0;
        // any other value is parsed as a double and truncated toward zero, e.g. "3.7" gives 3.
        if(String.valueOf(strDouble).equals("null")){
            return 0;
        }else{
            return (int) (Double.valueOf(strDouble) / 1.000000);
        }

    }

    /**
     * @Description: 获取答案Bean
     * @return QuestionAnswerBean 返回类型
     */
    public QuestionAnswerBean getAnswerBean() {
        List<Map<String, String>> listmap = new ArrayList<Map<String, String>>();

        // success stays "1" only while every trimmed entry equals its stored text; the first
        // mismatch sets "0", and it never changes back.
        String success = "1";
        List<Map<String, String>> answermap = (List<Map<String, String>>) examCourseDTO.getAnswer();
        for (int i = 0; i < edtList.size(); i++) {
            Map<String, String> map = new HashMap<String, String>();
            // Each entry records the blank index as "value" and the untrimmed typed text as
            // "text".
            map.put("value", String.valueOf(i));
            map.put("text", edtList.get(i).getText().toString());
            if (!answermap.get(i).get("text")
                    .equals(edtList.get(i).getText().toString().trim()) && "1".equals(success)) {
                success = "0";
            }

            listmap.add(map);
        }

        QuestionAnswerBean bean = new QuestionAnswerBean();

        bean.setId(examCourseDTO.getId());
        bean.setAnswer(listmap);
        // 1 means every blank matched and 0 means at least one did not; with no blanks the result
        // is 1.
        bean.setSuccess(Integer.valueOf(success));
        return bean;
    }

    private int getTextSize(Activity activity,Context context){

        // Measures 'b' at a default TextView's size, not contentTextSize, then divides the window
        // width by twice that width, e.g. 1080 pixels and a 27-pixel glyph give 1080/54 = 20
        // characters per line.
        TextView tv = new TextView(context);
        tv.setText("b");
        Paint paint = new Paint();
        paint.setTextSize(tv.getTextSize());
        float size = paint.measureText(tv.getText().toString());

        int textSize = (int)(PhoneUtils.getWindowWidth(activity) / ( 2 *  size));
        return textSize;
    }
    private int getScreenWidth(Activity activity){

        // Reads the default display's metrics; besides returning the width in pixels, it stores
        // the density that the constructors need.
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        density = metric.density;  // 屏幕密度
        int width = metric.widthPixels;  // 屏幕宽度（px）
        return width;
    }
}
