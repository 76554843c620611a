// Stands in for the host's store specification.
package onight.tfw.ojpa.api;

public class ServiceSpec {
}
