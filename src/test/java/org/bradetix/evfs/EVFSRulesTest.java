/*
 * Unit tests of the file-system helpers without a running node. They cover the path and tree-size
 * layout, leaf hashing and padding, block-file buffers across block ends, zk key serialization,
 * handler pooling and proof checks, miner ordering, size formatting, blank-space miner states and
 * node access. blockFilesRoundTripAcrossBlockEnds changes the static EVConfig.BYTE_SIZE_PRE_BLOCK
 * and restores it in finally, because other code reads the same field.
 */
package org.bradetix.evfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;

import org.bradetix.evfs.account.EVNodeAccountWrapper;
import org.bradetix.evfs.actions.EVQueryTokenInfo;
import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.fsutil.EVFileInputBuffer;
import org.bradetix.evfs.fsutil.EVFileOutputBuffer;
import org.bradetix.evfs.fsutil.EVFileUtils;
import org.bradetix.evfs.fsutil.EVNodePermission;
import org.bradetix.evfs.fsutil.ZKHandlerSet;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.evfs.jni.ZKProof;
import org.bradetix.evfs.rfs.desc.EVFile;
import org.bradetix.evfs.service.BlankSpaceMiner;
import org.bradetix.evfs.service.MemoryMinerInfo;
import org.bradetix.evfs.service.TokenEVFSSubAccount;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokencontracts20.TokensContract20;
import org.bradetix.mcore.api.CryptoHandler;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Block;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: block files, leaves, zk keys and proofs, miner ordering, paging figures, miner states
 * and node permissions.
 */
class EVFSRulesTest {
	/**
	 * One crypto handler is shared by all tests and helpers in this class.
	 */
	static CryptoHandler crypto = new CryptoHandler();

	@Test
	void fileLayout() {
		// The id 65793 must map to the directories 0/0/1/1/1 under tk.0, joined with the platform
		// separator.
		assertTrue(EVFileUtils.getFileAbsoluteName("tk", BigInteger.valueOf(65793))
				.endsWith("tk.0" + File.separator + String.join(File.separator, "0", "0", "1", "1", "1")));
		int[] results = new int[2];
		// results receives the tree depth and then the zip layer. 8192 is the last input without a
		// zip layer, 8193 needs one, and 1000000 needs seven.
		EVFileUtils.calcLevelAndZipLayer(1000000, results);
		assertArrayEquals(new int[] { 4, 7 }, results);
		EVFileUtils.calcLevelAndZipLayer(8192, results);
		assertArrayEquals(new int[] { 4, 0 }, results);
		EVFileUtils.calcLevelAndZipLayer(8193, results);
		assertArrayEquals(new int[] { 4, 1 }, results);
		// The store size adds 32 bytes to 5000000 but only 16 bytes to 4194304.
		assertEquals(5000032, EVFileUtils.calcEVStoreSize(5000000));
		assertEquals(4194320, EVFileUtils.calcEVStoreSize(4194304));
	}

	@Test
	void leafHashesArePaddedToTheTree() throws Exception {
		File file = File.createTempFile("segment", ".bin");
		byte[] data = new byte[1000];
		new Random(1).nextBytes(data);
		Files.write(file.toPath(), data);
		// 1000 random bytes still give 16 leaves. The first leaf hashes the data zero-padded to
		// one page, chained with 32 zero bytes, and the trailing leaves are all-zero padding.
		List<byte[]> leaves = EVFileUtils.calcLeaveHash(crypto, file, 0, 0);
		assertEquals(16, leaves.size());
		assertArrayEquals(crypto.sha3(BytesHelper.appendBytes(Arrays.copyOf(data, EVConfig.Page_Byte_Size), new byte[32])), leaves.get(0));
		assertArrayEquals(new byte[32], leaves.get(15));
		// 9 << 20 is 9437184 zero bytes; passing size 0 must give the same leaves as passing the
		// file's length.
		Files.write(file.toPath(), new byte[9 << 20]);
		assertArrayEquals(EVFileUtils.calcLeaveHash(crypto, file, 0, file.length()).toArray(),
				EVFileUtils.calcLeaveHash(crypto, file, 0, 0).toArray(), "size 0 is the file's length");
		file.delete();
	}

