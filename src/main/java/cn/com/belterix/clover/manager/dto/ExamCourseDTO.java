/*
 * Read-only exercise record filled from the reply by field. answer and stdAnswer are typed Object,
 * so check the runtime type before casting, for example to a List of Maps for the blanks.
 * correctPercent, faultCount and resourceModuleId are boxed, so they are null when the reply
 * leaves them out, and unboxing them then throws NullPointerException.
 */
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
    private String type;
    private String questionTitle;
    private String analysis;
    private Double correctPercent;
    private Integer faultCount;
    private String fileType;
    private Long resourceModuleId;
    private String resourceName;
    private String suffix;
    private String transPath;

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

    public String getType() {
        return type;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public String getAnalysis() {
        return analysis;
    }

    public Double getCorrectPercent() {
        return correctPercent;
    }

    public Integer getFaultCount() {
        return faultCount;
    }

    public String getFileType() {
        return fileType;
    }

    public Long getResourceModuleId() {
        return resourceModuleId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getTransPath() {
        return transPath;
    }
}
