/*
 * Maps block ids to file paths, chooses the Merkle depth and zip layer for a data size, and
 * computes MD5 digests, chained leaf hashes and stored sizes. The leaf hashers read data either
 * through EVFileInputBuffer or straight from a file range. They group the data into pages of
 * 2^ziplayer sectors, and each page yields one 32-byte leaf. Within a page, each buffer read is
 * hashed together with the previous code, starting from 32 zero bytes.
 */
package org.bradetix.evfs.fsutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import onight.tfw.mservice.NodeHelper;

import org.apache.commons.codec.binary.Hex;
import org.bradetix.evfs.rfs.desc.EVFile;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVFileUtils {
	private static final Logger log = LoggerFactory.getLogger(EVFileUtils.class);

	/**
	 * Splits the id into DIR_MAX_DEEP digits in base BLOCK_COUNT_ONE_DIR, least significant first,
	 * and the last digit takes the whole remaining quotient. The digits are written most
	 * significant first. With defaults, id 257 gives digits [1,1,0,0,0] and the path ends
	 * ".../0/0/0/1/1".
	 */
	public static String getFileAbsoluteName(String rootPath, BigInteger id) {
		int dirName[] = new int[EVConfig.DIR_MAX_DEEP];
		BigInteger compareid = id;
		for (int dir = 0; dir < EVConfig.DIR_MAX_DEEP - 1; dir++) {
			dirName[dir] = compareid.remainder(EVConfig.BD_BLOCK_COUNT_ONE_DIR).intValue();
			compareid = compareid.divide(EVConfig.BD_BLOCK_COUNT_ONE_DIR);
		}
		dirName[dirName.length - 1] = compareid.intValue();

		StringBuffer sb = new StringBuffer(
				EVConfig.EVFS_BASE_PATH + File.separator + rootPath + "." + Math.abs(NodeHelper.getCurrNodeListenOutPort()-5100) +File.separator);
		for (int dir = dirName.length - 1; dir > 0; dir--) {
			sb.append(dirName[dir]).append(File.separator);
		}
		sb.append(dirName[0]);
		return sb.toString();
	}

	/**
	 * Rounds the size up to whole sectors, counts the MaxSectorRange entries at or below that
	 * count and adds the min depth. At max depth it also counts the LayerRange entries below the
	 * sector count. With defaults, 1000000 bytes is 1954 sectors, which gives depth 4 and zip
	 * layer 7. Pages of 2^7 * 512 = 65536 bytes then give 16 leaves.
	 */
	public static void calcLevelAndZipLayer(long size, int[] results) {
		int mrkDeep = 0;
		int sectorCount = ((int) Math.ceil(1.0 * size / EVConfig.SECTOR_BYTE_SIZE));
		for (; mrkDeep < EVConfig.MaxSectorRange.size()
				&& EVConfig.MaxSectorRange.get(mrkDeep) <= sectorCount; mrkDeep++) {
		}
		mrkDeep += EVConfig.ZK_MERKLE_MIN_TREE_DEPTH;

		int zip_layer = 0;
		if (mrkDeep >= EVConfig.ZK_MERKLE_MAX_TREE_DEPTH) {
			mrkDeep = EVConfig.ZK_MERKLE_MAX_TREE_DEPTH;
			for (; zip_layer < EVConfig.LayerRange.size() && EVConfig.LayerRange.get(zip_layer) < sectorCount; zip_layer++) {
			}
		}
		results[0] = mrkDeep;
		results[1] = zip_layer;

	}

	/**
	 * Returns null after printing the stack trace on any failure.
	 */
	public static byte[] calcMD5(File file) {
		int rsize = 0;
		try {
			try (FileInputStream fin = new FileInputStream(file)) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[EVConfig.READ_BUFFER_SIZE];
				while ((rsize = fin.read(buffer)) > 0) {
					md.update(buffer, 0, rsize);
				}
				return md.digest();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Produces one sha256 leaf per page; the inner loop fills blockdata fully before hashing
	 * unless the file ends, because single reads may stop at refills. Returns null if reading
	 * fails or pageByteCount is not positive; the list is not padded.
	 */
	public static List<byte[]> calcLeaveHash(EVFile evf, int ziplayer, ICryptoHandler crypto) {
		int pageByteCount = (int) Math.pow(2, ziplayer) * EVConfig.SECTOR_BYTE_SIZE;

		if (pageByteCount > 0) {
			EVFileInputBuffer fin = new EVFileInputBuffer(evf);
			try {
				ArrayList<byte[]> ret = new ArrayList<>();
				byte[] blockdata = new byte[EVConfig.Page_Byte_Size];
				while (fin.available() > 0) {
					int blocksize = 0;
					byte[] zip_code = new byte[32];
					while (blocksize < pageByteCount && fin.available() > 0) {
						int rsize = fin.read(blockdata);
						while (rsize < blockdata.length && fin.available() > 0) {
							rsize += fin.read(blockdata, rsize, blockdata.length - rsize);
						}
						blocksize += rsize;
						zip_code = crypto.sha256(BytesHelper.appendBytes(blockdata, zip_code));
					}
					ret.add(zip_code);
				}
				return ret;
			} catch (Exception e) {
				log.error("error in read leave hash", e);
			} finally {
				if (fin != null) {
					fin.close();
				}
			}
		}
		return null;
	}

	/**
	 * Same leaf chaining but with sha3, over a byte range of a plain file. A size of 0 or less is
	 * replaced by the file length from the offset, and a range past the file's end stops at it.
	 */
	public static List<byte[]> calcLeaveHash(ICryptoHandler enc, File evf, long offset, long size) {
		// A size of zero or less means everything from the offset to the end of the file.
		if (size <= 0) {
			size = evf.length() - offset;
		}
		// merkle tree depth
		int[] deepResults = new int[2];
		calcLevelAndZipLayer(size, deepResults);
		int level = deepResults[0];
		int ziplayer = deepResults[1];
		int pageByteCount = (int) Math.pow(2, ziplayer) * EVConfig.SECTOR_BYTE_SIZE;
		log.debug("level="+level+",ziplayer="+ziplayer+",size="+size+",pageByteCount="+pageByteCount);
		if (pageByteCount > 0) {
			List<byte[]> result = new ArrayList<>();
			try (RandomAccessFile raf = new RandomAccessFile(evf, "r")) {
				raf.seek(offset);

				if (size > raf.length() - offset) {
					size = raf.length() - offset;
				}
				
				byte[] blockdata = new byte[EVConfig.Page_Byte_Size];

				long totalReadSize = 0;
				while (totalReadSize < size) {
					int blocksize = 0;
					byte[] zip_code = new byte[32];
					while (blocksize < pageByteCount && totalReadSize < size) {
						// Each read is capped at the remaining range, so no bytes past offset +
						// size are consumed.
						int rsize = raf.read(blockdata, 0, Math.min(blockdata.length, (int)(size-totalReadSize)));
						totalReadSize += rsize;
						while (rsize < blockdata.length && totalReadSize < size) {
							int trsize = raf.read(blockdata, rsize,  Math.min(blockdata.length-rsize,(int)(size-totalReadSize)));
							rsize += trsize;
							totalReadSize += trsize;
						}
						blocksize += rsize;
						zip_code = enc.sha3(BytesHelper.appendBytes(blockdata, zip_code));
					}
					
					result.add(zip_code);

				}
				// Pads with zero leaves up to 2^level; a longer list is returned unchanged.
				int leaveCount = (int) Math.pow(2, level);
				for (int i = result.size(); i < leaveCount; i++) {
					result.add(new byte[32]);
				}
				return result;
			} catch (Exception e) {
				log.error("error in read file", e);
			}
		}
		return null;
	}
	
	public static int calcEVStoreSize(int segmentsize) {
		// Adds 16 bytes for each started check block. For example, 5000000 bytes with 4194304-byte
		// check blocks gives 2 blocks and 5000032.
		int checkBlockCount = (int) Math.ceil(segmentsize*1.0 / EVConfig.STORE_CRCBLOCK_CHECK_ByteSize);
		return segmentsize+ checkBlockCount * 16;
	}

	/**
	 * Prints the hex MD5 of a file at a fixed relative path.
	 */
	public static void main(String[] args) {
		byte[] bb = calcMD5(new File("./libmerklezk.dylib"));
		System.out.println(Hex.encodeHex(bb));
	}

}
