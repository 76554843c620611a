// Stands in for the host's node helper: the listen port is a setting.
package onight.tfw.mservice;

import onight.tfw.outils.conf.PropHelper;

public class NodeHelper {
	static PropHelper props = new PropHelper(null);

	public static int getCurrNodeListenOutPort() {
		return props.get("org.bradetix.node.port", 5100);
	}
}
