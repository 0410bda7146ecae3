/*
 * Built on the client and sent as the answer to one exercise: id names the exercise and answer
 * holds one map per blank. success is a boxed Integer and stays null until setSuccess is called.
 * Example: two blanks, both right, give two maps with values "0" and "1" and success 1.
 */
package cn.com.belterix.clover.manager.dto;

import java.util.List;
import java.util.Map;

/**
 * The answer given to a fill-in-the-blank exercise: one map per blank with "value" (its index)
 * and "text", and success 1 when every blank is right, else 0.
 */
public class QuestionAnswerBean {

    private String id;
    private List<Map<String, String>> answer;
    private Integer success;

    public QuestionAnswerBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Map<String, String>> getAnswer() {
        return answer;
    }

    public void setAnswer(List<Map<String, String>> answer) {
        this.answer = answer;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }
}
