// Stands in for the host node's core services, built from settings (system properties).
package org.bradetix.mcore.handler;

import com.google.protobuf.ByteString;

import lombok.Data;
import onight.tfw.mservice.NodeHelper;
import onight.tfw.outils.conf.PropHelper;

import org.apache.commons.lang3.StringUtils;
import org.bradetix.mcore.actuators.tokens.impl20.Token20Impl;
import org.bradetix.mcore.api.CryptoHandler;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.p22p.node.Networks;
import org.fc.zippo.dispatcher.Dispatcher;

@Data
public class MCoreServices {
	static PropHelper props = new PropHelper(null);

	ICryptoHandler crypto = new CryptoHandler();
	StateTrie stateTrie = new StateTrie();
	AccountHandler accountHandler = new AccountHandler(stateTrie);
	ChainHandler chainHandler = new ChainHandler(this);
	TransactionHandler transactionHandler = new TransactionHandler(this);
	ActuactorHandler actuactorHandler = new ActuactorHandler(crypto);
	BlockSubscriber subscriber = new BlockSubscriber();
	Dispatcher dispatcher = new Dispatcher();
	ChainConfig chainConfig = new ChainConfig();
	boolean ready = false;

	/**
	 * org.bradetix.mcore.genesis: "hexaddress=balance,..."; org.bradetix.mcore.miner.key: the miner's private key in
	 * hex; org.bradetix.p22p.vrf.nodes: "uri=hexaddress,..." of the other nodes.
	 */
	public MCoreServices() {
		actuactorHandler.registerActuator(new Token20Impl(this));
		for (String entry : StringUtils.split(props.get("org.bradetix.mcore.genesis", ""), ',')) {
			String[] kv = entry.trim().split("=");
			AccountInfoWrapper account = accountHandler.getAccountOrCreate(ByteString.copyFrom(crypto.hexStrToBytes(kv[0])));
			account.addAndGet(new java.math.BigInteger(kv[1]));
			accountHandler.saveAccount(account);
		}
		String minerKey = props.get("org.bradetix.mcore.miner.key", "");
		if (!minerKey.isEmpty()) {
			chainConfig.setMiner_account_private_key(crypto.hexStrToBytes(minerKey));
			Networks.networkByID("vrf").addNode("tcp://localhost:" + NodeHelper.getCurrNodeListenOutPort(),
					crypto.bytesToHexStr(crypto.privateKeyToAddress(chainConfig.getMiner_account_private_key())));
		}
		for (String entry : StringUtils.split(props.get("org.bradetix.p22p.vrf.nodes", ""), ',')) {
			String[] kv = entry.trim().split("=");
			Networks.networkByID("vrf").addNode(kv[0], kv[1]);
		}
	}

	public void start() {
		chainHandler.start(props.get("org.bradetix.mcore.block.interval.ms", 3000));
		ready = true;
	}
}
