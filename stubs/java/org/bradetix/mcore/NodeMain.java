// Stands in for the host node program: builds the host, loads the EVFS plug-in's actors and reads commands on standard input.
package org.bradetix.mcore;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import onight.oapi.scala.commons.SessionModules;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.ojpa.api.ServiceSpec;
import onight.tfw.otransio.api.beans.FramePacket;

import org.bradetix.evfs.actions.EVQueryTokenInfo;
import org.bradetix.evfs.actions.FSNodePut;
import org.bradetix.evfs.service.EVFSDao;
import org.bradetix.evfs.service.EVFileService;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Transaction;

public class NodeMain {
	static final int EVFS_TYPE = 6;
	MCoreServices mcore = new MCoreServices();
	EVFileService fileService = new EVFileService();
	List<SessionModules<?>> modules = List.of(new EVQueryTokenInfo(), new FSNodePut());

	public NodeMain() throws IllegalAccessException {
		Map<String, Object> actors = Map.of("MCoreServices", mcore, "bc_chain", mcore.getChainHandler(), "bc_transaction",
				mcore.getTransactionHandler(), "bc_crypto", mcore.getCrypto(), "bc_subscriber", mcore.getSubscriber(), "evfs_dao",
				new EVFSDao(new ServiceSpec()), "evfs_fileservice", fileService);
		inject(fileService, actors);
		for (Object module : modules) {
			inject(module, actors);
		}
	}

	static void inject(Object actor, Map<String, Object> actors) throws IllegalAccessException {
		for (Field field : actor.getClass().getDeclaredFields()) {
			ActorRequire require = field.getAnnotation(ActorRequire.class);
			if (require != null) {
				field.setAccessible(true);
				field.set(actor, actors.get(require.name()));
			}
		}
	}

	public void start() {
		mcore.start();
		fileService.start();
	}

	public MCoreServices getMcore() {
		return mcore;
	}

	public EVFileService getFileService() {
		return fileService;
	}

	/** "MODULE CMD json", "TX privatekeyhex json" or "SEAL json"; returns what is printed. */
	public String handle(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 3);
		if (words[0].equals("SEAL")) {
			PocEvfs.EVSegment.Builder segment = PocEvfs.EVSegment.newBuilder();
			JsonFormat.parser().merge(line.trim().substring(4), segment);
			if (fileService.getSegmentWorker() == null) {
				return "fs not ready.";
			}
			fileService.getSegmentWorker().offerMessage(segment.build());
			return "queued";
		}
		if (words[0].equals("TX")) {
			return transaction(mcore.getCrypto().hexStrToBytes(words[1]), words[2]);
		}
		for (SessionModules<?> module : modules) {
			if (module.getModule().equals(words[0]) && Arrays.asList(module.getCmds()).contains(words[1])) {
				return request(module, words[2]);
			}
		}
		return "no actor for " + words[0] + " " + words[1];
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	String request(SessionModules module, String json) throws Exception {
		Class<?> type = (Class<?>) ((ParameterizedType) module.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		Message.Builder pb = (Message.Builder) type.getMethod("newBuilder").invoke(null);
		JsonFormat.parser().merge(json, pb);
		AtomicReference<Object> reply = new AtomicReference<>();
		module.onPBPacket(new FramePacket(), pb.build(), new CompleteHandler() {
			@Override
			public void onFinished(FramePacket pack) {
				reply.set(pack.getFbody());
			}

			@Override
			public void onFailed(Exception e) {
				reply.set(e);
			}
		});
		return reply.get() instanceof MessageOrBuilder ? JsonFormat.printer().print((MessageOrBuilder) reply.get()) : "failed: " + reply.get();
	}

	String transaction(byte[] privateKey, String json) throws Exception {
		PocEvfs.ContractEVFS.Builder contract = PocEvfs.ContractEVFS.newBuilder();
		JsonFormat.parser().merge(json, contract);
		ByteString from = ByteString.copyFrom(mcore.getCrypto().privateKeyToAddress(privateKey));
		Transaction.TransactionBody.Builder body = Transaction.TransactionBody.newBuilder().setAddress(from)
				.setNonce(mcore.getAccountHandler().getAccountOrCreate(from).getNonce()).setTimestamp(System.currentTimeMillis())
				.setInnerCodetype(EVFS_TYPE).setCodeData(contract.build().toByteString());
		Transaction.TransactionInfo.Builder tx = Transaction.TransactionInfo.newBuilder().setBody(body)
				.setSignature(ByteString.copyFrom(mcore.getCrypto().sign(privateKey, body.build().toByteArray())));
		return mcore.getCrypto().bytesToHexStr(mcore.getTransactionHandler().createTransaction(tx).getKey());
	}

	public static void main(String[] args) throws Exception {
		NodeMain node = new NodeMain();
		node.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isBlank()) {
				try {
					System.out.println(node.handle(line));
				} catch (Exception e) {
					System.out.println("error: " + e.getMessage());
				}
			}
		}
		System.exit(0);
	}
}
