/*
 * Describes one allocated file: its parent path, id, size, offset, sector count and a flag byte.
 * Lombok generates the accessors and a six-argument constructor, and clone uses that constructor
 * to copy every field.
 */
package org.bradetix.evfs.rfs.desc;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class EVFile {
	@Override
	public EVFile clone() {
		return new EVFile(parentPath, file_id, file_size, file_offset, sector_count, flag);
	}

	String parentPath;
	BigInteger file_id;
	int file_size;
	int file_offset;
	int sector_count;
	byte flag;

	/**
	 * Sets only the parent path, so the id stays null and the numeric fields and the flag stay
	 * zero.
	 */
	public EVFile(String parentpath) {
		parentPath = parentpath;
	}

}
