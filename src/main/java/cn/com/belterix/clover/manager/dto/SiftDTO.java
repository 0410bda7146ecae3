/*
 * Serializable filter tag that can arrive in either of two shapes; toTrans normalises it in place
 * so readers only need id and name.
 */
package cn.com.belterix.clover.manager.dto;

import java.io.Serializable;

/**
 * A filter tag {id, name}. The open-weike filter sends its subjects as {subjectId, subjectName};
 * toTrans copies those into id and name.
 */
public class SiftDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String subjectId;
    private String subjectName;

    public SiftDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fills id and name from the subject fields where they are missing; returns this tag.
     */
    public SiftDTO toTrans() {
        // Fields already set win: {subjectId:"3", subjectName:"Math"} with no id gives id "3" and
        // name "Math", and a second call changes nothing.
        if (id == null)
            id = subjectId;
        if (name == null)
            name = subjectName;
        return this;
    }
}
