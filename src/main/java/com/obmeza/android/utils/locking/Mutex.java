package com.obmeza.android.utils.locking;

/**
 * A non-reentrant mutual exclusion lock: one holder at a time, and a holder that acquires again
 * waits on itself. release() may be called from any thread.
 */
public class Mutex implements Sync {

	private boolean inUse = false;

	public void acquire() throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException();
		synchronized (this) {
			try {
				while (inUse) wait();
				inUse = true;
			} catch (InterruptedException ex) {
				notify();
				throw ex;
			}
		}
	}

	public boolean attempt(long msecs) throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException();
		synchronized (this) {
			if (!inUse) {
				inUse = true;
				return true;
			} else if (msecs <= 0) {
				return false;
			} else {
				long waitTime = msecs;
				long start = System.currentTimeMillis();
				try {
					for (;;) {
						wait(waitTime);
						if (!inUse) {
							inUse = true;
							return true;
						} else {
							waitTime = msecs - (System.currentTimeMillis() - start);
							if (waitTime <= 0) return false;
						}
					}
				} catch (InterruptedException ex) {
					notify();
					throw ex;
				}
			}
		}
	}

	public synchronized void release() {
		inUse = false;
		notify();
	}
}
