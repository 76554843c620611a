/*
 * Checks queued storage segments and turns each accepted one into a signed "segment sealed"
 * transaction. runBatch handles each segment in turn: verifySegment checks the owner's signature,
 * the segment's temporary upload file is hashed into Merkle leaves, and a zk handler borrowed from
 * the shared ZKHandlerSet proves one leaf. If the proof's root matches the segment's declared root
 * hash, submitTX wraps the proof and segment in a contract call from the miner address. Every
 * borrowed handler is returned to the set, whether the proof succeeds or throws.
 */
package org.bradetix.evfs.service;

import com.google.protobuf.ByteString;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import onight.tfw.mservice.NodeHelper;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.fsutil.EVFileUtils;
import org.bradetix.evfs.fsutil.ZKHandlerSet;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.evfs.jni.ZKProof;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.ContractEVFS;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.ContractEVFS.Function;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs.EVSegment;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.bean.TransactionMessage;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Transaction.TransactionBody;
import org.bradetix.mcore.model.Transaction.TransactionInfo;
import org.bradetix.mcore.tools.bytes.BytesComparisons;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.fc.zippo.dispatcher.SingletonWorkShop;

@Slf4j
@Data
public class SegmentSealWorker extends SingletonWorkShop<EVSegment>{
	/**
	 * Supplies the crypto used to recover the signer address and to sign transactions, the account
	 * handler that provides the nonce, and the transaction handler that creates the transaction.
	 */
	MCoreServices mcore;
	ICryptoHandler crypto;
	/**
	 * Pool of prover handlers, one per tree depth; a handler taken with ensureHandler must go back
	 * through retMZK under the same depth.
	 */
	ZKHandlerSet zkSet;
	boolean running = true;
	EVFileService fsService;
	

