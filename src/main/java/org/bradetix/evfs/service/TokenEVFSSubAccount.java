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
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.tools.bytes.BytesHelper;

/**
 * One account's share of one token, kept in the account's storage under the token address: the token balance, and
 * the EVFS value (volume, miner public key, log counts) as its ext data. Mine-coin logs and requested nodes lie beside
 * it, under the token address followed by the log id or the node uid.
 */
@Slf4j
@Getter
public class TokenEVFSSubAccount {
	ICryptoHandler crypto;
	AccountInfoWrapper account;
	ByteString tokenAddr;
	TokensContract20.TokenRC20Value.Builder value;
	PocEvfs.TokenEVFSValue.Builder evfsValue = PocEvfs.TokenEVFSValue.newBuilder();
	AtomicReference<BigInteger> volTotal;
	AtomicReference<BigInteger> volUsed;
	AtomicInteger releasedLogCounter;

	public TokenEVFSSubAccount(ICryptoHandler crypto, AccountInfoWrapper account, ByteString tokenAddr,
			TokensContract20.TokenRC20Value.Builder value) {
		this.crypto = crypto;
		this.account = account;
		this.tokenAddr = tokenAddr;
		this.value = value;
		try {
			evfsValue.mergeFrom(value.getExtDatas());
		} catch (InvalidProtocolBufferException e) {
			log.error("error in parse evfs value", e);
		}
		volTotal = new AtomicReference<>(bytesToBigInteger(evfsValue.getVolTotal().toByteArray()));
		volUsed = new AtomicReference<>(bytesToBigInteger(evfsValue.getVolUsed().toByteArray()));
		releasedLogCounter = new AtomicInteger(evfsValue.getMinecoinLogReleasedcount());
	}

	public BigInteger getBalance() {
		return bytesToBigInteger(value.getBalance().toByteArray());
	}

	public int getLogCount() {
		return evfsValue.getMinecoinLogLockcount();
	}

	public synchronized void setMinerPubKey(byte[] pubKey) {
		evfsValue.setMinerPubKey(ByteString.copyFrom(pubKey));
		save();
	}

	public synchronized BigInteger addAndGet(BigInteger amount) {
		BigInteger balance = getBalance().add(amount);
		value.setBalance(bigIntegerToByteString(balance));
		save();
		return balance;
	}

	/**
	 * Takes the tokens only when the balance covers them; returns the balance that would be left.
	 */
	public synchronized BigInteger zeroSubCheckAndGet(BigInteger amount) {
		BigInteger balance = getBalance().subtract(amount);
		if (balance.signum() >= 0) {
			value.setBalance(bigIntegerToByteString(balance));
			save();
		}
		return balance;
	}

	synchronized BigInteger addAndSave(AtomicReference<BigInteger> volume, BigInteger bytes) {
		BigInteger ret = volume.accumulateAndGet(bytes, BigInteger::add);
		save();
		return ret;
	}

	public BigInteger addVolTotal(BigInteger bytes) {
		return addAndSave(volTotal, bytes);
	}

	public BigInteger addVolUsed(BigInteger bytes) {
		return addAndSave(volUsed, bytes);
	}

	/**
	 * Numbers the log after the ones already kept and keeps it.
	 */
	public synchronized void addLogger(PocEvfs.MineCoinLog.Builder mlog) {
		mlog.setLogid(getLogCount() + 1);
		evfsValue.setMinecoinLogLockcount(getLogCount() + 1);
		account.putStorage(BytesHelper.appendBytes(tokenAddr.toByteArray(), BytesHelper.longToBytes(mlog.getLogid())),
				mlog.build().toByteArray());
		save();
	}

	/**
	 * Keeps the requested node under a uid made of the account, its nonce and the node; returns the uid.
	 */
	public synchronized ByteString appendReqPutLog(PocEvfs.EVNode evnode) {
		byte[] uid = crypto.sha3(BytesHelper.appendBytes(account.getInfo().getAddress().toByteArray(),
				BytesHelper.appendBytes(BytesHelper.intToBytes(account.getNonce()), evnode.toByteArray())));
		account.putStorage(BytesHelper.appendBytes(tokenAddr.toByteArray(), uid), evnode.toByteArray());
		return ByteString.copyFrom(uid);
	}

	void save() {
		evfsValue.setVolTotal(bigIntegerToByteString(volTotal.get())).setVolUsed(bigIntegerToByteString(volUsed.get()))
				.setMinecoinLogReleasedcount(releasedLogCounter.get());
		value.setExtDatas(evfsValue.build().toByteString());
		account.putStorage(tokenAddr.toByteArray(), value.build().toByteArray());
	}
}
