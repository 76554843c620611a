/*
 * Handles a storage put request against an EVFS token. preloadAccounts requires exactly one target
 * token, loads its account with storage trie into the shared account map, and allows parallel
 * execution. exec reserves volume on the token, charges the sender's token sub-account for the
 * size and its main balance for a per-byte extra fee. When a later charge fails, it undoes the
 * earlier deductions. If every charge succeeds, it records the request in the sender's put log and
 * returns the log id.
 */
package org.bradetix.evfs.service.func;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.evfs.service.EVFileService;
import org.bradetix.evfs.service.RCEVFSAccountWrapper;
import org.bradetix.evfs.service.TokenEVFSSubAccount;
import org.bradetix.mcore.actuator.exception.TransactionParameterInvalidException;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokens.impl20.Token20Impl;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVF_EVNodePut extends EVFunc {
    private static final Logger log = LoggerFactory.getLogger(EVF_EVNodePut.class);

    public EVF_EVNodePut(MCoreServices mcore, EVFileService fileService, Token20Impl token20Impl) {
        super(mcore, fileService, token20Impl);
    }

    @Override
    public void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts,
            PocEvfs.ContractEVFS contract, Transaction.TransactionBody body) {
        // The single to-address is the token; any other count marks the transaction invalid and
        // returns before any account is loaded.
        if (contract.getTosCount() != 1) {
            txw.setTxInvalid("token address not set correct[" + contract.getTosCount() + "].");
            return;
        }
        // load account
        // load token account
        Account.AccountInfo.Builder tokenAcct = mcore.getAccountHandler().getAccount(contract.getTos(0));
        RCEVFSAccountWrapper tokenActinfo = new RCEVFSAccountWrapper(tokenAcct);
        tokenActinfo.loadStorageTrie(mcore.getStateTrie());
        accounts.put(contract.getTos(0), tokenActinfo);
        loadEVFSAccounts(txw, body.getAddress(), contract.getTos(0), accounts);
        txw.setParrallelExec(true);

    }

    @Override
    public ByteString exec(PocEvfs.ContractEVFS contract, AccountInfoWrapper sender, TransactionInfoWrapper txinfo,
            ApplyBlockContext context) throws TransactionParameterInvalidException {

        ByteString tokenAddress = contract.getTos(0);

        RCEVFSAccountWrapper tokenAccount = (RCEVFSAccountWrapper) context.getAccounts().get(tokenAddress);
        TokenEVFSSubAccount fromAccount = (TokenEVFSSubAccount) sender.getSubAccounts().get(tokenAddress);
        // Required size counts the allocation once plus once per replica, e.g. alloc size 1000
        // with 2 replicas needs 3000.
        BigInteger requireSize = BigInteger.valueOf(contract.getEvNode().getAllocSize())
                .multiply(BigInteger.valueOf(1 + contract.getEvNode().getReplicas()));

        if (tokenAccount.zeroSubCheckAndGetFreeSpace(requireSize).signum() < 0) {
            throw new TransactionParameterInvalidException(
                    "volume not enough, free = " + tokenAccount.getVolFree().get().toString() + ",require="
                            + contract.getEvNode().getNodeSize() + ",sectsize=" + requireSize);

        }
        // If the token balance is short, the free space taken at the previous check is added back
        // before throwing, so the failed request leaves the token volume as it was.
        if (fromAccount.zeroSubCheckAndGet(requireSize).signum() < 0) {
            tokenAccount.addAndGetFreeSpace(requireSize);
            throw new TransactionParameterInvalidException(
                    " token balance not enough , total need:" + requireSize.toString() + ", account.bal="
                            + fromAccount.getBalance()
            );
        }
        // Extra fee is the required size times the per-byte fee, e.g. 3000 times 2 gives 6000,
        // charged to the sender's main account; on failure both earlier deductions are restored.
        BigInteger bytePerCost = BytesHelper.bytesToBigInteger(contract.getEvNode().getExtraFeePerByte().toByteArray());
        BigInteger extraCost = requireSize.multiply(bytePerCost);
        if (fromAccount.getAccount().zeroSubCheckAndGet(extraCost).signum() < 0) {
            fromAccount.addAndGet(requireSize);
            tokenAccount.addAndGetFreeSpace(requireSize);
            throw new TransactionParameterInvalidException(" main balance not enough for extra fee , total need:"
                    + extraCost.toString() + ", account.bal=" + fromAccount.getAccount().getBalance());

        }
        // Once all charges succeed, the fee is credited to the token account, the required size
        // moves to its locked volume, and both accounts are marked dirty so they are persisted.
        ByteString appenduid = fromAccount.appendReqPutLog(contract.getEvNode());
        tokenAccount.addAndGet(extraCost);
        tokenAccount.addAndGetVolLocked(requireSize);
        tokenAccount.setDirty(true);
        sender.setDirty(true);
        tokenAccount.increAndGetNonce();

        return appenduid;
    }
}
