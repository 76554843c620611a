// Stands in for the host's work queue: one worker drains the queue into runBatch while it is running.
package org.fc.zippo.dispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class SingletonWorkShop<T> implements Runnable {
	LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();

	public abstract boolean isRunning();

	public abstract void runBatch(List<T> items);

	public void offerMessage(T item) {
		queue.offer(item);
	}

	public void startup(ExecutorService exec) {
		exec.submit(this);
	}

	@Override
	public void run() {
		while (isRunning()) {
			try {
				T first = queue.poll(1, TimeUnit.SECONDS);
				if (first != null) {
					List<T> items = new ArrayList<>();
					items.add(first);
					queue.drainTo(items);
					runBatch(items);
				}
			} catch (Throwable t) {
				log.error("error in work shop", t);
			}
		}
	}
}
