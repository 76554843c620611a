// Stands in for the host's settings helper: settings are system properties.
package onight.tfw.outils.conf;

public class PropHelper {

	public PropHelper(Object context) {
	}

	public String get(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public int get(String key, int defaultValue) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
