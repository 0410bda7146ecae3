package cn.com.belterix.clover.manager.dto;

/**
 * Value type of AppContext's update map. No present code reads any of its members.
 */
public class UpdateData {
}
