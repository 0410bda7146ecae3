/*
 * Read-only tag filled from the reply by field, since it has no setters. A tag may also carry the
 * class it belongs to in classId and className.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * A course, class or grade tag as the tag lookups return it.
 */
public class CCTagDTO {

    private String id;
    private String name;
    private String classId;
    private String className;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }
}
