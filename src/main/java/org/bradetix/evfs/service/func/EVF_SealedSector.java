/*
 * Accepts a miner's proof of sealed blank sectors for an EVFS token and turns the sealed bytes
 * into token balance. exec checks that the referenced block exists and verifies the zk-SNARK proof
 * natively. It then checks that the claimed bytes form whole sectors whose blank-sector root for
 * that block matches the proof root. After that it locks main balance in proportion to the bytes
 * and registers the miner. Finally it writes a mining log and credits the miner's sub-account and
 * the token's supply and volume.
 */
package org.bradetix.evfs.service.func;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.evfs.jni.ZKProof;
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
import org.bradetix.mcore.model.Block;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVF_SealedSector extends EVFunc {
    private static final Logger log = LoggerFactory.getLogger(EVF_SealedSector.class);

    public EVF_SealedSector(MCoreServices mcore, EVFileService fileService, Token20Impl token20Impl) {
        super(mcore, fileService, token20Impl);
    }

    @Override
    public void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts,
            PocEvfs.ContractEVFS contract, Transaction.TransactionBody body) {
        // Exactly one to-address, the token, is accepted; otherwise the transaction is marked
        // invalid and nothing is loaded.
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

        // Serial execution keeps seals on the same token from running concurrently, as each one
        // updates the token's miner list, balance, supply and volume.
        txw.setParrallelExec(false);// token one by one.

    }

    @Override
    public ByteString exec(PocEvfs.ContractEVFS contract, AccountInfoWrapper sender, TransactionInfoWrapper txinfo,
            ApplyBlockContext context) throws TransactionParameterInvalidException {

        ByteString tokenAddress = contract.getTos(0);
        byte[] minerAddr = sender.getInfo().getAddress().toByteArray();

        RCEVFSAccountWrapper tokenAccount = (RCEVFSAccountWrapper) context.getAccounts().get(tokenAddress);
        TokenEVFSSubAccount mineAccount = (TokenEVFSSubAccount) sender.getSubAccounts().get(tokenAddress);

        ZKProof proof = new ZKProof(contract.getProofs().toByteArray(), mcore.getCrypto());

        Block.BlockInfo block = mcore.getChainHandler().getBlockByHash(contract.getBlockHash().toByteArray());
        if (block == null) {
            throw new TransactionParameterInvalidException(
                    "block not found. for tx=" + mcore.getCrypto().bytesToHexStr(contract.getBlockHash().toByteArray()));
        }
        log.info("try to verify proof tx="
                + mcore.getCrypto().bytesToHexStr(txinfo.getTxinfo().getHash().toByteArray()));
        // Verification runs through the native Merklezksnark binding; only after it passes is the
        // proof root compared with the expected blank-sector root.
        if (!Merklezksnark.verify(proof)) {
            throw new TransactionParameterInvalidException("proof verify error");
        }

        BigInteger mineByte = BytesHelper.bytesToBigInteger(contract.getValues(0).toByteArray());
        // the claimed bytes must be the blank sectors of this block that the proof's root stands for
        int sectorCount = mineByte.divide(EVConfig.BI_SECTOR_BYTE_SIZE).intValue();
        // Integer division drops any remainder, so multiplying back rejects byte counts that are
        // not whole sectors: with sector size S, 3S+1 bytes gives 3 sectors, 3S differs from 3S+1,
        // and the transaction fails.
        if (!EVConfig.BI_SECTOR_BYTE_SIZE.multiply(BigInteger.valueOf(sectorCount)).equals(mineByte) || !proof.getRootHash()
                .equals(fileService.blankSectorsRootHash(contract.getBlockHash().toByteArray(), sectorCount))) {
            throw new TransactionParameterInvalidException("proof root verify error");
        }

        BigInteger lockTokenPerByte = BytesHelper
                .bytesToBigInteger(tokenAccount.getEvfsToken().getPfandPerByte().toByteArray());

        // The locked amount is bytes times the token's PfandPerByte rate, e.g. 1000 bytes at 5 per
        // byte lock 5000; it is taken from the sender's main balance and credited to the token
        // account below.
        BigInteger lockToken = mineByte.multiply(lockTokenPerByte);
        if (sender.zeroSubCheckAndGet(lockToken).signum() < 0) {
            throw new TransactionParameterInvalidException(
                    "balance of the sender is not enough to lock token ,need:0x" + lockToken.toString(16)
                            + " have:" + sender.getBalance());
        }
        // Any failure from appendMiner is logged with its cause and rethrown as a parameter error
        // naming the miner address.
        try {
            tokenAccount.appendMiner(minerAddr, mineAccount.getEvfsValue().getMinerPubKey());
        } catch (Exception e) {
            log.error("error in append miner",e);
            throw new TransactionParameterInvalidException(
                    "error in append miner:addr="
                            + mcore.getCrypto().bytesToHexStr(minerAddr));
        }

        log.info("sealedBankSector, bytes=" + mineByte.toString(10) + ",lockedToken=" + lockToken.toString()
                + ",miner=" + mcore.getCrypto().bytesToHexStr(sender.getInfo().getAddress().toByteArray()));

        PocEvfs.MineCoinLog.Builder mlog = PocEvfs.MineCoinLog.newBuilder();
        mlog.setSectorCount(
                BytesHelper.bytesToBigInteger(contract.getValues(0).toByteArray()).divide(EVConfig.BI_SECTOR_BYTE_SIZE)
                        .intValue());
        mlog.setLockedToken(BytesHelper.bigIntegerToByteString(lockToken));
        mlog.setStartBlock(context.getBlockInfo().getHeader().getHeight());
        // The release height is the current block height plus the token's release period, e.g.
        // height 100 with period 50 gives 150; the real release height starts at -1.
        mlog.setReleaseBlock(
                tokenAccount.getEvfsToken().getReleasedPeriod() + context.getBlockInfo().getHeader().getHeight());
        mlog.setRealReleasedBlock(-1l);
        mineAccount.addLogger(mlog);
        // The miner's sub-account balance and total volume, and the token's supply and total
        // volume, all grow by the same sealed byte count.
        mineAccount.addAndGet(mineByte);
        mineAccount.addVolTotal(mineByte);

        tokenAccount.addAndGet(lockToken);
        tokenAccount.addAndGetTotalSupply(mineByte);
        tokenAccount.addAndGetVolTotal(mineByte);
        tokenAccount.setDirty(true);
        sender.setDirty(true);
        tokenAccount.increAndGetNonce();
        // When the sender is this node's own miner address, the file service is told that its
        // local seal was accepted.
        if (sender.getInfo().getAddress().equals(fileService.getMiner_address())) {
            log.info(" get local sealed tx success!");
            fileService.sealedSector();
        }
        // The file service's miner set is added to or updated for this token with the miner's
        // updated sub-account.
        fileService.getMinersSet().addOrUpdateMiner(tokenAddress, mineAccount);
      
        return ByteString.copyFrom(BytesHelper.longToBytes(mlog.getLogid()));
    }
}
