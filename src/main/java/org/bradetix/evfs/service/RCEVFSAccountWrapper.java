package org.bradetix.evfs.service;

import static org.bradetix.mcore.tools.bytes.BytesHelper.bigIntegerToByteString;
import static org.bradetix.mcore.tools.bytes.BytesHelper.bytesToBigInteger;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokencontracts20.TokensContract20;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.tools.bytes.BytesHelper;

/**
 * A token's account. Its ext data holds the RC20 contract, whose ext data holds the EVFS info with the token's
 * figures; every change of a figure is written back there. Miner i+1's address lies in storage under intToBytes(i + 1),
 * and its public key under its address. Sealed blank space counts into both the total and the free volume.
 */
@Slf4j
@Getter
public class RCEVFSAccountWrapper extends AccountInfoWrapper {
	TokensContract20.ContractRC20 tokeninfo = TokensContract20.ContractRC20.getDefaultInstance();
	PocEvfs.TokenEVFSInfo.Builder evfsToken = PocEvfs.TokenEVFSInfo.newBuilder();
	AtomicReference<BigInteger> totalSupply;
	AtomicReference<BigInteger> volTotal;
	AtomicReference<BigInteger> volUsed;
	AtomicReference<BigInteger> volLocked;
	AtomicReference<BigInteger> volFree;
	AtomicInteger minerCount;

	public RCEVFSAccountWrapper(Account.AccountInfo.Builder info) {
		super(info);
		try {
			tokeninfo = TokensContract20.ContractRC20.parseFrom(info.getExtData());
			evfsToken.mergeFrom(tokeninfo.getExtDatas());
		} catch (InvalidProtocolBufferException e) {
			log.error("not an evfs token account", e);
		}
		totalSupply = new AtomicReference<>(bytesToBigInteger(evfsToken.getTotalSupply().toByteArray()));
		volTotal = new AtomicReference<>(bytesToBigInteger(evfsToken.getVolTotal().toByteArray()));
		volUsed = new AtomicReference<>(bytesToBigInteger(evfsToken.getVolUsed().toByteArray()));
		volLocked = new AtomicReference<>(bytesToBigInteger(evfsToken.getVolLocked().toByteArray()));
		volFree = new AtomicReference<>(bytesToBigInteger(evfsToken.getVolFree().toByteArray()));
		minerCount = new AtomicInteger(evfsToken.getMinerCount());
	}

	synchronized BigInteger addAndSave(AtomicReference<BigInteger> figure, BigInteger value) {
		BigInteger ret = figure.accumulateAndGet(value, BigInteger::add);
		save();
		return ret;
	}

	public BigInteger addAndGetTotalSupply(BigInteger value) {
		return addAndSave(totalSupply, value);
	}

	public BigInteger addAndGetVolTotal(BigInteger value) {
		volFree.accumulateAndGet(value, BigInteger::add);
		return addAndSave(volTotal, value);
	}

	public BigInteger addAndGetVolUsed(BigInteger value) {
		return addAndSave(volUsed, value);
	}

	public BigInteger addAndGetVolLocked(BigInteger value) {
		return addAndSave(volLocked, value);
	}

	public BigInteger addAndGetLockedSpace(BigInteger value) {
		return addAndGetVolLocked(value);
	}

	public BigInteger addAndGetFreeSpace(BigInteger value) {
		return addAndSave(volFree, value);
	}

	/**
	 * Takes the space only when enough is free; returns the free space that would be left.
	 */
	public synchronized BigInteger zeroSubCheckAndGetFreeSpace(BigInteger value) {
		BigInteger left = volFree.get().subtract(value);
		if (left.signum() >= 0) {
			volFree.set(left);
			save();
		}
		return left;
	}

	/**
	 * Adds the miner once; needs the storage loaded.
	 */
	public synchronized void appendMiner(byte[] minerAddr, ByteString pubKey) {
		if (getStorage(minerAddr) == null) {
			putStorage(BytesHelper.intToBytes(minerCount.incrementAndGet()), minerAddr);
			putStorage(minerAddr, pubKey.toByteArray());
			save();
		}
	}

	void save() {
		evfsToken.setTotalSupply(bigIntegerToByteString(totalSupply.get())).setVolTotal(bigIntegerToByteString(volTotal.get()))
				.setVolUsed(bigIntegerToByteString(volUsed.get())).setVolLocked(bigIntegerToByteString(volLocked.get()))
				.setVolFree(bigIntegerToByteString(volFree.get())).setMinerCount(minerCount.get());
		info.setExtData(tokeninfo.toBuilder().setExtDatas(evfsToken.build().toByteString()).build().toByteString());
		setDirty(true);
	}
}
