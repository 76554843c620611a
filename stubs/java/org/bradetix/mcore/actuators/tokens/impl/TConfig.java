// Stands in for the host's token settings.
package org.bradetix.mcore.actuators.tokens.impl;

import java.math.BigInteger;

public class TConfig {
	public static BigInteger PRINT_RC20_COST = BigInteger.ZERO;
}
