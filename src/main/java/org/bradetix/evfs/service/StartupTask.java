/*
 * Brings the file service up in the background, in order. It loads the zk-SNARK native library,
 * then polls every 3 s until the service's dependencies and miner key are present. Next it loads
 * keys and builds zk handlers, waits for the chain to advance, then starts the segment worker,
 * sets the miner address, and inits and attaches the service. A failure or interrupt at any step
 * returns early, so the service is never marked ready.
 */
package org.bradetix.evfs.service;

import com.google.protobuf.ByteString;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.mcore.actuators.tokens.impl20.Token20Impl;

class StartupTask implements Runnable {
	final EVFileService fileService;

	StartupTask(EVFileService fileService) {
		this.fileService = fileService;
	}

	@Override
	public void run() {
		try {
			Merklezksnark.loadLibrary(null, EVConfig.ZK_CURVE_NAME);
		} catch (Throwable e) {
			EVFileService.log.error("cannot load zksnark lib . exit mine evfs", e);
			return;
		}
		long lastBlk = -1;
		// wait for the services and the token actuator
		while (this.fileService.getDao() == null || this.fileService.getMcore() == null || this.fileService.getSubscriber() == null || !this.fileService.getMcore().isReady()
				|| this.fileService.getToken20Impl() == null
				|| this.fileService.getMcore().getChainConfig().getMiner_account_private_key() == null) {
			try {
				Thread.sleep(3000);
				if (this.fileService.getMcore() != null && this.fileService.getMcore().isReady()) {
					if (this.fileService.getToken20Impl() == null) {
						// The token actuator is fetched from the actuator handler once mcore is
						// ready, so this loop can satisfy its own token20Impl condition.
						this.fileService.setToken20Impl((Token20Impl) this.fileService.getMcore().getActuactorHandler().getActuator(2));
					}
					EVFileService.log.info("wait for db:mcore=" + this.fileService.getMcore().isReady());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}

		// The alloc pool must be set before generateHandler, which receives it.
		this.fileService.setAllocExecPool(this.fileService.getMcore().getDispatcher().getExecutorService("evfs.alloc"));
		try {
			this.fileService.loadEVKeys();
			this.fileService.getZkSets().generateHandler(this.fileService.getAllocExecPool());
		} catch (Throwable e) {
			EVFileService.log.error("cannot load evkeys",e);
			return;
		}

		long lastSyncTime = System.currentTimeMillis();
		// The wait ends once the height is 5 blocks past the first polled height, or 30 s after
		// it. For example, a baseline of 100 exits at 105.
		while (lastBlk == -1 || this.fileService.getMcore().getChainHandler().getLastConnectHeight() - lastBlk < 5) {
			try {
				Thread.sleep(3000);

				if (lastBlk == -1) {
					lastBlk = this.fileService.getMcore().getChainHandler().getLastConnectHeight();
					// The 30 s timer restarts here, so it counts from the first height read rather
					// than from the start of this loop.
					lastSyncTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - lastSyncTime > 30 * 1000) {
					EVFileService.log.info("force to start");
					break;
				}
				EVFileService.log.info("wait for db:mcore=" + this.fileService.getMcore().isReady() + ",lastBlk=" + lastBlk);

			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		this.fileService.setSegmentWorker(new SegmentSealWorker(this.fileService.getMcore(), this.fileService.getMcore().getCrypto(),
				this.fileService.getZkSets(),true,fileService));
		this.fileService.getSegmentWorker().startup(this.fileService.getMcore().getDispatcher().getExecutorService("evfs.segment"));

		// Derived from the configured miner private key, which the first wait loop ensured is
		// present.
		this.fileService.setMiner_address(
				ByteString.copyFrom(this.fileService.getMcore().getCrypto().privateKeyToAddress(this.fileService.getMcore().getChainConfig().getMiner_account_private_key()))); // the miner address
		this.fileService.init();
		this.fileService.getSubscriber().attach(fileService);
		EVFileService.log.info("evfs.init ok.fsidx=" + this.fileService.getFsIdx().toString().replaceAll("\n", ",") + ",miner_address="
				+ this.fileService.getMcore().getCrypto().bytesToHexStr(this.fileService.getMiner_address().toByteArray()));
		// Set last, after init and attaching to the subscriber, so ready means every startup step
		// finished.
		this.fileService.setReady(true);
	}

	
}
