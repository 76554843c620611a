/*
 * Decides, for each block, whether a token's miner should fill blank storage, and if so allocates
 * sectors and runs the work on an executor. mineFreeSpace checks the token's block window and
 * interval and the free space, then allocates the file and submits this object. run fills the
 * sectors with the block hash, builds leaf hashes, proves one leaf with a zk-SNARK handler and
 * verifies the proof. On success it hands a SECTOR_SEALED contract to the completion handler.
 * blockInfo, evfile, sectorCount and completeHandler are written by the caller before submit and
 * read by run. A non-null blockInfo is what marks the miner busy until run's finally clears it.
 */
package org.bradetix.evfs.service;

import com.google.common.base.Charsets;
import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import lombok.Data;
import onight.tfw.async.CompleteHandler;
import onight.tfw.otransio.api.beans.FramePacket;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.fsutil.EVFileOutputBuffer;
import org.bradetix.evfs.fsutil.EVFileUtils;
import org.bradetix.evfs.fsutil.ZKHandlerSet;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.evfs.jni.ZKProof;
import org.bradetix.evfs.rfs.desc.EVFile;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.ContractEVFS;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.TokenEVFSInfo;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.model.Block.BlockInfo;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Data
public class BlankSpaceMiner implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(BlankSpaceMiner.class);

	/**
	 * 
	 * 当前挖矿正忙
	 */
	public static final ByteString BUSY_MINING = ByteString.copyFrom("BUSY_MINING", Charsets.UTF_8);

	/**
	 * 当前挖矿还未开始
	 */
	public static final ByteString WAIT_BLOCK_START = ByteString.copyFrom("WAIT_BLOCK_START", Charsets.UTF_8);

	/**
	 * 当前不是挖矿高度
	 */
	public static final ByteString WAIT_MINE_BLOCK_SIGNAL = ByteString.copyFrom("WAIT_MINE_BLOCK_SIGNAL",
			Charsets.UTF_8);

	/**
	 * 已经在开始挖矿
	 */
	public static final ByteString PENDINIG_MINE = ByteString.copyFrom("PENDINIG_MINE", Charsets.UTF_8);
	/**
	 * 已经挖矿结束
	 */
	public static final ByteString END_OF_MINE_BLOCK = ByteString.copyFrom("END_OF_MINE_BLOCK", Charsets.UTF_8);

	/**
	 * evfs 无法创建数据
	 */
	public static final ByteString EVFS_ERROR = ByteString.copyFrom("EVFS_ERROR", Charsets.UTF_8);

	/**
	 * 封装sector成功
	 */
	public static final ByteString SEALED_SECTORS = ByteString.copyFrom("SEALED_SECTORS", Charsets.UTF_8);

	/**
	 * Mining settings read in mineFreeSpace: startup and end block, interval, minimum sector
	 * counts and the free-space threshold.
	 */
	TokenEVFSInfo.Builder tokenInfo;
	EVFileService fsService;
	ICryptoHandler crypto;
	ExecutorService exec;
	ZKHandlerSet zkSet;
	ByteString tokenAddr;
	/**
	 * Hex form of tokenAddr, used as the parent path when blank sectors are allocated.
	 */
	String tokenPath;
	/**
	 * Non-null from submit until run finishes, so isBusy reports true the whole time.
	 */
	BlockInfo blockInfo;
	int sectorCount;
	EVFile evfile;
	CompleteHandler completeHandler;

	/**
	 * Takes the token settings from the account wrapper's EVFS token.
	 */
	public BlankSpaceMiner(ByteString tokenAddr, RCEVFSAccountWrapper tokenAccount, EVFileService fsService,
			ExecutorService exec, ICryptoHandler crypto, ZKHandlerSet zkSet) {
		super();
		this.tokenAddr = tokenAddr;
		this.tokenPath = crypto.bytesToHexStr(tokenAddr.toByteArray());
		this.tokenInfo = tokenAccount.getEvfsToken();
		this.fsService = fsService;
		this.crypto = crypto;
		this.exec = exec;
		this.zkSet = zkSet;
	}

	/**
	 * toBuilder makes a new builder, so changes made here do not reach the passed message.
	 */
	public BlankSpaceMiner(ByteString tokenAddr, TokenEVFSInfo tokenInfo, EVFileService fsService, ExecutorService exec,
			ICryptoHandler crypto, ZKHandlerSet zkSet) {
		super();
		this.tokenAddr = tokenAddr;
		this.tokenPath = crypto.bytesToHexStr(tokenAddr.toByteArray());
		this.tokenInfo = tokenInfo.toBuilder();
		this.fsService = fsService;
		this.crypto = crypto;
		this.exec = exec;
		this.zkSet = zkSet;
	}

	/**
	 * Returns the first status that applies, in this order: busy, before startup, past end,
	 * off-interval. If none applies it allocates and returns PENDINIG_MINE.
	 */
	public ByteString mineFreeSpace(BlockInfo blockInfo, CompleteHandler handler) {

		if (isBusy()) {
			return BUSY_MINING;
		}
		if (blockInfo.getHeader().getHeight() < tokenInfo.getStartupBlock()) {
			return WAIT_BLOCK_START;
		}
		// An end block of zero or less means mining has no upper height.
		if (tokenInfo.getEndupBlock() > 0 && blockInfo.getHeader().getHeight() > tokenInfo.getEndupBlock()) {
			return END_OF_MINE_BLOCK;
		}
		// An interval of zero or below counts as 1, so every height qualifies. With interval 10,
		// height 25 gives a remainder of 5 and the call waits.
		int intervalBlks = Math.max(1, tokenInfo.getIntervalBlocks());
		if (blockInfo.getHeader().getHeight() % intervalBlks != 0) {
			return WAIT_MINE_BLOCK_SIGNAL;
		}

		sectorCount = tokenInfo.getMinBlankSectors();
		// 检查当前是否能够增长
		BigInteger current = BytesHelper.bytesToBigInteger(fsService.fsIdx.getTotalAlloc().toByteArray());
		BigInteger used = BytesHelper.bytesToBigInteger(fsService.fsIdx.getTotalUsed().toByteArray());
		// Free space is alloc minus used, measured in bytes. With minFreeMb 100 the threshold is
		// 104,857,600 bytes, and below it the count rises to at least the alloc-sector setting.
		if (current.subtract(used).compareTo(BigInteger.valueOf(tokenInfo.getMinFreeMb()).multiply(BigInteger.valueOf(1024 * 1024))) < 0) {
			sectorCount =  Math.max(sectorCount, tokenInfo.getMinFreeMbAllocSectors());
			log.debug("try to alloc max sector for free mb not enough:"+sectorCount+",config="+tokenInfo.getMinFreeMbAllocSectors());
		}
		// A null file means allocation failed, so nothing is submitted and the miner stays idle.
		evfile = fsService.allocBlankSectors(tokenPath, sectorCount);
		if (evfile == null) {
			log.error("cannot alloc evfile");
			return EVFS_ERROR;
		} else {
			// These are set before submit so run can read them; setting blockInfo also makes
			// isBusy true.
			this.blockInfo = blockInfo;
			this.completeHandler = handler;
			exec.submit(this);
			return PENDINIG_MINE;
		}
	}

	/**
	 * The int 1 as bytes, sent as the sector id of every sealed contract.
	 */
	public static ByteString Blank_Sector_ID = ByteString.copyFrom(BytesHelper.intToBytes(1));

	@Override
	public void run() {

		// Declared outside the try so the finally block can return the handler at the right depth.
		long mzkHandler = 0;
		int mrkDeep = 0;
		try {
			MDC.put("MessageID", crypto.bytesToHexStr(blockInfo.getHeader().getHash().toByteArray()));

			log.debug("start to create blank sector file");
			// 获取最佳Token树高度
			// Depth is the number of MaxSectorRange entries not above sectorCount, plus the
			// minimum depth. If this reaches the maximum, it is capped, and zip_layer counts the
			// LayerRange entries not above sectorCount.
			for (; mrkDeep < EVConfig.MaxSectorRange.size()
					&& EVConfig.MaxSectorRange.get(mrkDeep) <= sectorCount; mrkDeep++) {
			}
			// For example, two range entries at or below sectorCount give the minimum depth plus
			// 2.
			mrkDeep += EVConfig.ZK_MERKLE_MIN_TREE_DEPTH;
			int zip_layer = 0;
			if (mrkDeep >= EVConfig.ZK_MERKLE_MAX_TREE_DEPTH) {
				mrkDeep = EVConfig.ZK_MERKLE_MAX_TREE_DEPTH;
				for (; zip_layer < EVConfig.LayerRange.size()
						&& EVConfig.LayerRange.get(zip_layer) <= sectorCount; zip_layer++) {
				}
			}
			byte[] hash = blockInfo.getHeader().getHash().toByteArray();
			log.debug("alloc blank choose mzkDeep = " + mrkDeep + ",zip_layer=" + zip_layer + ",hashlength="
					+ hash.length + ",sectorCount=" + sectorCount + ",sectorsize=" + EVConfig.SECTOR_BYTE_SIZE);
			EVFileOutputBuffer out = new EVFileOutputBuffer(evfile);
			byte[] buffer = new byte[EVConfig.SECTOR_BYTE_SIZE];
			// Tiles the hash across one sector, and Math.min truncates the last copy. With a
			// 32-byte hash and a 100-byte sector, copies start at 0, 32 and 64, then 4 bytes go at
			// 96.
			for (int offset = 0; offset < EVConfig.SECTOR_BYTE_SIZE; offset += hash.length) {
				System.arraycopy(hash, 0, buffer, offset, Math.min(hash.length, buffer.length - offset));
			}
			// Every sector holds the same bytes, and close must run before the leaf hashes read
			// the file back.
			for (int i = 0; i < sectorCount; i++) {
				out.write(buffer);
			}
			out.close();
			List<byte[]> tree = EVFileUtils.calcLeaveHash(evfile, zip_layer, crypto);
			long timegen = System.currentTimeMillis();
			log.debug("finished gen tree,size=" + tree.size() + ",mrkDeep=" + mrkDeep + ",zip_layer=" + zip_layer);
			// Asks for a handler at this depth with a 60000 timeout; a result of 0 means none was
			// available.
			mzkHandler = zkSet.ensureHandler(mrkDeep, 60000);
			if (mzkHandler == 0) {
				log.info("cannot get handler:at deep" + mrkDeep + ",ziplayer=" + zip_layer);
			} else {
				// A zip_layer equal to the size means sectorCount is not below any range entry, so
				// the error branch runs.
				if (zip_layer < EVConfig.LayerRange.size()) {
					// Every leaf is pushed into the handler before proving.
					for (byte[] node : tree) {
						Merklezksnark.getInstance().pushNode(mzkHandler, node);
					}
					// 选择一个随机数，作为proof的依据
					Random rand = new Random(BytesHelper.byteArrayToLong(hash));

					// The remainder lies strictly between -size and size, so its absolute value is
					// a valid index. For example, -7 with size 5 gives index 2; an empty tree
					// throws here and lands in the catch.
					int leafIndex = Math.abs(rand.nextInt() % tree.size());

					byte[] pi = Merklezksnark.getInstance().prove(mzkHandler, leafIndex, false);
					long timeprove = System.currentTimeMillis();
					ZKProof zkproof = new ZKProof(pi, crypto);
					boolean valid = Merklezksnark.verify(zkproof);
					long timeverify = System.currentTimeMillis();
					if (valid) {
						log.debug("format prove ok:" + valid + ": poof cost=" + (timeprove - timegen) + ",verfiycost="
								+ (timeverify - timeprove) + ",roothash=" + zkproof.getRootHash() + ",mrkDeep="
								+ mrkDeep + ",zip_layer=" + zip_layer + ",filesize=" + evfile.getFile_size());
						// The contract carries the proof, block hash, miner address, token address
						// and file size, and its serialized bytes become the FramePacket body.
						// With no handler, success is only logged.
						if (completeHandler != null) {
							ContractEVFS.Builder contract = ContractEVFS.newBuilder();
							contract.setFunction(ContractEVFS.Function.SECTOR_SEALED);
							contract.setProofs(ByteString.copyFrom(pi));
							contract.setBlockHash(ByteString.copyFrom(hash)).setFrom(fsService.getMiner_address());
							contract.addTos(tokenAddr).addValues(ByteString.copyFrom(BytesHelper.intToBytes(evfile.getFile_size())));
							contract.setSectorId(Blank_Sector_ID);
							FramePacket fp = new FramePacket();
							fp.setBody(contract.build().toByteArray());
							completeHandler.onFinished(fp);
						}

						// 通知上层SEAL ok
					} else {
						log.debug("format prove failed:" + valid + ": poof cost=" + (timeprove - timegen) + ",verfiycost="
								+ (timeverify - timeprove) + ",roothash=" + zkproof.getRootHash() + ",mrkDeep="
								+ mrkDeep + ",zip_layer=" + zip_layer);

					}
				} else {
					log.error(" cannot alloc more data  zip layer too large:" + zip_layer + ",size="
							+ EVConfig.LayerRange.size());
				}
			}

		} catch (Throwable t) {
			log.error("get run error", t);
		} finally {
			// Clearing blockInfo ends the busy state; the handler is returned to the set only if
			// one was obtained.
			blockInfo = null;
			evfile = null;
			if (mzkHandler > 0) {
				zkSet.retMZK(mrkDeep, mzkHandler);
			}
			completeHandler = null;
			MDC.remove("MessageID");
		}
	}

	public boolean isBusy() {
		return blockInfo != null;
	}

	/**
	 * For 8192 sectors, computes the same depth and zip_layer as run and prints them, without
	 * touching any files.
	 */
	public static void main(String[] args) {

		int sectorCount = 8192;

		int mrkDeep = 0;
		for (; mrkDeep < EVConfig.MaxSectorRange.size() && EVConfig.MaxSectorRange.get(mrkDeep) <= sectorCount; mrkDeep++) {
		}
		mrkDeep += EVConfig.ZK_MERKLE_MIN_TREE_DEPTH;
		int zip_layer = 0;
		if (mrkDeep >= EVConfig.ZK_MERKLE_MAX_TREE_DEPTH) {
			mrkDeep = EVConfig.ZK_MERKLE_MAX_TREE_DEPTH;
			for (; zip_layer < EVConfig.LayerRange.size(); zip_layer++) {
				if (EVConfig.LayerRange.get(zip_layer) > sectorCount) {
					System.out.println("range check ok:" + zip_layer);
					break;
				}
			}
		}
		System.out.println("zip_layer=" + zip_layer + ",range=" + EVConfig.LayerRange.size());

	}
}
