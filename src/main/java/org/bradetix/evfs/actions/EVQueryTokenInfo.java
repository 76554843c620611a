/*
 * Answers a storage-token query: it finds the token account by address (or by symbol, when no
 * address is given), then fills a response with token info, supply, volume totals and one page of
 * miner entries. onPBPacket reads accounts through fsService's account handler and wraps them in
 * RCEVFSAccountWrapper. It turns volume figures into text through getHumanReadable. Each path
 * calls handler.onFinished exactly once: retCode 0 on success, and -1 when the service is not
 * ready, the token is missing or an exception is thrown.
 */
package org.bradetix.evfs.actions;

import static org.bradetix.mcore.tools.bytes.BytesHelper.bigIntegerToByteString;
import static org.bradetix.mcore.tools.bytes.BytesHelper.bigIntegerToBytes;

import com.google.protobuf.ByteString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.apache.commons.lang3.StringUtils;
import org.bradetix.evfs.service.EVFileService;
import org.bradetix.evfs.service.MemoryMinerInfo;
import org.bradetix.evfs.service.RCEVFSAccountWrapper;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.ReqStorageDomain;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.RespStorageDomain;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.TokenEVFSValue;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.handler.ChainHandler;
import org.bradetix.mcore.handler.TransactionHandler;
import org.bradetix.mcore.model.Account.AccountInfo;
import org.bradetix.mcore.tools.bytes.BytesHelper;

@Data
@NActorProvider
@Slf4j
public class EVQueryTokenInfo extends SessionModules<ReqStorageDomain> {
	/**
	 * The four handlers are injected by the actor framework by name, in global scope.
	 */
	@ActorRequire(name = "bc_chain", scope = "global")
	ChainHandler blockChainHelper;

	@ActorRequire(name = "bc_transaction", scope = "global")
	TransactionHandler transactionHandler;

	@ActorRequire(name = "bc_crypto", scope = "global")
	ICryptoHandler crypto;

	@ActorRequire(name = "evfs_fileservice", scope = "global")
	EVFileService fsService;

	@Override
	public String[] getCmds() {
		// This module answers only the QUS command.
		return new String[] { PocEvfs.ActionCMD.QUS.name() };
	}

	@Override
	public String getModule() {
		return PocEvfs.ActionModule.POC.name();
	}

