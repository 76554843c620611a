/*
 * Handles a request to place a node in the file system. It checks the request, resolves the token
 * account from a hex address or a symbol, and checks that the token volume, the caller's token
 * balance and the caller's main balance cover the replicated sector size and the extra fee. It
 * then splits the node into segments and assigns online miners to each segment. onPBPacket drives
 * this flow, calcAvailableMiners fills segments and miner lists into the response, genContractCode
 * serializes the EVNODE_PUT contract call, and createRequestTransaction submits it only when a
 * signature is present. Each outcome reaches the handler as a RespEVNode with retCode 0 or -1.
 */
package org.bradetix.evfs.actions;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.apache.commons.lang3.StringUtils;
import org.bradetix.evfs.exceptions.EVRequestException;
import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.fsutil.EVFileUtils;
import org.bradetix.evfs.service.EVFileService;
import org.bradetix.evfs.service.MemoryMinerInfo;
import org.bradetix.evfs.service.MemoryMinerInfo.ByteAddrAccount;
import org.bradetix.evfs.service.RCEVFSAccountWrapper;
import org.bradetix.evfs.service.TokenEVFSSubAccount;
import org.bradetix.evfs.service.func.EVFunc;
import org.bradetix.mcore.actuators.evfs.gens.PocAction.FileActionCMD;
import org.bradetix.mcore.actuators.evfs.gens.PocAction.ReqEVNode;
import org.bradetix.mcore.actuators.evfs.gens.PocAction.RespEVNode;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.EVSegment;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.bean.TransactionMessage;
import org.bradetix.mcore.handler.ChainHandler;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.handler.TransactionHandler;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Account.AccountInfo;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.bradetix.p22p.node.Network;
import org.bradetix.p22p.node.Networks;

@NActorProvider
@Slf4j
@Data
public class FSNodePut extends SessionModules<ReqEVNode> {
	/**
	 * Global services injected by name. Of these, mcore is used directly only to create and log
	 * the transaction.
	 */
	@ActorRequire(name = "bc_chain", scope = "global")
	ChainHandler blockChainHelper;
	@ActorRequire(name = "bc_transaction", scope = "global")
	TransactionHandler transactionHandler;
	@ActorRequire(name = "bc_crypto", scope = "global")
	ICryptoHandler crypto;
	@ActorRequire(name = "MCoreServices", scope = "global")
	MCoreServices mcore;

	/**
	 * Central dependency used for readiness, account lookup, symbol resolution, miner sets and the
	 * actuator type.
	 */
	@ActorRequire(name = "evfs_fileservice", scope = "global")
	EVFileService fsService;

	@Override
	public String[] getCmds() {
		// Registers this actor for the REQ command only, under the POC module returned below.
		return new String[] { FileActionCMD.REQ.name() };
	}

	@Override
	public String getModule() {
		return PocEvfs.ActionModule.POC.name();
	}

