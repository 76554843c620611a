// Stands in for the host's chain settings.
package org.bradetix.mcore.handler;

import lombok.Data;

@Data
public class ChainConfig {
	byte[] miner_account_private_key;
}
