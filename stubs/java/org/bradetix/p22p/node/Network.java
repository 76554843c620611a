// Stands in for the host's peer network: its nodes, by address.
package org.bradetix.p22p.node;

import java.util.concurrent.ConcurrentHashMap;

public class Network {
	public record Node(String uri, String v_address) {
	}

	ConcurrentHashMap<String, Node> nodes = new ConcurrentHashMap<>();

	public void addNode(String uri, String address) {
		nodes.put(address, new Node(uri, address));
	}

	public Iterable<Node> allNodesAsJavaIterable() {
		return nodes.values();
	}
}
