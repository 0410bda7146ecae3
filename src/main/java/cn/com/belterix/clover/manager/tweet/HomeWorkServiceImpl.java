/*
 * Empty HomeWorkService implementation: besides a public no-argument constructor it declares
 * nothing.
 */
package cn.com.belterix.clover.manager.tweet;

import cn.com.belterix.tweet.service.HomeWorkService;

/**
 * 作业. Only injected so far, so it has no operation yet.
 */
public class HomeWorkServiceImpl implements HomeWorkService {

	public HomeWorkServiceImpl() {
	}

}