	@Override
	public void onPBPacket(final FramePacket pack, final ReqStorageDomain pb, final CompleteHandler handler) {
		RespStorageDomain.Builder oret = RespStorageDomain.newBuilder();
		try {
			// If the service is null or not ready, the request gets retCode -1 and no account is
			// looked up.
			if (fsService == null || !fsService.isReady()) {
				oret.setRetCode(-1).setRetMessage("fs not ready.");
			} else {

				ByteString addr = pb.getAddress();

				// no address given: resolve the token address through its symbol
				if (addr.isEmpty() && StringUtils.isNotBlank(pb.getSymbol())) {
					// The symbol maps to a name-token account whose extData holds the real token
					// address. If that account is missing or its extData is empty, addr stays
					// empty and is still passed to the lookup below.
					byte evNametokenAddr[] = fsService.symbol2Addr(pb.getSymbol());

					AccountInfo.Builder nameToken = this.fsService.getMcore().getAccountHandler()
							.getAccount(evNametokenAddr);
					if (nameToken != null && !nameToken.getExtData().isEmpty()) {
						addr = ByteString.copyFrom(nameToken.getExtData().toByteArray());
					}
				}
				// A null account is reported as "error token not found" rather than thrown.
				AccountInfo.Builder acct = fsService.getMcore().getAccountHandler().getAccount(addr);
				if (acct != null) {
					RCEVFSAccountWrapper evfsAccount = new RCEVFSAccountWrapper(acct);

					oret.setInfo(evfsAccount.getEvfsToken());
					oret.setLocalInfo(fsService.getFsIdx());

					BigInteger totalSupply = evfsAccount.getTotalSupply().get();
					BigInteger volTotal = evfsAccount.getVolTotal().get();
					BigInteger volUsed = evfsAccount.getVolUsed().get();
					BigInteger volLocked = evfsAccount.getVolLocked().get();

					oret.setTotalSupply(ByteString.copyFrom(bigIntegerToBytes(totalSupply)));
					// TotalLocked is filled from the account balance, while VolLocked carries the
					// separate locked-volume counter.
					oret.setTotalLocked(ByteString.copyFrom(bigIntegerToBytes(evfsAccount.getBalance())));
					oret.setVolTotal(BytesHelper.bigIntegerToByteString(volTotal));
					oret.setVolUsed(BytesHelper.bigIntegerToByteString(volUsed));
					oret.setVolLocked(BytesHelper.bigIntegerToByteString(volLocked));
					// The human-readable strings come from a round trip through bytes, matching
					// the getHumanReadable signature.
					oret.setVolTotalH(getHumanReadable(bigIntegerToBytes(volTotal)));
					oret.setVolUsedH(getHumanReadable(bigIntegerToBytes(volUsed)));
					oret.setVolLockedH(getHumanReadable(bigIntegerToBytes(volLocked)));

					MemoryMinerInfo miners = fsService.getMinersSet().getMinerInfo(addr);
					if (miners != null) {
						List<MemoryMinerInfo.ByteAddrAccount> accounts = miners.getSortedByAddress();
						// A page count of zero or less means every remaining miner from the skip
						// offset onward. For example, with skip=2, pagecount=3 and 4 miners, the
						// loop visits indexes 2 and 3, so it returns two entries.
						int count = pb.getMinerPagecount();
						if (count <= 0) {
							count = accounts.size();
						}
						// Both bounds are needed: the page end is skip+count, but the list may end
						// first.
						for (int cc = pb.getMinerSkip(); cc < count + pb.getMinerSkip() && cc < accounts.size(); cc++) {
							MemoryMinerInfo.ByteAddrAccount ba = accounts.get(cc);
							oret.addMiners(RespStorageDomain.MinerInfo.newBuilder().setAddress(ba.getAccount().getAccount().getInfo().getAddress())
									.setMinersInfo(TokenEVFSValue.newBuilder()
											.setVolTotal(BytesHelper.bigIntegerToByteString(ba.getAccount().getVolTotal().get()))
											.setMinecoinLogLockcount(ba.getAccount().getLogCount())
											.setMinecoinLogReleasedcount(ba.getAccount().getReleasedLogCounter().get())
											.setVolUsed(bigIntegerToByteString(ba.getAccount().getVolUsed().get()))));
						}
					}
					oret.setRetCode(0).setRetMessage("success");
				} else {
					oret.setRetCode(-1).setRetMessage("error token not found");
				}
			}

		} catch (Exception e) {
			log.debug("error in create tx:", e);
			// Clearing drops any fields filled before the failure, so the error reply carries only
			// the code and message.
			oret.clear();
			oret.setRetCode(-1);
			// getMessage can be null, so the message falls back to the exception's toString.
			oret.setRetMessage(StringUtils.defaultString(e.getMessage(), e.toString()));
			// This reply is sent here and the method returns, so the onFinished call at the end
			// never runs a second time.
			handler.onFinished(PacketHelper.toPBReturn(pack, oret.build()));
			return;
		}
		handler.onFinished(PacketHelper.toPBReturn(pack, oret.build()));
	}

	// "B", "K", "M", "G", "T", "P"
	public static String getHumanReadable(byte bb[]) {
		// Values are compared against powers of 1024. Below 1024 the integer is printed with " B".
		// Anything larger is divided by the largest power not exceeding it, rounded HALF_UP to two
		// decimals, and given K, M, G, T or P with no space. For example, 106392 / 1024 =
		// 103.898…, which gives "103.90K".
		BigDecimal bi = new BigDecimal(BytesHelper.bytesToBigInteger(bb));
		BigDecimal mul = BigDecimal.valueOf(1024);
		if (bi.compareTo(mul.pow(1)) < 0) {
			return bi.toPlainString() + " B";
		} else if (bi.compareTo(mul.pow(2)) < 0) {
			return bi.divide(mul.pow(1), 2, RoundingMode.HALF_UP).toPlainString() + "K";
		} else if (bi.compareTo(mul.pow(3)) < 0) {
			return bi.divide(mul.pow(2), 2, RoundingMode.HALF_UP).toPlainString() + "M";
		} else if (bi.compareTo(mul.pow(4)) < 0) {
			return bi.divide(mul.pow(3), 2, RoundingMode.HALF_UP).toPlainString() + "G";
		} else if (bi.compareTo(mul.pow(5)) < 0) {
			return bi.divide(mul.pow(4), 2, RoundingMode.HALF_UP).toPlainString() + "T";
		} else {
			return bi.divide(mul.pow(5), 2, RoundingMode.HALF_UP).toPlainString() + "P";
		}
	}

	/**
	 * Prints sample conversions, including negative inputs, to show how getHumanReadable formats
	 * them.
	 */
	public static void main(String[] args) {
		System.out.println(getHumanReadable(BytesHelper.longToBytes(-1023)));
		System.out.println(getHumanReadable(BytesHelper.longToBytes(106392)));
		System.out.println(getHumanReadable(BytesHelper.longToBytes(108839016)));
		System.out.println(getHumanReadable(BytesHelper.longToBytes(-326836328)));
		System.out.println(getHumanReadable(BytesHelper.longToBytes(327049216)));
	}
}
