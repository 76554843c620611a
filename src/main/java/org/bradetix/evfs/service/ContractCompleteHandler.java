/*
 * Handles the reply to a contract-creation send: the reply body goes to the file service to build
 * a transaction, and the file index is restored when none results.
 */
package org.bradetix.evfs.service;

import onight.tfw.async.CompleteHandler;
import onight.tfw.otransio.api.beans.FramePacket;

class ContractCompleteHandler implements CompleteHandler {
	final EVFileService fileService;

	ContractCompleteHandler(EVFileService fileService) {
		this.fileService = fileService;
	}

	@Override
	public void onFinished(FramePacket pack) {
		byte[] contractData = pack.getBody();
		if (this.fileService.createTxByContractData(contractData) == null) {// no transaction created, restore the index
			this.fileService.restoreFxIdx();
		}

	}

	@Override
	public void onFailed(Exception e) {

	}

}