	@Override
	public void onPBPacket(final FramePacket pack, final ReqEVNode pb, final CompleteHandler handler) {
		RespEVNode.Builder oret = RespEVNode.newBuilder();
		try {
			// When the service is missing or not ready, the reply is retCode -1 without throwing,
			// so the catch block is skipped.
			if (fsService != null && fsService.isReady()) {
				if (StringUtils.isBlank(pb.getTokenAddrOrSymbol())) {
					throw new EVRequestException("token address cannot be null");
				}
				if (pb.getNode().getNodeSize() < 0) {
					throw new EVRequestException("node size cannot be negative:" + pb.getNode().getNodeSize());
				}
				if (pb.getNode().getReplicas() < 0) {
					throw new EVRequestException("replicas cannot be negative:" + pb.getNode().getReplicas());
				}
				ByteString tokenAddr = null;
				Account.AccountInfo.Builder acct = null;
				// A "0x" value is first tried as a hex address. If no account exists there, acct
				// stays null and the symbol lookup below still runs.
				if (pb.getTokenAddrOrSymbol().startsWith("0x")) {
					tokenAddr = ByteString.copyFrom(fsService.getMcore().getCrypto()
							.hexStrToBytes(pb.getTokenAddrOrSymbol().substring(2)));
					acct = fsService.getMcore().getAccountHandler().getAccount(tokenAddr);
				}
				if (acct == null) {
					// A symbol maps to a name-token account whose extData holds the real token
					// address. An empty extData leaves the token unresolved.
					byte[] evNametokenAddr = fsService.symbol2Addr(pb.getTokenAddrOrSymbol());

					AccountInfo.Builder nameToken = fsService.getMcore().getAccountHandler()
							.getAccount(evNametokenAddr);
					if (nameToken != null && !nameToken.getExtData().isEmpty()) {
						tokenAddr = ByteString.copyFrom(nameToken.getExtData().toByteArray());
						acct = fsService.getMcore().getAccountHandler().getAccount(tokenAddr);
					}
				}
				// tokenAddr can be set while acct is null, when a hex address has no account and
				// the symbol fallback also fails.
				if (acct == null || tokenAddr == null) {
					throw new EVRequestException("token not found:" + pb.getTokenAddrOrSymbol());
				}
				// Loads the sender's sub-account for this token, with a fresh map as the per-call
				// cache.
				TokenEVFSSubAccount fromActW = EVFunc.sloadEVFSAccounts(fsService.getMcore(), null, pb.getFrom(),
						tokenAddr, new ConcurrentHashMap<>());

				RCEVFSAccountWrapper evfsAccount = new RCEVFSAccountWrapper(acct);
				BigInteger volTotal = evfsAccount.getVolTotal().get();
				BigInteger volUsed = evfsAccount.getVolUsed().get();
				BigInteger volFree = volTotal.subtract(volUsed);

				// Node size is rounded up to whole sectors, then multiplied by the original plus
				// the replicas. For example, 2.5 sectors with 2 replicas becomes 3 sectors times 3
				// copies, which is 9 sectors of bytes.
				long sectorCount = (long) Math.ceil(pb.getNode().getNodeSize() * 1.0 / EVConfig.SECTOR_BYTE_SIZE);
				BigInteger requireSize = BigInteger.valueOf(sectorCount).multiply(EVConfig.BI_SECTOR_BYTE_SIZE)
						.multiply(BigInteger.valueOf(1 + pb.getNode().getReplicas()));// 乘上备份的size

				// 判断文件空间是否足够
				if (volFree.compareTo(requireSize) < 0) {
					// The message reports the raw node size as require and the replicated byte
					// count as sectorsize.
					throw new EVRequestException("volume not enough, free = " + volFree.toString() + ",require="
							+ pb.getNode().getNodeSize() + ",sectorsize=" + requireSize);
				}
				BigInteger bytePerCost = BytesHelper.bytesToBigInteger(pb.getNode().getExtraFeePerByte().toByteArray());

				// Token balance must cover the replicated byte count, one token unit per byte.
				if (fromActW.getBalance().compareTo(requireSize) < 0) {
					throw new EVRequestException(" token balance not enough , total need:" + requireSize
							+ ", account.bal=" + fromActW.getBalance());
				}

				// The extra fee is charged on the replicated size, not on the raw node size.
				BigInteger extraCost = requireSize.multiply(bytePerCost);

				// The extra fee is checked against the main account balance, separately from the
				// token balance.
				if (fromActW.getAccount().getBalance().compareTo(extraCost) < 0) {
					throw new EVRequestException(" main balance not enough for extra fee , total need:"
							+ extraCost.toString() + ", account.bal=" + fromActW.getAccount().getBalance());
				}
				MemoryMinerInfo miners = fsService.getMinersSet().getMinerInfo(tokenAddr);
				if (miners == null || miners.getSortedByAddress().size() == 0) {
					throw new EVRequestException("cannot found miner:");
				}

				// Only rejects fewer miners than replicas. The per-segment requirement of
				// replicas+1 distinct online miners is enforced in calcAvailableMiners.
				if (miners.getSortedByAddress().size() < pb.getNode().getReplicas()) {
					throw new EVRequestException("total miners count[" + miners.getSortedByAddress().size()
							+ "] lower than replica[" + pb.getNode().getReplicas() + "]");
				}

				// A missing or zero slice count is treated as one slice.
				int slice = Math.max(1, pb.getNode().getSlices());

				// Sectors per segment, rounded up after dividing the node's sectors by the slice
				// count.
				long segment_sector_count = (long) Math.ceil(1.0 * pb.getNode().getNodeSize()
						/ EVConfig.SECTOR_BYTE_SIZE / slice);

				// Segment byte size is capped by the token's maximum segment sectors.
				long segment_size = Math.min(evfsAccount.getEvfsToken().getMaxSegmentSectors(), segment_sector_count)
						* EVConfig.SECTOR_BYTE_SIZE;
				long alloc_size = segment_size * slice;
				log.debug("slice:" + slice + ",alloc_size=" + alloc_size + ",nodesize=" + pb.getNode().getNodeSize());

				// When the cap makes segments too small, slices grow until they cover the node.
				// For example, with a cap of 2 sectors and a 5-sector node with 1 slice, slices go
				// 1→2→3 and alloc_size reaches 6 sectors.
				while (alloc_size < pb.getNode().getNodeSize()) {
					slice++;
					alloc_size = segment_size * slice;
					log.debug("increase slice:" + slice + ",alloc_size=" + alloc_size + ",nodesize="
							+ pb.getNode().getNodeSize());
				}

				int replica = pb.getNode().getReplicas();

				ByteString fileDesc = pb.getNode().getExtDesc();

				PocEvfs.EVNode.Builder nodeInfo = PocEvfs.EVNode.newBuilder();
				// The sync deadline is clamped to the range 1 to CLIENT_SYNC_CHAIN_DEADLINE.
				nodeInfo.setDomainAddress(tokenAddr).setExtDesc(fileDesc).setNodeName(pb.getNode().getNodeName())
						.setNodeSize(pb.getNode().getNodeSize()).setOwnerAddress(pb.getFrom()).setReplicas(replica)
						.setAllocSize(alloc_size).setSlices(slice)
						.setDomainSymbol(evfsAccount.getTokeninfo().getSymbol())
						.setSyncChainDeadLine(Math.max(1L,
								Math.min(pb.getNode().getSyncChainDeadLine(), EVConfig.CLIENT_SYNC_CHAIN_DEADLINE)));

				// The extra fee per byte is copied into the node only when the request supplied
				// one.
				if (!pb.getNode().getExtraFeePerByte().isEmpty()) {
					nodeInfo.setExtraFeePerByte(pb.getNode().getExtraFeePerByte());
				}
				List<ByteAddrAccount> accounts = miners.getSortedByAddress();

				// The seed mixes the request salts with the token account nonce. Even if abs
				// leaves it negative, floorMod in calcAvailableMiners keeps indexes in range.
				int randSeed = Math.abs((int) (pb.getNode().getSalts() + evfsAccount.getNonce()));

				calcAvailableMiners(oret, nodeInfo, accounts, randSeed, segment_size, bytePerCost,
						fromActW.getAccount().getNonce());

				oret.setEvnode(nodeInfo);

				// Success is set before the contract and transaction steps. A later throw is
				// handled by the catch, which clears it.
				oret.setRetCode(0).setRetMsg("success");
				// The contract code is always returned. Without a signature no transaction is
				// created.
				ByteString codedata = genContractCode(pb, tokenAddr, nodeInfo,
						BytesHelper.bigIntegerToByteString(extraCost));
				oret.setCodeData(codedata);

				if (!pb.getSign().isEmpty()) {
					ByteString txhash = createRequestTransaction(fromActW, codedata, pb.getSign());
					// A null hash means no transaction was submitted: the request fails.
					if (txhash != null) {
						oret.setTxHash(txhash);
					} else {
						log.debug("submit buy sector error,txhash is null");
						throw new EVRequestException("submit buy sector error,txhash is null");
					}
				}
			} else {
				oret.setRetCode(-1).setRetMsg("fs not ready.");
			}
		} catch (Exception e) {
			log.debug("error in create tx:", e);
			// Clearing drops any segments and miner lists already added before the failure was
			// recorded.
			oret.clear();
			oret.setRetCode(-1);
			oret.setRetMsg(StringUtils.defaultString(e.getMessage(), e.toString()));
			// Returns early so the handler is called exactly once per request.
			handler.onFinished(PacketHelper.toPBReturn(pack, oret.build()));
			return;
		}

		handler.onFinished(PacketHelper.toPBReturn(pack, oret.build()));
	}

