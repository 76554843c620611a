/*
 * Creates an EVFS token. It rejects a symbol whose derived name-token address already holds an
 * account. It charges the sender a construction cost when that cost is above the RC20 print cost.
 * It then builds an RC20 printable-construct contract whose ext data carries the EVFS settings,
 * with defaults filled in. Token20Impl creates the token from that contract, and the returned
 * address is recorded both in a name-token account at the symbol's address and in the file
 * service's name list.
 */
package org.bradetix.evfs.service.func;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.service.EVFileService;
import org.bradetix.mcore.actuator.exception.TransactionParameterInvalidException;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokencontracts20.TokensContract20;
import org.bradetix.mcore.actuators.tokens.impl.TConfig;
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

public class EVF_CreateContract extends EVFunc {
    private static final Logger log = LoggerFactory.getLogger(EVF_CreateContract.class);

    public EVF_CreateContract(MCoreServices mcore, EVFileService fileService, Token20Impl token20Impl) {
        super(mcore, fileService, token20Impl);
    }

    /**
     * Loads no accounts ahead of time and marks the transaction for serial execution; exec reads
     * and creates the name-token account through the account handler itself.
     */
    @Override
    public void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts,
            PocEvfs.ContractEVFS contract, Transaction.TransactionBody body) {
        txw.setParrallelExec(false);

    }

    @Override
    public ByteString exec(PocEvfs.ContractEVFS contract, AccountInfoWrapper sender, TransactionInfoWrapper txinfo,
            ApplyBlockContext context) throws TransactionParameterInvalidException {
        // The symbol maps to a fixed address whose account serves as the name record, so an
        // existing account there means the symbol is taken and the transaction fails before
        // anything is charged.
        byte[] evNametokenAddr = fileService.symbol2Addr(contract.getSymbol());
        Account.AccountInfo.Builder nameToken = mcore.getAccountHandler().getAccount(evNametokenAddr);
        if (nameToken != null) {
            throw new TransactionParameterInvalidException(
                    "evfs token name exists" + contract.getSymbol() + ",address="
                            + mcore.getCrypto().bytesToHexStr(nameToken.getAddress().toByteArray()));
        }
        // The sender is charged CONSTRUCT_COST only when it exceeds TConfig.PRINT_RC20_COST; a
        // negative result from the check is treated as an insufficient balance.
        if (EVConfig.CONSTRUCT_COST.compareTo(TConfig.PRINT_RC20_COST) > 0) {
            if (sender.zeroSubCheckAndGet(EVConfig.CONSTRUCT_COST).signum() < 0) {
                throw new TransactionParameterInvalidException(
                        "balance of the sender is not enough,to print token ,need:" + TConfig.PRINT_RC20_COST);
            }
        }

        TokensContract20.ContractRC20.Builder crc20 = TokensContract20.ContractRC20.newBuilder();
        crc20.setSymbol(contract.getSymbol());
        crc20.setName(contract.getName());
        crc20.setExtDatas(contract.getExtDatas());
        crc20.setFunction(TokensContract20.ContractRC20.Function20.CONSTRUCT_PRINTABLE);
        crc20.setFrom(contract.getFrom());
        crc20.addAllTos(contract.getTosList());
        crc20.addAllValues(contract.getValuesList());
        crc20.addAllManagers(contract.getManagersList());
        // The caller's EVFS info is copied into a builder so defaults can be applied; each of the
        // three sizing fields left at zero takes its EVConfig default, while nonzero values are
        // kept.
        PocEvfs.TokenEVFSInfo.Builder evfsInfo = contract.getEvfsInfo().toBuilder();
        if (!contract.getExtDatas().isEmpty()) {
            evfsInfo.setExtData(contract.getExtDatas());
        }
        if (evfsInfo.getMinFreeMb() == 0) {
            evfsInfo.setMinFreeMb(EVConfig.ALLOC_MIN_FREE_MB);
        }
        if (evfsInfo.getMinFreeMbAllocSectors() == 0) {
            evfsInfo.setMinFreeMbAllocSectors(EVConfig.ALLOC_MIN_FREE_MB_SECTORS);
        }
        if (evfsInfo.getMaxSegmentSectors() == 0) {
            evfsInfo.setMaxSegmentSectors(EVConfig.MAX_SEGMENT_SECTOR_COUNT);
        }

        // Print liquidity is the sum of all initial distribution values, e.g. values 100 and 250
        // give 350; an empty values list gives zero.
        BigInteger initBalance = BigInteger.ZERO;
        for (ByteString bs : contract.getValuesList()) {
            initBalance = initBalance.add(BytesHelper.bytesToBigInteger(bs.toByteArray()));
        }
        evfsInfo.setPrintLiquidity(BytesHelper.bigIntegerToByteString(initBalance));
        // Overwrites the ext data set earlier with the serialized EVFS info, which already holds
        // the caller's ext data when it was nonempty.
        crc20.setExtDatas(evfsInfo.build().toByteString());

        ByteString tokenAddress = token20Impl.createContract(sender, txinfo, context, crc20.build());

        // save name to nametoken.

        nameToken = mcore.getAccountHandler().getAccountOrCreate(evNametokenAddr);
        if (nameToken == null) {
            throw new TransactionParameterInvalidException("error in create nameToken" + TConfig.PRINT_RC20_COST);
        }
        // The name-token account gets the symbol as its name and the new token address as its ext
        // data, and is marked dirty and added to the touched accounts so it is written with the
        // transaction.
        AccountInfoWrapper nameTokenWrapper = new AccountInfoWrapper(nameToken);
        nameToken.setName(ByteString.copyFrom(contract.getSymbol().getBytes()));
        nameToken.setExtData(tokenAddress);
        nameTokenWrapper.setDirty(true);
        txinfo.getTouchAccounts().put(ByteString.copyFrom(evNametokenAddr), nameTokenWrapper);

        fileService.appendNameToken(contract.getSymbol(), contract.getName(), tokenAddress);
        return tokenAddress;
    }
}
