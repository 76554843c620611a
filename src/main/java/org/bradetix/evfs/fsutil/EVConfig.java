/*
 * Holds the file store's settings as static fields, each read once from PropHelper at class load
 * with a default, next to sizes derived from them. Java runs static initializers in text order, so
 * props must stay first and every derived field must come after the fields it uses. A derived
 * value is fixed at load and does not follow later changes to its inputs. The static block fills
 * the range tables that EVFileUtils.calcLevelAndZipLayer walks to choose a tree depth and zip
 * layer.
 */
package org.bradetix.evfs.fsutil;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import onight.tfw.outils.conf.PropHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVConfig {
	private static final Logger log = LoggerFactory.getLogger(EVConfig.class);
	static PropHelper props = new PropHelper(null);
	public static final byte[] ODB_EVTREE_INDEX = "bradetix_evfs_evtree_idx".getBytes();
	public static final byte[] ODB_EV_RAND_KEYS = "bradetix_evfs_ev_rand_keys".getBytes();
	public static final byte[] ODB_TOKEN_LIST = "bradetix_evfs_token_list".getBytes();

	public static String ZK_CURVE_NAME = props.get("org.bradetix.evfs.zk.curve.name", "bn").toLowerCase();
	public static int ZK_PRI_KEY_COUNT = props.get("org.bradetix.evfs.zk.pri.key.count", 1);
	public static int ZK_MERKLE_MAX_TREE_DEPTH = props.get("org.bradetix.evfs.zk.merkle.max.tree.depth", 4);
	public static int ZK_MERKLE_MIN_TREE_DEPTH = props.get("org.bradetix.evfs.zk.merkle.min.tree.depth", 4);
	public static int ZK_MERKLE_DEEP_COUNT = ZK_MERKLE_MAX_TREE_DEPTH - ZK_MERKLE_MIN_TREE_DEPTH + 1;
	public static int ZK_MERKLE_DATA_BLOCK = ZK_MERKLE_MAX_TREE_DEPTH - ZK_MERKLE_MIN_TREE_DEPTH + 1;

	public static int TICK_SYNC_IDX = props.get("org.bradetix.evfs.tick.sync.idx", 10);
	public static int SECTOR_BYTE_SIZE = props.get("org.bradetix.evfs.sector.byte.size", 512);
	public static int PAGE_SECTOR_COUNT = props.get("org.bradetix.evfs.page.sector.count", 1024);
	/**
	 * With defaults, 1024 sectors times 512 bytes gives 524288 bytes, the size of the page buffers
	 * in EVFileUtils.calcLeaveHash.
	 */
	public static int Page_Byte_Size = PAGE_SECTOR_COUNT * SECTOR_BYTE_SIZE;

	public static BigInteger BI_SECTOR_BYTE_SIZE = BigInteger.valueOf(SECTOR_BYTE_SIZE);

	public static int MAX_SEGMENT_SECTOR_COUNT = props.get("org.bradetix.evfs.max.segment.sector.count", 256 * 1024);
	/**
	 * The product is taken in int before widening; the defaults give 262144 * 512 = 134217728.
	 */
	public static BigInteger BI_MAX_SEGMENT_BYTE_SIZE = BigInteger
			.valueOf(MAX_SEGMENT_SECTOR_COUNT * SECTOR_BYTE_SIZE);

	public static int BYTE_BUFFER_SIZE = props.get("org.bradetix.evfs.byte.buffer.size", 16384);
	public static int READ_BUFFER_SIZE = props.get("org.bradetix.evfs.read.buffer.size", 8 * 1024 * 1024);

	public static int SECTOR_COUNT_ONE_BLOCK = props.get("org.bradetix.evfs.sector.count.one.block", 4096 * 1024);
	/**
	 * 1L forces long arithmetic: the defaults give 4194304 * 512 = 2147483648 bytes, one past the
	 * int range. The input and output buffers switch to the next block file at this offset.
	 */
	public static long BYTE_SIZE_PRE_BLOCK = 1L * SECTOR_COUNT_ONE_BLOCK * SECTOR_BYTE_SIZE;

	public static int BLOCK_COUNT_ONE_DIR = props.get("org.bradetix.evfs.block.count.one.dir", 256);
	public static BigInteger BD_BLOCK_COUNT_ONE_DIR = BigInteger.valueOf(BLOCK_COUNT_ONE_DIR);
	public static int SUBDIR_COUNT_ONE_DIR = props.get("org.bradetix.evfs.subdir.count.one.dir", 256);
	public static int DIR_MAX_DEEP = props.get("org.bradetix.evfs.dir.max.deep", 5);
	public static String EVFS_BASE_PATH = props.get("org.bradetix.evfs.base.path","."+File.separator+"evblocks");

	/**
	 * With defaults this is 512 * 4194304 * 256 = 549755813888 bytes.
	 */
	public static long BYTE_COUNT_PRE_DIR = 1L * SECTOR_BYTE_SIZE * SECTOR_COUNT_ONE_BLOCK * SUBDIR_COUNT_ONE_DIR;

	public static int POST_START_BLOCK=props.get("org.bradetix.evfs.post.start.block", 16);
	public static int POST_BLOCK_EPOCH=props.get("org.bradetix.evfs.post.block.epoch", 60);
	public static String MINE_TOKENS= props.get("org.bradetix.evfs.mine.tokens", "");
	public static int CACHE_MINERURI_SYNC_TIMEOUTMS = props.get("org.bradetix.evfs.cache.mineruri.sync.timeoutms", 60000);
	

	public static int ALLOC_MAX_SECTOR = props.get("org.bradetix.evfs.alloc.max.sector",1048576);
	public static int ALLOC_MIN_SECTOR = props.get("org.bradetix.evfs.alloc.min.sector", 512);
	public static int ALLOC_MIN_FREE_MB = props.get("org.bradetix.evfs.alloc.min.free.mb", 256);
	public static int ALLOC_MIN_FREE_MB_SECTORS = props.get("org.bradetix.evfs.alloc.min.free.mb.sectors", 32768);
	
	public static int CLIENT_SYNC_CHAIN_DEADLINE = props.get("org.bradetix.evfs.client.sync.chain.deadline", 3600);
	
	public static int STORE_CRCBLOCK_CHECK_SECTOR = props.get("org.bradetix.evfs.store.crcblock.check.sector", 8192);
	/**
	 * With defaults each check block is 8192 * 512 = 4194304 bytes; calcEVStoreSize counts 16
	 * extra bytes per started block.
	 */
	public static int STORE_CRCBLOCK_CHECK_ByteSize = STORE_CRCBLOCK_CHECK_SECTOR * SECTOR_BYTE_SIZE;

	public static String EVFS_TOKEN_NAME_PREFIX="EVFS20_";
	/**
	 * The property is read as hex after one "0x" is removed, so the default "10000" is 65536. A
	 * non-hex value throws NumberFormatException during class initialization.
	 */
	public static final BigInteger CONSTRUCT_COST = new BigInteger(
			props.get("org.bradetix.evfs.construct.cost", "10000").replaceFirst("0x", ""), 16);

	/**
	 * Index i of MaxSectorRange holds the leaf count 2^(min depth + i), and MaxByteRange holds the
	 * same count in bytes; LayerRange holds the leaf counts tried for zip layers.
	 */
	public static List<Long> MaxByteRange = new ArrayList<>();
	public static List<Integer> MaxSectorRange = new ArrayList<>();
	public static List<Long> LayerRange = new ArrayList<>();
	static {
		// With the default depths 4 and 4, there is a single entry: 16 sectors and 8192 bytes.
		for (int i = ZK_MERKLE_MIN_TREE_DEPTH; i <= ZK_MERKLE_MAX_TREE_DEPTH; i++) {
			int leaveCount = (int) Math.pow(2, i);
			MaxSectorRange.add(leaveCount);
			long max_size = 1L * SECTOR_BYTE_SIZE * leaveCount;
			MaxByteRange.add(max_size);
		}
		// Adds 2^z for z starting at max depth until one entry's byte size reaches the block size;
		// that entry is still added. With defaults it adds 2^4 through 2^22, 19 entries, because
		// 2^22 * 512 equals 2^31.
		long deep_byte_size = 0;
		int z = ZK_MERKLE_MAX_TREE_DEPTH;
		while (deep_byte_size < BYTE_SIZE_PRE_BLOCK) {
			int leaveCount = (int) Math.pow(2, z);
			deep_byte_size = 1L * SECTOR_BYTE_SIZE * leaveCount;
			LayerRange.add(1L * leaveCount);
			z++;
		}
		log.debug("max zk tree deep = " + ZK_MERKLE_MAX_TREE_DEPTH + ",max file need folder layer=" + z
				+ ",BYTE_SIZE_PRE_BLOCK=" + BYTE_SIZE_PRE_BLOCK);
	}
	
	
}
