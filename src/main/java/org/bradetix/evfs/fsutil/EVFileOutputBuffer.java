/*
 * Writes one stored file across block files with consecutive ids, starting at the descriptor's
 * file id and offset. It splits each write where a block reaches BYTE_SIZE_PRE_BLOCK and discards
 * bytes past the file size. tryOpenFile creates the target's directories and opens the current
 * block for read-write. close resets the handle to null, and that is how a rollover makes
 * tryOpenFile open the next id. The caller must call close after the last write.
 */
package org.bradetix.evfs.fsutil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;

import org.bradetix.evfs.rfs.desc.EVFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVFileOutputBuffer {


	private static final Logger log = LoggerFactory.getLogger(EVFileOutputBuffer.class);

	EVFile evfile;
	long fid_position;
	BigInteger fid;

	public EVFileOutputBuffer( EVFile _evfile) {
		evfile = _evfile.clone();
		fid_position = evfile.getFile_offset();
		fid = _evfile.getFile_id();
	}

	public int write(byte[] dst) {
		return write(dst, 0, dst.length);
	}

	RandomAccessFile fout;

	public int available() {
		return evfile.getFile_size() - write_position;
	}

	int write_position = 0;

	public int write(byte[] dst, int offset, int size) {
		// Bytes beyond file_size are dropped without error; the returned count shows how many were
		// written.
		if (write_position + size > evfile.getFile_size()) {
			size = evfile.getFile_size() - write_position;
		}

		int wsize;
		int totalWriteSize = 0;
		while (size > totalWriteSize) {
			wsize = size - totalWriteSize;
			// A write that crosses a block boundary is cut at the boundary; the loop then writes
			// the rest into the next block.
			if (fid_position + wsize > EVConfig.BYTE_SIZE_PRE_BLOCK) {
				wsize = (int) (EVConfig.BYTE_SIZE_PRE_BLOCK - fid_position);
			}
			// If opening fails, it is only logged, fout stays null, and the write below fails
			// inside the try and is thrown as IllegalStateException.
			tryOpenFile();
			try{
				fout.write(dst, offset, wsize);
			}catch(Exception e) {
				log.error("error in write file",e);
				throw new IllegalStateException("error in write file", e);
			}
			offset+=wsize;
			fid_position += wsize;
			totalWriteSize += wsize;

			// At a block's end the id advances and the next block file is opened at offset 0,
			// which creates it if absent.
			if (fid_position == EVConfig.BYTE_SIZE_PRE_BLOCK) {
				fid_position = 0;
				fid =fid.add(BigInteger.ONE);
				this.close();
				this.tryOpenFile();
			}
		}
		write_position += totalWriteSize;
		return totalWriteSize;

	}

	public void tryOpenFile() {
		if (fout == null) {
			try {
				File file=new File(EVFileUtils.getFileAbsoluteName(evfile.getParentPath(), fid));
				file.getParentFile().mkdirs();
				fout = new RandomAccessFile(EVFileUtils.getFileAbsoluteName(evfile.getParentPath(), fid),"rw");
				// Only the first block can begin at a nonzero offset; later blocks start at 0.
				if (this.fid_position > 0) {
					fout.seek(this.fid_position);
				}
			} catch (Exception e) {
				log.debug("cannot open file:"+EVFileUtils.getFileAbsoluteName(evfile.getParentPath(), fid),e);
			}
		}
	}
	
	public void close() {
		if (fout != null) {
			try {
				fout.close();
			} catch (IOException e) {
				log.error("error in closing file:"+ EVFileUtils.getFileAbsoluteName(evfile.getParentPath(), fid), e);
			}finally {
				fout=null;
			}
		}
	}
}
