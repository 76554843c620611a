// Stands in for the host's object pool.
package onight.tfw.outils.pool;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ReusefulLoopPool<T> {
	ConcurrentLinkedQueue<T> idle = new ConcurrentLinkedQueue<>();

	public void addObject(T t) {
		idle.offer(t);
	}

	/** Null when every object is borrowed. */
	public T borrow() {
		return idle.poll();
	}

	public void retobj(T t) {
		idle.offer(t);
	}
}
