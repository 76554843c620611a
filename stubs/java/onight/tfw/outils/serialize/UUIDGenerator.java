// Stands in for the host's uuid generator.
package onight.tfw.outils.serialize;

import java.util.UUID;

public class UUIDGenerator {
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
