/*
 * Page is a container holding an array of sectors, with no behavior of its own.
 */
package org.bradetix.evfs.rfs.desc;

public class Page {
	Sector[] sectors;
}
