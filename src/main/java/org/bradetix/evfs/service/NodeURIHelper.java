/*
 * Caches miner node URIs keyed by address, filled from the network with ID "vrf". Lookups call
 * reload first, which refreshes the map only once the configured timeout has passed since the last
 * sync; lastSyncTime starts at 0, so the first call always loads.
 */
package org.bradetix.evfs.service;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.p22p.node.Network;
import org.bradetix.p22p.node.Networks;

public class NodeURIHelper {
	static ConcurrentHashMap<ByteString, String> nodesUriByAddr = new ConcurrentHashMap<>();

	static long lastSyncTime = 0;

	public static int minerNodeSize(ICryptoHandler crypto) {
		reload(crypto);
		return nodesUriByAddr.size();
	}

	/**
	 * Returns the cached size without refreshing, so it is 0 until some reload has run.
	 */
	public static int minerNodeSize() {
		return nodesUriByAddr.size();
	}

	public static ConcurrentHashMap<ByteString, String> reloadMinerList(ICryptoHandler crypto) {
		Network network = Networks.networkByID("vrf");
		network.allNodesAsJavaIterable().forEach(node -> {
			String uri = node.uri();
			ByteString addr = ByteString.copyFrom(crypto.hexStrToBytes(node.v_address()));
			// Hex addresses are stored as raw bytes; put overwrites an existing entry and nothing
			// is removed here.
			nodesUriByAddr.put(addr, uri);
		});
		lastSyncTime = System.currentTimeMillis();
		return nodesUriByAddr;
	}

	public static synchronized void reload(ICryptoHandler crypto) {
		if (System.currentTimeMillis() - lastSyncTime > EVConfig.CACHE_MINERURI_SYNC_TIMEOUTMS) {
			reloadMinerList(crypto);
		}
	}

	public static String getURI(ICryptoHandler crypto, ByteString addr) {
		reload(crypto);
		return nodesUriByAddr.get(addr);
	}
}
