// Stands in for the host's RC20 token actuator (type 2): prints a token and credits its first holders.
package org.bradetix.mcore.actuators.tokens.impl20;

import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.mcore.actuator.IActuator;
import org.bradetix.mcore.actuator.exception.TransactionParameterInvalidException;
import org.bradetix.mcore.actuators.tokencontracts20.TokensContract20;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.tools.bytes.BytesHelper;

/**
 * Type 2 actuator: execute parses the code data as an RC20 contract. createContract names the
 * token account by the first 20 bytes of sha3 over the sender address and transaction hash. It
 * throws when that account exists or when tos and values differ in count, and adds each value to
 * the holder's balance stored under the token address. Preload and prepare do nothing.
 */
public class Token20Impl implements IActuator {
	MCoreServices mcore;

	public Token20Impl(MCoreServices mcore) {
		this.mcore = mcore;
	}

	/** Makes the token account holding the contract and credits each tos[i] with values[i]; returns its address. */
	public ByteString createContract(AccountInfoWrapper sender, TransactionInfoWrapper txinfo, ApplyBlockContext context,
			TokensContract20.ContractRC20 contract) {
		if (contract.getTosCount() != contract.getValuesCount()) {
			throw new TransactionParameterInvalidException("tos and values differ in count");
		}
		byte[] seed = BytesHelper.appendBytes(sender.getInfo().getAddress().toByteArray(), txinfo.getTxinfo().getHash().toByteArray());
		ByteString tokenAddr = ByteString.copyFrom(Arrays.copyOf(mcore.getCrypto().sha3(seed), 20));
		if (mcore.getAccountHandler().getAccount(tokenAddr) != null) {
			throw new TransactionParameterInvalidException("token address exists");
		}
		AccountInfoWrapper token = new AccountInfoWrapper(
				Account.AccountInfo.newBuilder().setAddress(tokenAddr).setExtData(contract.toByteString()));
		token.setDirty(true);
		context.getAccounts().put(tokenAddr, token);
		for (int i = 0; i < contract.getTosCount(); i++) {
			AccountInfoWrapper holder = context.getAccounts().computeIfAbsent(contract.getTos(i),
					addr -> mcore.getAccountHandler().getAccountOrCreate(addr));
			holder.loadStorageTrie(mcore.getStateTrie());
			TokensContract20.TokenRC20Value.Builder value = TokensContract20.TokenRC20Value.newBuilder();
			byte[] old = holder.getStorage(tokenAddr.toByteArray());
			try {
				if (old != null) {
					value.mergeFrom(old);
				}
			} catch (Exception e) {
				throw new TransactionParameterInvalidException("bad token value of holder");
			}
			value.setBalance(BytesHelper.bigIntegerToByteString(BytesHelper.bytesToBigInteger(value.getBalance().toByteArray())
					.add(BytesHelper.bytesToBigInteger(contract.getValues(i).toByteArray()))));
			holder.putStorage(tokenAddr.toByteArray(), value.build().toByteArray());
		}
		return tokenAddr;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean needSignature() {
		return true;
	}

	@Override
	public void onVerifySignature(TransactionInfoWrapper txinfo) throws Exception {
		mcore.getActuactorHandler().verifySignature(txinfo.getTxinfo());
	}

	@Override
	public void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts) {
	}

	@Override
	public void prepareExecute(AccountInfoWrapper sender, TransactionInfoWrapper txinfo) throws Exception {
	}

	@Override
	public ByteString execute(AccountInfoWrapper sender, TransactionInfoWrapper txinfo, ApplyBlockContext context) throws Exception {
		return createContract(sender, txinfo, context,
				TokensContract20.ContractRC20.parseFrom(txinfo.getTxinfo().getBody().getCodeData()));
	}
}
