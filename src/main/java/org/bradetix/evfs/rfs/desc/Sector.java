/*
 * Sector is a container holding one sector's raw bytes, with no behavior of its own.
 */
package org.bradetix.evfs.rfs.desc;

public class Sector {
	byte[] data;

}
