// Stands in for the host's peer networks, by id.
package org.bradetix.p22p.node;

import java.util.concurrent.ConcurrentHashMap;

public class Networks {
	static ConcurrentHashMap<String, Network> networks = new ConcurrentHashMap<>();

	public static Network networkByID(String id) {
		return networks.computeIfAbsent(id, k -> new Network());
	}
}
