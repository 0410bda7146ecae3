package cn.com.belterix.clover.entity;

/**
 * Reply parsed by UserLiveBuilder. No present code reads any of its members.
 */
public class UserLive {
}
