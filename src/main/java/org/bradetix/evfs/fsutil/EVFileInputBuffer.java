/*
 * Reads one stored file back in order, from block files with consecutive ids that start at the
 * descriptor's file id and offset, and stops at its file size. read copies from a fixed buffer
 * that prepareBuffer refills from the current block file. At the end of each block the reader
 * moves to the next id at offset 0. A refill makes prepareBuffer return false, so a read that
 * triggers one returns early, possibly with 0 bytes, and callers must loop while available() is
 * positive.
 */
package org.bradetix.evfs.fsutil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;

import org.bradetix.evfs.rfs.desc.EVFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVFileInputBuffer {
	private static final Logger log = LoggerFactory.getLogger(EVFileInputBuffer.class);

	EVFile evfile;
	/**
	 * Byte offset inside the current block file; fid is that block's id.
	 */
	long fid_position;
	/**
	 * Bytes of the file already delivered, checked against file_size.
	 */
	int read_position;
	/**
	 * Index of the next unread byte in buffer; buffer.length means empty.
	 */
	int buffer_position;
	byte[] buffer = new byte[EVConfig.BYTE_BUFFER_SIZE];
	BigInteger fid;

	public EVFileInputBuffer(EVFile _evfile) {
		evfile = _evfile.clone();
		fid_position = evfile.getFile_offset();
		buffer_position = buffer.length; // to trigger the first prepareBuffer;
		read_position = 0;
		fid = _evfile.getFile_id();
	}

	public int read(byte[] dst) {
		return read(dst, 0, dst.length);
	}

	RandomAccessFile fin = null;

	public boolean prepareBuffer() {
		// Returns true only when unread bytes remain. Every refill path returns false.
		if (buffer_position < buffer.length) {
			return true;
		}
		buffer_position = 0;// reset buffer position
		int rsize = buffer.length;
		try {
			// Near a block's end the read is shortened and the data placed at the buffer's tail,
			// so the consumed range still ends at buffer.length. For example, at offset 2147483648
			// - 1000 with a 16384-byte buffer, rsize is 1000 and buffer_position is 15384.
			if (fid_position + buffer.length > EVConfig.BYTE_SIZE_PRE_BLOCK) {
				rsize = (int) (EVConfig.BYTE_SIZE_PRE_BLOCK - fid_position);
				buffer_position = buffer.length - rsize;
			} else {
				buffer_position = 0;
			}
			// Opened lazily on the first refill, with a single seek to the starting offset; later
			// refills continue sequentially.
			if (fin == null) {
				fin = new RandomAccessFile(EVFileUtils.getFileAbsoluteName(evfile.getParentPath(), fid),"r");
				if (this.fid_position > 0) {
					fin.seek(this.fid_position);
				}
			}
			int offset = 0;
			while (offset < rsize) {
				int read = fin.read(buffer, buffer_position + offset, rsize - offset);
				if (read < 0) {// the block file ends here
					break;
				}
				offset += read;
			}
			fid_position += rsize;
			// Rolls over to the next block id, starting at offset 0.
			if (fid_position == EVConfig.BYTE_SIZE_PRE_BLOCK) {
				fid_position = 0;
				fid = fid.add(BigInteger.ONE);
				fin.close();
				fin = new RandomAccessFile(EVFileUtils.getFileAbsoluteName(evfile.getParentPath(), fid),"r");
			}
		} catch (Throwable t) {
			log.error("error in read file", t);
			// the buffer holds no data of this file: fail the read
			throw new IllegalStateException("error in read file", t);
		}
		return false;
	}

	public int available() {
		// Based on the descriptor's file size, not on what the block files hold.
		return evfile.getFile_size() - read_position;
	}

	public void close() {
		if (fin != null) {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int read(byte[] dst, int offset, int size) {
		if (read_position + size > evfile.getFile_size()) {
			size = evfile.getFile_size() - read_position;
		}

		int rsize;
		int totalReadsize = 0;
		while (size > totalReadsize && prepareBuffer()) {
			rsize = Math.min(size, buffer.length - buffer_position);
			System.arraycopy(buffer, buffer_position, dst, offset, rsize);
			offset += rsize;
			buffer_position += rsize;
			totalReadsize += rsize;

		}
		read_position += totalReadsize;
		return totalReadsize;
	}
}
