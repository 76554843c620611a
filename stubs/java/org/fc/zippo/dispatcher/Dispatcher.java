// Stands in for the host's dispatcher: named executor services.
package org.fc.zippo.dispatcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Dispatcher {
	ConcurrentHashMap<String, ExecutorService> pools = new ConcurrentHashMap<>();

	public ExecutorService getExecutorService(String name) {
		return pools.computeIfAbsent(name, n -> Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, n);
			t.setDaemon(true);
			return t;
		}));
	}
}
