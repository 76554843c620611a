// Stands in for the host's state trie: account storages kept by their root hash.
package org.bradetix.mcore.handler;

import com.google.protobuf.ByteString;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.core.crypto.cwv.HashUtil;
import org.bradetix.mcore.tools.bytes.BytesHelper;

public class StateTrie {
	ConcurrentHashMap<ByteString, TreeMap<ByteString, ByteString>> storages = new ConcurrentHashMap<>();

	public TreeMap<ByteString, ByteString> load(ByteString root) {
		TreeMap<ByteString, ByteString> ret = new TreeMap<>(ByteString.unsignedLexicographicalComparator());
		if (storages.containsKey(root)) {
			ret.putAll(storages.get(root));
		}
		return ret;
	}

	/** The root is empty for an empty storage. */
	public ByteString store(TreeMap<ByteString, ByteString> storage) {
		if (storage.isEmpty()) {
			return ByteString.EMPTY;
		}
		ByteString.Output out = ByteString.newOutput();
		for (Map.Entry<ByteString, ByteString> entry : storage.entrySet()) {
			out.write(BytesHelper.intToBytes(entry.getKey().size()), 0, 4);
			out.write(entry.getKey().toByteArray(), 0, entry.getKey().size());
			out.write(BytesHelper.intToBytes(entry.getValue().size()), 0, 4);
			out.write(entry.getValue().toByteArray(), 0, entry.getValue().size());
		}
		ByteString root = ByteString.copyFrom(HashUtil.sha256(out.toByteString().toByteArray()));
		TreeMap<ByteString, ByteString> copy = new TreeMap<>(ByteString.unsignedLexicographicalComparator());
		copy.putAll(storage);
		storages.put(root, copy);
		return root;
	}
}
