/*
 * Hands every task to a fixed pool of five threads; tasks beyond five wait in the pool's unbounded
 * queue in the order they were submitted.
 */
package cn.com.belterix.clover.common;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared pool of background threads for network and disk work.
 */
public class ExecutorProxy implements Executor {

	private static final int POOL_SIZE = 5;

	private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);

	@Override
	public void execute(Runnable command) {
		executor.execute(command);
	}
}
