/*
 * Mirrors the reply shape so a JSON parser can fill it. With getters only, the values are
 * read-only to the rest of the code, and a key missing from the reply leaves its field null, or
 * false for success.
 */
package cn.com.belterix.clover.album.model;

import java.util.List;

/**
 * A teacher's classes with their join codes (ClassListBuilder): {success, msg, list:[ClassBean]}.
 */
public class ClassList {

    private boolean success;
    private String msg;
    private List<ClassBean> list;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public List<ClassBean> getList() {
        return list;
    }

    /**
     * One class: id, name and the code others join it with.
     */
    public static class ClassBean {

        private String classId;
        private String className;
        private String classCode;

        public String getClassId() {
            return classId;
        }

        public String getClassName() {
            return className;
        }

        public String getClassCode() {
            return classCode;
        }
    }
}
