/*
 * Integration test that drives one node through its text command interface in a fixed order. Each
 * step depends on state left by earlier steps, kept in static fields: the token address, the node
 * uid, the segment and the segment proof. Replies are JSON parsed into protobuf builders, and
 * transactions are awaited by polling their result. The steps cover token creation, blank-space
 * mining, node put requests and their errors, segment sealing, contract errors, the signature
 * policy and miner URIs.
 */
package org.bradetix.evfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.fsutil.EVFileUtils;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.evfs.jni.ZKProof;
import org.bradetix.evfs.service.EVFSActuactor;
import org.bradetix.evfs.service.NodeURIHelper;
import org.bradetix.mcore.NodeMain;
import org.bradetix.mcore.actuators.evfs.gens.PocAction.RespEVNode;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.EVSegment;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.RespStorageDomain;
import org.bradetix.mcore.api.CryptoHandler;
import org.bradetix.mcore.model.Block;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs, run in order through one node started as NodeMain starts it (settings in the pom).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeJobsTest {
	/**
	 * Private keys of the node's miner, of the user who owns the token and the node, and of an
	 * account used for balance and signer failures.
	 */
	static final String MINER_KEY = "0101010101010101010101010101010101010101010101010101010101010101";
	static final String USER_KEY = "0202020202020202020202020202020202020202020202020202020202020202";
	static final String POOR_KEY = "0303030303030303030303030303030303030303030303030303030303030303";
	static CryptoHandler crypto = new CryptoHandler();
	static NodeMain node;
	/**
	 * The block subscriber sets this from another thread, so it is volatile.
	 */
	static volatile Block.BlockInfo lastBlock;

	static String b64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	static byte[] address(String key) {
		return crypto.privateKeyToAddress(crypto.hexStrToBytes(key));
	}

	/**
	 * Polls every 200 ms and fails the test once the deadline passes.
	 */
	static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}

	static <T extends Message.Builder> T reply(String line, T builder) throws Exception {
		JsonFormat.parser().merge(node.handle(line), builder);
		return builder;
	}

	static RespStorageDomain.Builder qus(String json) throws Exception {
		return reply("POC QUS " + json, RespStorageDomain.newBuilder());
	}

	static RespEVNode.Builder req(String json) throws Exception {
		return reply("POC REQ " + json, RespEVNode.newBuilder());
	}

	static String result(byte[] txHash) throws InterruptedException {
		// The result stays null until the transaction has run. It then starts with "ok " or
		// "failed: ".
		waitFor(() -> node.getMcore().getChainHandler().getTxResult(txHash) != null, 30);
		return node.getMcore().getChainHandler().getTxResult(txHash);
	}

	static String tx(String key, String contractJson) throws Exception {
		// The TX command replies with the transaction hash in hex.
		return result(crypto.hexStrToBytes(node.handle("TX " + key + " " + contractJson)));
	}

	static BigInteger balance(String key) {
		return BytesHelper.bytesToBigInteger(node.getMcore().getAccountHandler().getAccount(address(key)).getBalance().toByteArray());
	}

	static BigInteger big(ByteString bytes) {
		return BytesHelper.bytesToBigInteger(bytes.toByteArray());
	}

	@BeforeAll
	static void start() throws Exception {
		node = new NodeMain();
		// Before start, queries are answered as not ready. The block listener is attached before
		// start so no block is missed.
		assertEquals("fs not ready.", qus("{\"symbol\":\"EVT\"}").getRetMessage());
		node.getMcore().getSubscriber().attach(block -> lastBlock = block);
		node.start();
		waitFor(() -> node.getFileService().isReady(), 120);
	}

	/**
	 * The user creates the token and receives its initial value; intervalBlocks of 1 lets blank
	 * space be mined on every block.
	 */
	static final String TOKEN = "{\"function\":\"CONSTRUCT_TOKEN\",\"symbol\":\"EVT\",\"name\":\"ev token\",\"tos\":[\"" + b64(address(USER_KEY))
			+ "\"],\"values\":[\"AQAAAA==\"],\"evfsInfo\":{\"minFreeMb\":1,\"minFreeMbAllocSectors\":16,\"minBlankSectors\":16,"
			+ "\"intervalBlocks\":1,\"pfandPerByte\":\"AQ==\"}}";
	static byte[] tokenAddr;

	@Test
	@Order(1)
	void createTokenAndQuery() throws Exception {
		String created = tx(USER_KEY, TOKEN);
		assertTrue(created.startsWith("ok "), created);
		tokenAddr = crypto.hexStrToBytes(created.substring(3));
		BigInteger charged = balance(USER_KEY);
		// Creation takes exactly CONSTRUCT_COST from a starting balance of 1000000.
		assertEquals(BigInteger.valueOf(1000000).subtract(EVConfig.CONSTRUCT_COST), charged);
		assertEquals("success", qus("{\"symbol\":\"EVT\"}").getRetMessage());
		assertEquals("EVT", node.getFileService().getMinersSet().loadTokenAccount(ByteString.copyFrom(tokenAddr)).getTokeninfo().getSymbol());
		// The token's print liquidity is 16777216 (2^24).
		assertEquals(16777216, big(qus("{\"address\":\"" + b64(tokenAddr) + "\"}").getInfo().getPrintLiquidity()).intValue());

		// A second token with the same symbol fails and charges nothing.
		assertTrue(tx(USER_KEY, TOKEN).startsWith("failed: evfs token name exists"));
		assertEquals(charged, balance(USER_KEY));
		assertEquals("error token not found", qus("{\"symbol\":\"NONE\"}").getRetMessage());
	}

	@Test
	@Order(2)
	void mineBlankSectors() throws Exception {
		// Query exceptions count as not yet, so the wait goes on until the first miner appears.
		waitFor(() -> {
			try {
				return qus("{\"symbol\":\"EVT\"}").getMinersCount() == 1;
			} catch (Exception e) {
				return false;
			}
		}, 60);
		RespStorageDomain.Builder resp = qus("{\"symbol\":\"EVT\"}");
		BigInteger volTotal = big(resp.getVolTotal());
		// Mined volume comes in multiples of 8192, and all of it counts as supply and as locked.
		assertEquals(0, volTotal.mod(BigInteger.valueOf(8192)).intValue());
		assertTrue(volTotal.signum() > 0);
		assertEquals(volTotal, big(resp.getTotalSupply()));
		assertEquals(volTotal, big(resp.getTotalLocked()), "one token pledged a byte");
		assertEquals(ByteString.copyFrom(address(MINER_KEY)), resp.getMiners(0).getAddress());
		assertTrue(resp.getMiners(0).getMinersInfo().getMinecoinLogLockcount() > 0);
		assertTrue(resp.getVolTotalH().endsWith("K"));
		// minerSkip 1 skips the only miner, and minerPagecount 1 returns it.
		assertEquals(0, qus("{\"symbol\":\"EVT\",\"minerSkip\":1}").getMinersCount());
		assertEquals(1, qus("{\"symbol\":\"EVT\",\"minerPagecount\":1}").getMinersCount());
	}

	static final String NODE = "{\"tokenAddrOrSymbol\":\"EVT\",\"node\":{\"nodeName\":\"a.txt\",\"nodeSize\":\"1000\",\"extraFeePerByte\":\"AQ==\",\"slices\":1},\"from\":\""
			+ b64(address(USER_KEY)) + "\"";
	static String nodeUid;
	static EVSegment segment;

	@Test
	@Order(3)
	void putNode() throws Exception {
		// Without a signature, the request only returns code data to sign and sends no
		// transaction. 1000 requested bytes are allocated as 1024.
		RespEVNode.Builder resp = req(NODE + "}");
		assertEquals("success", resp.getRetMsg());
		assertEquals(1024, resp.getEvnode().getAllocSize());
		assertEquals(ByteString.copyFrom(crypto.privateKeyToPublicKey(crypto.hexStrToBytes(MINER_KEY))), resp.getMinerPubKeys(0));
		assertEquals(List.of(ByteString.copyFrom(address(MINER_KEY))), resp.getSegments(0).getMinersAddressList());
		assertTrue(resp.getTxHash().isEmpty());

		// The user signs the returned code data, and resending with sign submits the put; its
		// result carries the node uid after "ok ".
		byte[] sign = crypto.sign(crypto.hexStrToBytes(USER_KEY), resp.getCodeData().toByteArray());
		resp = req(NODE + ",\"sign\":\"" + b64(sign) + "\"}");
		segment = resp.getSegments(0);
		String put = result(resp.getTxHash().toByteArray());
		assertTrue(put.startsWith("ok "), put);
		nodeUid = put.substring(3);
		assertEquals(1024, big(qus("{\"symbol\":\"EVT\"}").getVolLocked()).intValue());
	}

	@Test
	@Order(4)
	void putNodeErrors() throws Exception {
		// Each bad request is refused before any transaction: no token, negative size, negative
		// replicas, an unknown token, too much volume, a sender without tokens, two replicas with
		// one miner, and an extra fee above the main balance.
		assertEquals("token address cannot be null", req("{\"node\":{\"nodeSize\":\"1\"}}").getRetMsg());
		assertTrue(req("{\"tokenAddrOrSymbol\":\"EVT\",\"node\":{\"nodeSize\":\"-1\"}}").getRetMsg().startsWith("node size cannot be negative"));
		assertTrue(req("{\"tokenAddrOrSymbol\":\"EVT\",\"node\":{\"replicas\":-1}}").getRetMsg().startsWith("replicas cannot be negative"));
		assertEquals("token not found:0x00", req("{\"tokenAddrOrSymbol\":\"0x00\"}").getRetMsg());
		assertTrue(req(NODE.replace("1000", "1000000000000") + "}").getRetMsg().startsWith("volume not enough"));
		assertTrue(req(NODE.replace(b64(address(USER_KEY)), b64(address(POOR_KEY))) + "}").getRetMsg().contains("token balance not enough"));
		assertTrue(req(NODE.replace("\"slices\"", "\"replicas\":2,\"slices\"") + "}").getRetMsg().startsWith("total miners count[1] lower than replica[2]"));
		assertTrue(req(NODE.replace("AQ==", "AQAAAA==") + "}").getRetMsg().contains("main balance not enough"));
	}

	static byte[] segmentProof;

	static EVSegment sealable(String signerKey) throws Exception {
		// The segment's zero-filled file goes in uploadtmp.0 under the base path, named by the
		// segment uuid in hex.
		File file = new File(EVConfig.EVFS_BASE_PATH + "/uploadtmp.0/" + crypto.bytesToHexStr(segment.getSegmentUuid().toByteArray()));
		file.getParentFile().mkdirs();
		byte[] data = new byte[segment.getSegmentSize()];
		Files.write(file.toPath(), data);
		Merklezksnark mzk = Merklezksnark.getInstance();
		long handle = mzk.createMT(new int[] { 1, 0, 7 }, EVConfig.ZK_MERKLE_MAX_TREE_DEPTH);
		for (byte[] leaf : EVFileUtils.calcLeaveHash(crypto, file, 0, data.length)) {
			mzk.pushNode(handle, leaf);
		}
		// The proof is kept for the segment-seal cases in contractErrors.
		segmentProof = mzk.prove(handle, 0, false);
		byte[] root = new ZKProof(segmentProof, crypto).getRoot();
		mzk.destoryMT(handle);
		// The signature covers the user's address followed by the root. Only the owner's signature
		// should lead to a seal.
		byte[] sign = crypto.sign(crypto.hexStrToBytes(signerKey), BytesHelper.appendBytes(address(USER_KEY), root));
		return segment.toBuilder().setRootHash(ByteString.copyFrom(root)).setSign(ByteString.copyFrom(sign))
				.setMd5(ByteString.copyFrom(EVFileUtils.calcMD5(file))).setNodeUuid(ByteString.copyFrom(crypto.hexStrToBytes(nodeUid))).build();
	}

	@Test
	@Order(5)
	void sealSegment() throws Exception {
		BigInteger feesBefore = minerAndPool();
		// A segment signed with the other key is queued first and then the owner's; both are
		// accepted into the queue.
		assertEquals("queued", node.handle("SEAL " + JsonFormat.printer().print(sealable(POOR_KEY)).replace('\n', ' ')));
		assertEquals("queued", node.handle("SEAL " + JsonFormat.printer().print(sealable(USER_KEY)).replace('\n', ' ')));
		waitFor(() -> {
			try {
				return big(qus("{\"symbol\":\"EVT\"}").getVolUsed()).intValue() > 0;
			} catch (Exception e) {
				return false;
			}
		}, 30);
		// The extra wait lets a late seal of the other segment show up before the figures are
		// read.
		Thread.sleep(2000);
		RespStorageDomain.Builder resp = qus("{\"symbol\":\"EVT\"}");
		assertEquals(1024, big(resp.getVolUsed()).intValue(), "only the owner's segment is sealed");
		assertEquals(0, big(resp.getVolLocked()).intValue());
		assertEquals(1024, big(resp.getMiners(0).getMinersInfo().getVolUsed()).intValue());
		// The sum of miner and token balances is unchanged, so the fee moved from the token
		// account to the miner.
		assertEquals(feesBefore, minerAndPool(), "the miner's fee comes from the token");
	}

	static BigInteger minerAndPool() {
		// Both balances are read while holding the chain handler's monitor.
		synchronized (node.getMcore().getChainHandler()) {
			return balance(MINER_KEY).add(big(node.getMcore().getAccountHandler().getAccount(tokenAddr).getBalance()));
		}
	}

	static String contract(String function, String fields) {
		return "{\"function\":\"" + function + "\",\"tos\":[\"" + b64(tokenAddr) + "\"]" + fields + "}";
	}

	@Test
	@Order(6)
	void contractErrors() throws Exception {
		assertEquals("failed: Function is empty", tx(USER_KEY, "{\"function\":\"NONE\"}"));
		assertTrue(tx(USER_KEY, contract("EVNODE_PUT", ",\"evNode\":{\"allocSize\":\"100000000\"}")).startsWith("failed: volume not enough"));
		assertTrue(tx(POOR_KEY, contract("EVNODE_PUT", ",\"evNode\":{\"allocSize\":\"1\"}")).startsWith("failed:  token balance not enough"));
		assertTrue(tx(USER_KEY, contract("EVNODE_PUT", ",\"evNode\":{\"allocSize\":\"1\",\"extraFeePerByte\":\"AQAAAA==\"}"))
				.startsWith("failed:  main balance not enough for extra fee"));

		Merklezksnark mzk = Merklezksnark.getInstance();
		long handle = mzk.createMT(new int[] { 1, 0, 9 }, EVConfig.ZK_MERKLE_MAX_TREE_DEPTH);
		byte[] proof = mzk.prove(handle, 0, false);
		mzk.destoryMT(handle);
		byte[] hash = lastBlock.getHeader().getHash().toByteArray();
		String blockHash = ",\"blockHash\":\"" + b64(hash) + "\",\"values\":[\"IAA=\"]";
		// A seal without blockHash fails before any proof is checked.
		assertTrue(tx(MINER_KEY, contract("SECTOR_SEALED", ",\"proofs\":\"" + b64(proof) + "\"")).startsWith("failed: block not found"));
		byte[] page = new byte[EVConfig.Page_Byte_Size];
		// Rebuilds the blank page that blankSectorsRootHash makes for one sector: the block hash
		// repeated per sector and chained with 32 zero bytes under sha256.
		for (int i = 0; i < 8192; i++) {
			page[i] = hash[i % EVConfig.SECTOR_BYTE_SIZE % hash.length];
		}
		handle = mzk.createMT(new int[] { 1, 0, 9 }, EVConfig.ZK_MERKLE_MAX_TREE_DEPTH);
		mzk.pushNode(handle, crypto.sha256(BytesHelper.appendBytes(page, new byte[32])));
		String blank = ",\"proofs\":\"" + b64(mzk.prove(handle, 0, false)) + "\"";
		mzk.destoryMT(handle);
		// Changing values to another sector count makes the computed root differ from the proof's
		// root.
		assertEquals("failed: proof root verify error", tx(MINER_KEY, contract("SECTOR_SEALED", blank + blockHash.replace("IAA=", "QAA="))));
		assertTrue(tx(POOR_KEY, contract("SECTOR_SEALED", blank + blockHash)).startsWith("failed: balance of the sender is not enough to lock token"));
		// Swaps one proof byte between the characters '0' and '1' so the proof no longer verifies.
		proof[5] = (byte) (proof[5] == '0' ? '1' : '0');
		assertEquals("failed: proof verify error", tx(MINER_KEY, contract("SECTOR_SEALED", ",\"proofs\":\"" + b64(proof) + "\"" + blockHash)));

		String sealed = ",\"proofs\":\"" + b64(proof) + "\",\"evSegment\":" + JsonFormat.printer().print(sealable(USER_KEY));
		assertEquals("failed: proof root verify error", tx(MINER_KEY, contract("EVSEGMENT_SEALED", sealed)));
		assertEquals("failed: segment info not set ", tx(MINER_KEY, contract("EVSEGMENT_SEALED", "")));
		// A segment alloc size of 1 << 20 does not match the node's 1024 bytes.
		sealed = ",\"proofs\":\"" + b64(segmentProof) + "\",\"evSegment\":" + JsonFormat.printer().print(sealable(USER_KEY).toBuilder().setAllocSize(1 << 20));
		assertTrue(tx(MINER_KEY, contract("EVSEGMENT_SEALED", sealed)).startsWith("failed: segment alloc size not of the node"));
		EVSegment forged = sealable(POOR_KEY);
		sealed = ",\"proofs\":\"" + b64(segmentProof) + "\",\"evSegment\":" + JsonFormat.printer().print(forged);
		assertTrue(tx(MINER_KEY, contract("EVSEGMENT_SEALED", sealed)).startsWith("failed: verify exception"));
	}

	static String forged() throws InterruptedException {
		// The body names the user's address but is signed with the other key; the nanoTime
		// timestamp keeps each call's transaction distinct.
		Transaction.TransactionBody body = Transaction.TransactionBody.newBuilder().setAddress(ByteString.copyFrom(address(USER_KEY)))
				.setInnerCodetype(6).setTimestamp(System.nanoTime()).build();
		return result(node.getMcore().getTransactionHandler().createTransaction(Transaction.TransactionInfo.newBuilder().setBody(body)
				.setSignature(ByteString.copyFrom(crypto.sign(crypto.hexStrToBytes(POOR_KEY), body.toByteArray())))).getKey());
	}

	@Test
	@Order(7)
	void signaturePolicy() throws Exception {
		// With signatures required, the forged sender is refused. The static flag is reset in
		// finally so later steps see the default.
		EVFSActuactor.tx_need_sign = true;
		try {
			assertEquals("failed: sender is not the signer", forged());
			assertEquals("failed: Function is empty", tx(USER_KEY, "{\"function\":\"NONE\"}"));
		} finally {
			EVFSActuactor.tx_need_sign = false;
		}
		// Without the flag, the same forgery gets past the signer check and stops only at the
		// missing function.
		assertEquals("failed: Function is empty", forged());
	}

	@Test
	@Order(8)
	void minerUris() {
		ByteString miner = ByteString.copyFrom(address(MINER_KEY));
		// The miner's URI comes from the node settings. The user has none, and two miner nodes are
		// known.
		assertEquals("tcp://localhost:5100", NodeURIHelper.getURI(crypto, miner));
		assertNull(NodeURIHelper.getURI(crypto, ByteString.copyFrom(address(USER_KEY))));
		assertEquals(2, NodeURIHelper.minerNodeSize(crypto), "this node and the one of the settings");
	}
}