	/**
	 * Encodes the EVNODE_PUT call: the token address as the single target, the extra cost as its
	 * value, and the full node description.
	 */
	public ByteString genContractCode(ReqEVNode pb, ByteString tokenAddr, PocEvfs.EVNode.Builder nodeInfo,
			ByteString extraCost) {
		PocEvfs.ContractEVFS.Builder code = PocEvfs.ContractEVFS.newBuilder();
		code.setFunction(PocEvfs.ContractEVFS.Function.EVNODE_PUT);
		code.addTos(tokenAddr);
		code.addValues(extraCost);
		code.setFrom(pb.getFrom());
		code.setSymbol(nodeInfo.getDomainSymbol());
		code.setEvNode(nodeInfo);

		return code.build().toByteString();
	}

	/**
	 * Builds a transaction body from the sender's address and nonce and the current time, and
	 * attaches the caller-provided signature. Returns the transaction hash, or null when creation
	 * returns nothing or throws. Exceptions are logged, not rethrown.
	 */
	public ByteString createRequestTransaction(TokenEVFSSubAccount fromActW, ByteString codedata, ByteString sign) {
		Transaction.TransactionInfo.Builder tx = Transaction.TransactionInfo.newBuilder();
		Transaction.TransactionBody.Builder body = Transaction.TransactionBody.newBuilder();

		body.setAddress(fromActW.getAccount().getInfo().getAddress());
		body.setNonce(fromActW.getAccount().getNonce());
		body.setTimestamp(System.currentTimeMillis());
		// The inner code type comes from the file service's actuator, which tells the chain how to
		// interpret codedata.
		body.setInnerCodetype(fsService.getAvActuactor().getType());
		body.setCodeData(codedata);

		tx.setBody(body);
		tx.setSignature(sign);
		try {
			TransactionMessage tm = mcore.getTransactionHandler().createTransaction(tx);
			if (tm != null) {
				log.info("submit buy_sector tx:" + mcore.getCrypto().bytesToHexStr(tm.getKey()));
				return tm.getTx().getHash();
			} else {
				log.error("error in submit buy_sector tx:" + tx);
			}
			return null;
		} catch (Exception e) {
			log.error("error in submit buy_sector tx", e);
			return null;
		}
	}