	/**
	 * The signed content combines the owner address with the root hash; the signature must verify
	 * against its recovered key and recover to exactly the owner address. A bad signature, a
	 * different signer or any exception gives false, and runBatch then skips the segment.
	 */
	public boolean verifySegment(EVSegment segment) {
		byte[] content = segment.getRootHash().toByteArray();
		content = BytesHelper.appendBytes(segment.getOwnerAddress().toByteArray(), content);
		byte[] signData = segment.getSign().toByteArray();
		byte[] hexPubKey = new byte[0];
		try {
			hexPubKey = crypto.signatureToKey(content, signData);
			byte[] address = mcore.getCrypto().signatureToAddress(content, signData);
			if (!mcore.getCrypto().verify(hexPubKey, content, signData)) {
				log.error("signature verify fail with pubkey");
				return false;
			}
			if (BytesComparisons.equal(address, segment.getOwnerAddress().toByteArray())) {
				return true;
			} else {
				log.error("invalid transaction sender");
				return false;
			}
		} catch (Exception e) {
			log.error("verify exception tx=" + mcore.getCrypto().bytesToHexStr(content) + " sign="
					+ mcore.getCrypto().bytesToHexStr(signData) + " pub=" + mcore.getCrypto().bytesToHexStr(hexPubKey));
			return false;
		}
	
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void runBatch(List<EVSegment> segments) {
		for (EVSegment segment : segments) {
			log.debug("submit segment");
			if(!verifySegment(segment)) {
				continue;
			}
			long mzkHandler=0;
			String filename = crypto.bytesToHexStr(segment.getSegmentUuid().toByteArray());
			// The upload directory name depends on this node's listen port, e.g. port 5101 gives
			// "uploadtmp.1", so nodes on one host read separate folders.
			File file = new File( EVConfig.EVFS_BASE_PATH + File.separator + "uploadtmp."+Math.abs(NodeHelper.getCurrNodeListenOutPort() - 5100)
					+ File.separator + filename);
			int[] deepResults = new int[2];
			EVFileUtils.calcLevelAndZipLayer(segment.getSegmentSize(), deepResults);
			int mrkDeep = deepResults[0];
			int zip_layer = deepResults[1];
			// A segment whose zip layer falls outside EVConfig.LayerRange is only logged and
			// skipped, with no proof and no transaction.
			if(zip_layer>=EVConfig.LayerRange.size()) {
				log.error(" cannot alloc more data  zip layer too large:"+zip_layer+",size="+EVConfig.LayerRange.size());
			}else {
				try {
					List<byte[]> tree = EVFileUtils.calcLeaveHash(crypto,file, 0, segment.getSegmentSize());
					mzkHandler = zkSet.ensureHandler( mrkDeep,60000);
					
					if(mzkHandler!= 0) {
						long timegen = System.currentTimeMillis();
						for(byte[] node : tree) {
							Merklezksnark.getInstance().pushNode(mzkHandler, node);
						}
						// Seeding with the segment's MD5 makes the proved leaf deterministic per
						// segment. The remainder lies strictly between -size and size, so abs
						// gives a valid index, e.g. nextInt -7 with 4 leaves gives -3 and then 3.
						Random rand = new Random(BytesHelper.byteArrayToLong(segment.getMd5().toByteArray()));
						int leafIndex = Math.abs(rand.nextInt() % tree.size());
						
						byte[] pi = Merklezksnark.getInstance().prove(mzkHandler, leafIndex,false);
						// The handler goes back right after proving, and the variable is zeroed so
						// the finally block does not return it a second time; if prove throws, the
						// finally block returns it instead.
						zkSet.retMZK(mrkDeep, mzkHandler);
						mzkHandler = 0;
						long timeprove = System.currentTimeMillis();
						
						ZKProof zkproof = new ZKProof(pi,crypto);
						// Only a proof whose root equals the root hash the owner signed is
						// submitted; a mismatch is just logged.
						if(Arrays.equals(zkproof.getRoot(),segment.getRootHash().toByteArray())) {
							log.debug("segment prove ok:: poof cost="+(timeprove- timegen)+",zk.root="+zkproof.getRootHash()+
									",seg.root="+crypto.bytesToHexStr(segment.getRootHash().toByteArray())+
									",mrkDeep="+mrkDeep+",zip_layer="+zip_layer+",filesize="+segment.getSegmentSize());
							
							//submit to chain
							submitTX(zkproof,segment);
						}else {
							log.debug("segment prove failed:: poof cost="+(timeprove- timegen)+",roothash="+zkproof.getRootHash()+
									",mrkDeep="+mrkDeep+",zip_layer="+zip_layer);
						}
					}else {
						log.error("cannot get handler for level:"+mrkDeep);
					}
				}catch(Throwable t) {
					log.error("segment submit error",t);
				}finally {
					if(mzkHandler>0) {
						zkSet.retMZK(mrkDeep, mzkHandler);
					}
				}
			}
		}
	}


	/**
	 * Builds an EVSEGMENT_SEALED contract carrying the proof bytes and the segment, with the
	 * domain address as recipient and the segment size, as int bytes, as the value. It then wraps
	 * that contract in a transaction body from the miner address, using the account's current
	 * nonce.
	 */
	public void submitTX(ZKProof zkproof,EVSegment segment) {
		ContractEVFS.Builder contract = ContractEVFS.newBuilder();
		contract.setFunction(Function.EVSEGMENT_SEALED);
		contract.setProofs(ByteString.copyFrom(zkproof.getPiData()));
		contract.setFrom(fsService.getMiner_address());
		contract.setEvSegment(segment);
		contract.addTos(segment.getDomainAddress()).addValues(ByteString.copyFrom(BytesHelper.intToBytes(segment.getSegmentSize())));
		
		TransactionInfo.Builder tx = TransactionInfo.newBuilder();
		TransactionBody.Builder body = TransactionBody.newBuilder();
		body.setAddress(fsService.getMiner_address());
		AccountInfoWrapper account = mcore.getAccountHandler().getAccountOrCreate(fsService.getMiner_address());
		body.setNonce(account.getNonce());
		body.setTimestamp(System.currentTimeMillis());
		body.setInnerCodetype(fsService.avActuactor.getType());
		
		// The contract must be complete here, because the signature below covers the built body
		// bytes, including this code data.
		body.setCodeData(contract.build().toByteString());
		tx.setBody(body);
		
		byte[] signdata = mcore.getCrypto().sign(mcore.getChainConfig().getMiner_account_private_key(),
				body.build().toByteArray());
		tx.setSignature(ByteString.copyFrom(signdata));
		
		try {
			// A null result and a thrown exception are both only logged; the segment is not queued
			// again.
			TransactionMessage tm = mcore.getTransactionHandler().createTransaction(tx);
			if(tm !=null) {
				log.info("create segment sealedd tx:"+mcore.getCrypto().bytesToHexStr(tm.getKey()));
			}else {
				log.error("error in  segment sealedd tx:"+tx);
			}
		}catch(Exception e) {
			log.error("error in create tx",e);
		}
		
		
	}

	public SegmentSealWorker(MCoreServices mcore, ICryptoHandler crypto, ZKHandlerSet zkSet, boolean running,
			EVFileService fsService) {
		super();
		this.mcore = mcore;
		this.crypto = crypto;
		this.zkSet = zkSet;
		this.running = running;
		this.fsService = fsService;
	}
	

}
