package cn.com.belterix.clover.manager.dto;

/**
 * One exercise of a micro album. answer is the list of blanks, each a map with "text" (the
 * right text) and "value" (its index); success is "1" right, "2" not marked yet, anything else
 * wrong.
 */
public class ExamCourseDTO {

    private String id;
    private Object answer;
    private String success;
    private Object stdAnswer;

    public String getId() {
        return id;
    }

    public Object getAnswer() {
        return answer;
    }

    public String getSuccess() {
        return success;
    }

    public Object getStdAnswer() {
        return stdAnswer;
    }
}