	/**
	 * 计算新生成的segment的可用矿工节点
	 * 
	 * @param oret
	 * @param nodeInfo
	 * @param accounts
	 * @param randSeed
	 * @param segment_alloc_size
	 * @param bytePerCost
	 * @param fromNonce
	 */
	public void calcAvailableMiners(RespEVNode.Builder oret, PocEvfs.EVNode.Builder nodeInfo,
			List<ByteAddrAccount> accounts, int randSeed, long segment_alloc_size, BigInteger bytePerCost,
			int fromNonce) {
		// Segments are numbered sequentially in offset order.
		int nodeIndex = 0;
		// Ensures each miner appears once in the response's parallel address, URI and public-key
		// lists, even if it holds several segments.
		HashMap<ByteString, String> listedUriByAddr = new HashMap<>();

		// Maps each node address in the "vrf" network to its URI. A miner without an entry here is
		// treated as offline.
		Network network = Networks.networkByID("vrf");
		HashMap<ByteString, String> nodesUriByAddr = new HashMap<>();
		network.allNodesAsJavaIterable().forEach(node -> {
			String uri = node.uri();
			ByteString addr = ByteString.copyFrom(fsService.getMcore().getCrypto().hexStrToBytes(node.v_address()));
			nodesUriByAddr.put(addr, uri);
		});

		// Shifts the starting miner between segments so consecutive segments begin at different
		// miners.
		int step = 0;
		// Per-miner segment counts, indexed in the same order as accounts.
		int[] segmentsPerMiner = new int[accounts.size()];
		// Each miner holds at most slices segments. When the network has more than one node and the
		// node has more than one slice it holds at most slices-1, so one node never takes every segment.
		int maxSegmentsPerMiner = nodeInfo.getSlices();
		if (nodesUriByAddr.size() > 1 && maxSegmentsPerMiner > 1) {// with several nodes, one node takes at most slices-1 segments
			maxSegmentsPerMiner--;
		}
		// Walks the node in segment-sized steps. For example, size 10 with segment 4 gives offsets
		// 0, 4, 8 with sizes 4, 4, 2. A zero-size node yields no segments.
		for (long offset = 0; offset < nodeInfo.getNodeSize(); offset += segment_alloc_size) {
			EVSegment.Builder segment = EVSegment.newBuilder();
			int segmentSize = (int) Math.min(segment_alloc_size, nodeInfo.getNodeSize() - offset);
			// The segment id is sha3 of domain, owner, sender nonce, seed and offset, so each
			// offset gets a distinct id.
			byte[] uuid = BytesHelper.bytesAddToBytes(nodeInfo.getDomainAddress().toByteArray(),
					nodeInfo.getOwnerAddress().toByteArray());
			uuid = BytesHelper.bytesAddToBytes(uuid, BytesHelper.intToBytes(fromNonce));
			uuid = BytesHelper.bytesAddToBytes(uuid, BytesHelper.intToBytes(randSeed));
			uuid = BytesHelper.bytesAddToBytes(uuid, BytesHelper.longToBytes(offset));
			uuid = fsService.getMcore().getCrypto().sha3(uuid);
			// The per-segment extra fee is bytePerCost times the segment's actual size, not its
			// allocated size.
			segment.setNodeIndex(nodeIndex).setOffset(offset).setSegmentSize(segmentSize)
					.setOwnerAddress(nodeInfo.getOwnerAddress()).setDomainAddress(nodeInfo.getDomainAddress())
					.setAllocSize((int) segment_alloc_size).setSegmentUuid(ByteString.copyFrom(uuid))
					.setExtraFee(BytesHelper.bigIntegerToByteString(bytePerCost.multiply(BigInteger.valueOf(segmentSize))));

			// Scans each account at most once, starting at (step + randSeed) mod count, and stops
			// once replicas+1 miners are chosen.
			for (int cc = 0; cc < accounts.size() && segment.getMinersAddressCount() <= nodeInfo.getReplicas(); cc++) {
				int realIdx = Math.floorMod(step + cc + randSeed, accounts.size());
				// Skips miners that already hold the per-miner segment limit.
				if (segmentsPerMiner[realIdx] < maxSegmentsPerMiner) {
					ByteAddrAccount ba = accounts.get(realIdx);
					BigInteger freeSpace = ba.getAccount().getVolTotal().get()
							.subtract(ba.getAccount().getVolUsed().get());
					// 找到符合空间的节点
					if (freeSpace.compareTo(BigInteger.valueOf(EVFileUtils.calcEVStoreSize(segmentSize))) >= 0) {
						ByteString minerAddr = ByteString.copyFrom(ba.getAddr());
						String uri = nodesUriByAddr.get(minerAddr);
						ByteString pubkey = ba.getAccount().getEvfsValue().getMinerPubKey();
						// Requires the miner to be online, with a URI, and to have a non-empty
						// public key.
						if (!StringUtils.isBlank(uri) && pubkey != null && !pubkey.isEmpty()) {// 在线，再添加
							segment.addMinersAddress(minerAddr);
							if (!listedUriByAddr.containsKey(minerAddr)) {
								oret.addMinerAddr(minerAddr).addMinerUri(uri).addMinerPubKeys(pubkey);
								listedUriByAddr.put(minerAddr, uri);
							}
							segmentsPerMiner[realIdx]++;
						}
					}
				}
			}

			// Each segment needs the original plus every replica on distinct miners. Fewer fails
			// the whole request.
			if (segment.getMinersAddressCount() <= nodeInfo.getReplicas()) {
				throw new EVRequestException("not enough free space node[" + segment.getMinersAddressCount()
						+ "] for replica[" + nodeInfo.getReplicas() + "]");
			}
			// With 2 replicas and 5 nodes, step grows by 2 per segment. An empty node map never
			// reaches here, because a segment with no miners fails the check above.
			step += (nodeInfo.getReplicas() % nodesUriByAddr.size());
			oret.addSegments(segment);
			nodeIndex++;
		}
	}

	/**
	 * Prints segment arithmetic for a sample size: 81224 over 3 slices gives 27074, the remainder
	 * 2 raises it to 27076, and the ceiling of the division gives 3 slices again.
	 */
	public static void main(String[] args) {
		int filesize = 81224;
		int slice = 3;
		int segment = filesize / slice;
		System.out.println(segment + ",mode=" + filesize);
		segment += filesize % slice;
		System.out.println(segment);
		System.out.println("slice=" + filesize * 1.0 / segment);
		System.out.println("slice=" + (int) Math.ceil(1.0 * filesize / segment));
	}

}
