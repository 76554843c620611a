// Stands in for the host's object DB: values by key, in memory.
package org.bradetix.mcore.odb;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentHashMap;

import onight.tfw.ojpa.api.ServiceSpec;

public abstract class ODBDao {
	ConcurrentHashMap<ByteString, byte[]> values = new ConcurrentHashMap<>();

	public ODBDao(ServiceSpec serviceSpec) {
	}

	public abstract String getDomainName();

	/** Null for a key never put. */
	public byte[] get(byte[] key) {
		return values.get(ByteString.copyFrom(key));
	}

	public void put(byte[] key, byte[] value) {
		values.put(ByteString.copyFrom(key), value);
	}
}
