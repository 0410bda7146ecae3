/*
 * Holds one class id with a getter only; it is filled through reflection or stays null.
 */
package cn.com.belterix.clover.entity;

/**
 * Extras of a class-review push: the class it is about.
 */
public class ClassBean {

    private String classId;

    public String getClassId() {
        return classId;
    }
}