	@Test
	void blockFilesRoundTripAcrossBlockEnds() throws Exception {
		long blockSize = EVConfig.BYTE_SIZE_PRE_BLOCK;
		// With 20000-byte blocks, a 50000-byte file at offset 1000 of block 3 spans three block
		// files: 19000, then 20000, then 11000 bytes.
		EVConfig.BYTE_SIZE_PRE_BLOCK = 20000;
		try {
			// The nanoTime suffix keeps files from earlier runs out of the way.
			EVFile evfile = new EVFile("roundtrip" + System.nanoTime(), BigInteger.valueOf(3), 50000, 1000, 0, (byte) 0);
			byte[] data = new byte[50000];
			new Random(2).nextBytes(data);
			EVFileOutputBuffer out = new EVFileOutputBuffer(evfile);
			assertEquals(50000, out.write(data));
			// Writing past the file's size returns 0 instead of throwing.
			assertEquals(0, out.write(data), "the file is full");
			out.close();
			EVFileInputBuffer in = new EVFileInputBuffer(evfile);
			byte[] read = new byte[60000];
			int size = 0;
			// Reads are accumulated until available reports 0, since one read need not fill the
			// buffer.
			while (in.available() > 0) {
				size += in.read(read, size, read.length - size);
			}
			in.close();
			assertEquals(50000, size);
			assertArrayEquals(data, Arrays.copyOf(read, size));

			EVFileInputBuffer missing = new EVFileInputBuffer(new EVFile("missing" + System.nanoTime(), BigInteger.ONE, 10, 0, 0, (byte) 0));
			// Reading a file that was never written throws IllegalStateException.
			assertThrows(IllegalStateException.class, () -> missing.read(new byte[10]));
			String blocked = "blocked" + System.nanoTime();
			// A plain file stands where the token's .0 directory would be, so the write cannot
			// create its path and must throw.
			File notDir = new File(EVConfig.EVFS_BASE_PATH, blocked + ".0");
			notDir.getParentFile().mkdirs();
			notDir.createNewFile();
			EVFileOutputBuffer unwritable = new EVFileOutputBuffer(new EVFile(blocked, BigInteger.ONE, 10, 0, 0, (byte) 0));
			assertThrows(IllegalStateException.class, () -> unwritable.write(new byte[10]));
		} finally {
			EVConfig.BYTE_SIZE_PRE_BLOCK = blockSize;
		}
	}

	@Test
	void zkKeysAndHandlers() throws Throwable {
		// The native library must be loaded before any key, handler or proof call.
		Merklezksnark.loadLibrary(null, "bn");
		// A seeded Random makes the keys the same on every run; a round trip through serializeKeys
		// must keep them byte for byte.
		ZKHandlerSet keys = ZKHandlerSet.initFromRand(new Random(3));
		byte[] bytes = keys.serializeKeys();
		ZKHandlerSet loaded = ZKHandlerSet.initFromArrays(bytes);
		assertArrayEquals(bytes, loaded.serializeKeys());
		loaded.generateHandler(ForkJoinPool.commonPool(), true);
		long handle = loaded.poolMZK(4);
		assertNotEquals(0, handle);
		// poolMZK returns 0 when no handler is free. The set holds a single depth-4 handler and
		// none of depth 5, and returning it makes it available again.
		assertEquals(0, loaded.poolMZK(4), "the only key is borrowed");
		assertEquals(0, loaded.poolMZK(5), "no key of that depth");
		loaded.retMZK(4, handle);
		long again = loaded.poolMZK(4);
		assertNotEquals(0, again);

		Merklezksnark.getInstance().pushNode(again, crypto.sha256(new byte[] { 1 }));
		ZKProof proof = new ZKProof(Merklezksnark.getInstance().prove(again, 0, false), crypto);
		// The root hash is 64 hex characters, which is 32 bytes, and it decodes to getRoot.
		assertEquals(64, proof.getRootHash().length());
		assertArrayEquals(crypto.hexStrToBytes(proof.getRootHash()), proof.getRoot());
		assertTrue(Merklezksnark.verify(proof));
		// Hashing the root again must make verification fail.
		proof.setRoot(crypto.sha256(proof.getRoot()));
		assertFalse(Merklezksnark.verify(proof));
		loaded.retMZK(4, again);
	}

	/**
	 * The sub-account's 20-byte address has only its first byte set, so miners can be ordered by
	 * that byte.
	 */
	static TokenEVFSSubAccount miner(int first) {
		byte[] addr = new byte[20];
		addr[0] = (byte) first;
		return new TokenEVFSSubAccount(crypto, new AccountInfoWrapper(Account.AccountInfo.newBuilder().setAddress(ByteString.copyFrom(addr))),
				ByteString.EMPTY, TokensContract20.TokenRC20Value.newBuilder());
	}

	@Test
	void minersSortedByAddress() {
		// Bytes compare unsigned (0x7f sorts before 0x80), a shorter prefix sorts first, and null
		// against a value gives 0.
		assertEquals(-1, MemoryMinerInfo.bytesCompares(new byte[] { 0x7f }, new byte[] { (byte) 0x80 }));
		assertEquals(-1, MemoryMinerInfo.bytesCompares(new byte[] { 1 }, new byte[] { 1, 0 }));
		assertEquals(0, MemoryMinerInfo.bytesCompares(null, new byte[] { 1 }));
		MemoryMinerInfo miners = new MemoryMinerInfo();
		// The addresses are added out of order and 0x80 is added twice. The second add replaces
		// the first entry, so three remain, indexed in address order.
		miners.addOrUpdateMiner(crypto, miner(0xc0));
		miners.addOrUpdateMiner(crypto, miner(0x0a));
		miners.addOrUpdateMiner(crypto, miner(0x80));
		TokenEVFSSubAccount updated = miner(0x80);
		miners.addOrUpdateMiner(crypto, updated);
		assertEquals(3, miners.getSortedByAddress().size());
		for (int i = 0; i < 3; i++) {
			assertEquals(i, miners.getSortedByAddress().get(i).getMinerIndex());
			assertEquals(new int[] { 0x0a, 0x80, 0xc0 }[i], miners.getSortedByAddress().get(i).getAddr()[0] & 0xff);
		}
		assertSame(updated, miners.getSortedByAddress().get(1).getAccount());
	}

