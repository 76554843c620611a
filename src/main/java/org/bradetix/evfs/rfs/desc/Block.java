/*
 * Block is a container holding an array of pages, with no behavior of its own.
 */
package org.bradetix.evfs.rfs.desc;

public class Block {
	Page[] pages;
}
