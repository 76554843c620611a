// Stands in for the host's block context: the block and the accounts its transaction preloaded.
package org.bradetix.mcore.bean;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Block;

@Data
@AllArgsConstructor
public class ApplyBlockContext {
	Block.BlockInfo blockInfo;
	ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts;
}