	@Test
	void humanReadableSizes() {
		// Values under 1024 print in bytes. 106392 / 1024 = 103.898, which prints as 103.90K, and
		// 2 * 1024^5 prints as 2.00P.
		assertEquals("1023 B", EVQueryTokenInfo.getHumanReadable(BytesHelper.intToBytes(1023)));
		assertEquals("103.90K", EVQueryTokenInfo.getHumanReadable(BytesHelper.intToBytes(106392)));
		assertEquals("2.00P", EVQueryTokenInfo.getHumanReadable(BytesHelper.bigIntegerToBytes(BigInteger.valueOf(1024).pow(5).shiftLeft(1))));
	}

	static Block.BlockInfo block(long height) {
		return Block.BlockInfo.newBuilder().setHeader(Block.BlockHeader.newBuilder().setHeight(height)).build();
	}

	@Test
	void minerWaitsForItsBlocks() {
		// The miner works from block 10 to block 20 every 3 blocks. Null collaborators are enough
		// because none of these states reaches them.
		PocEvfs.TokenEVFSInfo info = PocEvfs.TokenEVFSInfo.newBuilder().setStartupBlock(10).setEndupBlock(20).setIntervalBlocks(3).build();
		BlankSpaceMiner miner = new BlankSpaceMiner(ByteString.copyFrom(new byte[20]), info, null, null, crypto, null);
		assertEquals(BlankSpaceMiner.WAIT_BLOCK_START, miner.mineFreeSpace(block(9), null));
		assertEquals(BlankSpaceMiner.END_OF_MINE_BLOCK, miner.mineFreeSpace(block(21), null));
		// Height 13 is inside the window, but no mine block has been seen yet, so the miner waits
		// for a signal.
		assertEquals(BlankSpaceMiner.WAIT_MINE_BLOCK_SIGNAL, miner.mineFreeSpace(block(13), null));
		miner.setBlockInfo(block(12));
		// Once block 12 is set as the block being mined, height 15 reports busy.
		assertEquals(BlankSpaceMiner.BUSY_MINING, miner.mineFreeSpace(block(15), null));
	}

	@Test
	void nodeAccess() {
		// Permission byte 7 is valid and 8 is not.
		assertTrue(EVNodePermission.isValid(ByteString.copyFrom(new byte[] { 7 })));
		assertFalse(EVNodePermission.isValid(ByteString.copyFrom(new byte[] { 8 })));
		// Private keys of one repeated byte; owner and friend addresses come from
		// privateKeyToAddress.
		byte[] owner = crypto.hexStrToBytes("0101010101010101010101010101010101010101010101010101010101010101");
		byte[] friend = crypto.hexStrToBytes("0202020202020202020202020202020202020202020202020202020202020202");
		byte[] stranger = crypto.hexStrToBytes("0303030303030303030303030303030303030303030303030303030303030303");
		byte[] uid = crypto.sha3(new byte[] { 9 });
		EVNodeAccountWrapper account = new EVNodeAccountWrapper(Account.AccountInfo.newBuilder());
		account.getAuthorizeAddress().add(crypto.privateKeyToAddress(friend));
		PocEvfs.EVNode.Builder evnode = PocEvfs.EVNode.newBuilder().setPermissions(EVNodePermission.DEFAULT_VALUE)
				.setOwnerAddress(ByteString.copyFrom(crypto.privateKeyToAddress(owner)));
		// The default permission lets anyone in without a signature. The price permission needs a
		// signature over the uid by the owner or by an address authorized on the account. A
		// stranger's signature, or one over other bytes, is refused.
		assertTrue(EVNodePermission.canAccess(account, evnode, uid, null, crypto));
		evnode.setPermissions(EVNodePermission.DEFAULT_PRICE_VALUE);
		assertFalse(EVNodePermission.canAccess(account, evnode, uid, null, crypto));
		assertTrue(EVNodePermission.canAccess(account, evnode, uid, crypto.sign(owner, uid), crypto));
		assertTrue(EVNodePermission.canAccess(account, evnode, uid, crypto.sign(friend, uid), crypto));
		assertFalse(EVNodePermission.canAccess(account, evnode, uid, crypto.sign(stranger, uid), crypto));
		assertFalse(EVNodePermission.canAccess(account, evnode, uid, crypto.sign(owner, new byte[] { 1 }), crypto));
	}
}
