package com.obmeza.android;

import android.os.AsyncTask;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;

/**
 * The app under every test: Robolectric runs "Test" + the manifest's application class when the test class path has
 * it. After each test it waits (at most 30 s) for the AsyncTasks the test started to end, so none posts its result
 * into the main looper of the next test (where its old context no longer works); Robolectric then drops what is
 * left on the main looper.
 */
public class TestTalnoRioApplication extends TalnoRioApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
