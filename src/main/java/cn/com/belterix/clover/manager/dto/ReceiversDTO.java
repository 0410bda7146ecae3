/*
 * Read-only holder of the two receiver groups. A list the reply lacks stays null, so check both
 * lists before iterating.
 */
package cn.com.belterix.clover.manager.dto;

import java.util.List;

/**
 * Message receivers split into class mates (clazz) and friends (friend).
 */
public class ReceiversDTO {

    private List<ContactDTO> clazz;
    private List<ContactDTO> friend;

    public List<ContactDTO> getClazz() {
        return clazz;
    }

    public List<ContactDTO> getFriend() {
        return friend;
    }
}
