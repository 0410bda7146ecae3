/*
 * Holds the upload reply as a success flag plus the stored resources, each an XmppBean with its
 * resource fields filled. resourceList stays null when it is never set, so check it before
 * iterating.
 */
package cn.com.belterix.clover.entity;

import java.util.List;

/**
 * Reply of the chat attachment upload: the stored resources, one for each uploaded file.
 */
public class XmppDto {

    private boolean success;
    private List<XmppBean> resourceList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<XmppBean> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<XmppBean> resourceList) {
        this.resourceList = resourceList;
    }
}
