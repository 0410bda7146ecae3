/*
 * Element type of the list FindClassesTask parses with Gson; the no-argument constructor and
 * setName also let code create and name an entry without the parser.
 */
package cn.com.belterix.clover.album.model;

/**
 * One class of the exam-results class filter. An id of 0 or less stands for "all classes".
 */
public class ClassModel {

    private long id;
    private String name;
    /** grade shown in front of the name, may be null */
    private String level;

    public ClassModel() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }
}
