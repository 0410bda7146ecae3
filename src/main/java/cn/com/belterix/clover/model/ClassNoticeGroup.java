/*
 * Pairs a group name with its receivers; getList returns the stored list itself, so changing that
 * list changes the group.
 */
package cn.com.belterix.clover.model;

import java.util.ArrayList;

/**
 * A named group of class notice receivers.
 */
public class ClassNoticeGroup {

    private String name;
    private ArrayList<ClassNoticeReceiver> list;

    public String getName() {
        return name;
    }

    public ArrayList<ClassNoticeReceiver> getList() {
        return list;
    }
}
