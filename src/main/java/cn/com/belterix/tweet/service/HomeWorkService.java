package cn.com.belterix.tweet.service;

/**
 * 作业. Injected into the homework submit screen; no operation of it is called yet.
 */
public interface HomeWorkService {
}
