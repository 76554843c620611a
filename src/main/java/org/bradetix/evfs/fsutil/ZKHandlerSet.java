/*
 * Keeps, for each Merkle tree depth, arrays of random seeds, and turns them into native tree
 * handles through Merklezksnark.createMT on an executor. It then lends callers clones of those
 * pooled handles. The seeds come from initFromRand, or from bytes made by serializeKeys and read
 * back by initFromArrays. generateHandler must fill the pools before poolMZK or ensureHandler can
 * return a nonzero handle. Each clone given out is recorded against its original so that retMZK
 * can destroy the clone and put the original back in the pool.
 */
package org.bradetix.evfs.fsutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import onight.tfw.outils.pool.ReusefulLoopPool;

import org.bradetix.evfs.jni.Merklezksnark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKHandlerSet {
	private static final Logger log = LoggerFactory.getLogger(ZKHandlerSet.class);
	/**
	 * deep, seeds[randseeds]
	 */
	int[][][] skeys;
	/**
	 * Tree depth for each slot of skeys, at the same index.
	 */
	int[] deepInfo;
	/**
	 * Keyed by tree depth rather than slot index; each pool holds original handles made by
	 * createMT.
	 */
	ConcurrentHashMap<Integer, ReusefulLoopPool<Long>> handlers = new ConcurrentHashMap<Integer, ReusefulLoopPool<Long>>();
	boolean finishedCreate = false;

	public static ZKHandlerSet initFromRand(Random rand) {
		// Seeds per array is 2^ZK_PRI_KEY_COUNT clamped to [256, 1024]: a count of 3 gives 8,
		// raised to 256; 8 gives 256; 12 gives 4096, cut to 1024.
		int randNums = Math.max(256, Math.min(1024, (int) Math.pow(2, EVConfig.ZK_PRI_KEY_COUNT)));
		log.info("init total keys = " + (EVConfig.ZK_MERKLE_DEEP_COUNT * EVConfig.ZK_PRI_KEY_COUNT));

		// A slot is d - ZK_MERKLE_MIN_TREE_DEPTH, so ZK_MERKLE_DEEP_COUNT must be at least MAX -
		// MIN + 1; any slot past that range stays null.
		int[][][] skeys = new int[EVConfig.ZK_MERKLE_DEEP_COUNT][][];
		int[] deepInfo = new int[EVConfig.ZK_MERKLE_DEEP_COUNT];
		for (int d = EVConfig.ZK_MERKLE_MIN_TREE_DEPTH; d <= EVConfig.ZK_MERKLE_MAX_TREE_DEPTH; d++) {
			skeys[d - EVConfig.ZK_MERKLE_MIN_TREE_DEPTH] = new int[EVConfig.ZK_PRI_KEY_COUNT][];
		}
		for (int i = 0; i < EVConfig.ZK_PRI_KEY_COUNT; i++) {
			for (int d = EVConfig.ZK_MERKLE_MIN_TREE_DEPTH; d <= EVConfig.ZK_MERKLE_MAX_TREE_DEPTH; d++) {
				deepInfo[d - EVConfig.ZK_MERKLE_MIN_TREE_DEPTH] = d;
				int keys[] = new int[randNums + 2];

				// Header matching the layout createMT takes: index 0 is the seed count and index 1
				// is an unused slot, so the array holds randNums + 2 ints.
				keys[0] = randNums;
				keys[1] = 0;
				for (int j = 2; j < randNums + 2; j++) {
					keys[j] = rand.nextInt();
				}

				skeys[d - EVConfig.ZK_MERKLE_MIN_TREE_DEPTH][i] = keys;
			}
		}
		ZKHandlerSet ret = new ZKHandlerSet();
		ret.skeys = skeys;
		ret.deepInfo = deepInfo;
		return ret;

	}

	/**
	 * Returns as soon as the tasks are submitted, without waiting for the handles.
	 */
	public void generateHandler(ExecutorService exec) {
		generateHandler(exec, false);
	}

	public void generateHandler(ExecutorService exec, boolean sync) {
		// The latch counts one per seed array across all slots and drops once per array, whether
		// creation succeeded or failed.
		int totalRunCount = 0;
		for (int[][] keySet : skeys) {
			totalRunCount += keySet.length;
		}
		log.info("need to gen keys count=" + totalRunCount);
		CountDownLatch cdl = new CountDownLatch(totalRunCount);
		int deepIdx = 0;
		handlers.clear();
		for (int[][] keySet : skeys) {
			// One task per depth slot; the arrays within a slot are built one after another inside
			// that task.
			int deep = deepInfo[deepIdx];
			exec.submit(new Runnable() {

				@Override
				public void run() {
					for (int[] keys : keySet) {
						try {
							long start = System.currentTimeMillis();
							log.debug("creating mt handler, deep=" + deep + ",randcount=" + keys.length);
							long mzkHandle = Merklezksnark.getInstance().createMT(keys, deep);
							// Each task owns one depth, so this get-then-put is only contended if
							// deepInfo lists the same depth twice.
							ReusefulLoopPool<Long> pool = handlers.get(deep);
							if (pool == null) {
								pool = new ReusefulLoopPool<Long>();
								pool.addObject(mzkHandle);
								handlers.put(deep, pool);
							} else {
								pool.addObject(mzkHandle);
							}
							log.debug("finished create mt, deep=" + deep + ",randcount=" + keys.length + ",cost="
									+ (System.currentTimeMillis() - start));
						} catch (Exception e) {
							log.error("error in gen keys: deep=" + deep, e);
						}
						// Placed after the catch so a failed creation still releases a sync
						// waiter.
						cdl.countDown();
					}
				}
			});
			deepIdx++;
		}
		try {
			// Waits only when sync is set, checking every 10 s. It stops when the latch reaches
			// zero or when every slot has a pool, which can happen before every array is done.
			while (sync && !cdl.await(10, TimeUnit.SECONDS) && !isAllLayerReady()) {
				log.debug("waiting for generating keys:left=" + cdl.getCount() + ",handlers.len=" + handlers.size()
						+ ",skey.len=" + skeys.length);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		log.info("finished gen layer evfs keys");
	}

	public boolean isAllLayerReady() {
		// A depth gets a pool with its first handle, so true means each slot has at least one
		// handle, not that all are built.
		return handlers.size() == skeys.length;
	}

	/**
	 * Big-endian layout: slot count; per slot, depth and array count; per array, its length and
	 * then its ints; a closing 0xff byte. On an error it logs and returns the bytes written so
	 * far.
	 */
	public byte[] serializeKeys() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (DataOutputStream dout = new DataOutputStream(bout)) {
			dout.writeInt(this.skeys.length);
			int deepIndex = 0;
			for (int[][] keySet : skeys) {
				dout.writeInt(this.deepInfo[deepIndex]);
				deepIndex++;

				dout.writeInt(keySet.length);
				for (int[] keys : keySet) {
					dout.writeInt(keys.length);
					for (int k : keys) {
						dout.writeInt(k);
					}
				}
			}
			// Trailing marker byte; initFromArrays stops before it and does not read it.
			dout.write(0xff);
		} catch (Exception e) {
			log.error("error in writing bytes", e);
		}
		return bout.toByteArray();

	}

	/**
	 * Reads the serializeKeys layout back into a new set with empty pools; returns null on
	 * truncated or malformed input. generateHandler is still needed before handles can be lent.
	 */
	public static ZKHandlerSet initFromArrays(byte[] bb) {
		ByteArrayInputStream bin = new ByteArrayInputStream(bb);
		ZKHandlerSet ret = new ZKHandlerSet();
		try (DataInputStream din = new DataInputStream(bin)) {
			int deepCount = din.readInt();
			int[] loadedDeepInfo = new int[deepCount];
			int[][][] loadedSkeys = new int[deepCount][][];
			for (int i = 0; i < deepCount; i++) {
				int deep = din.readInt();
				loadedDeepInfo[i] = deep;

				int seedcount = din.readInt();
				loadedSkeys[i] = new int[seedcount][];
				for (int seedIdx = 0; seedIdx < seedcount; seedIdx++) {
					int seedlength = din.readInt();
					int rands[] = new int[seedlength];
					for (int j = 0; j < seedlength; j++) {
						rands[j] = din.readInt();
					}
					loadedSkeys[i][seedIdx] = rands;
				}
			}
			ret.skeys = loadedSkeys;
			ret.deepInfo = loadedDeepInfo;
			return ret;
		} catch (Exception e) {
			log.error("error in writing bytes", e);
			return null;
		}
	}

	/**
	 * Maps each clone returned by poolMZK to the borrowed original, which retMZK needs to return
	 * it.
	 */
	ConcurrentHashMap<Long, Long> clone2OriginHandlers = new ConcurrentHashMap<Long, Long>();

	/**
	 * Polls every 100 ms. The clock starts only after the first sleep, so the wait runs a little
	 * past timeoutMS before 0 is returned. An interrupt is printed and polling goes on.
	 */
	public long ensureHandler(int mrkDeep, int timeoutMS) {
		long mzkHandler = poolMZK(mrkDeep);
		long waitStart = 0;
		while (mzkHandler == 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (waitStart == 0) {
				waitStart = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - waitStart > timeoutMS) {
				log.error("get zk handler timeout for level:" + mrkDeep);
				return 0;
			}
			mzkHandler = poolMZK(mrkDeep);
		}
		return mzkHandler;
	}

	/**
	 * Borrows an original from the depth's pool, clones it natively and hands out the clone. The
	 * original stays borrowed until retMZK. Returns 0 if the depth has no pool or borrow yields
	 * null.
	 */
	public long poolMZK(int deep) {
		if (handlers.containsKey(deep)) {
			Long handler = handlers.get(deep).borrow();
			if (handler != null) {
				Long newHandler = Merklezksnark.getInstance().cloneMT(handler);
				clone2OriginHandlers.put(newHandler, handler);
				log.debug("new copy Handler,origini=" + handler + ",new=" + newHandler);
				return newHandler;
			} else {
				return 0;
			}
		}
		return 0;

	}

	/**
	 * Destroys the clone, then returns its original to the pool. If the depth has no pool, nothing
	 * at all is done. If the clone is not recorded, only an error is logged.
	 */
	public void retMZK(int deep, long handler) {
		if (handlers.containsKey(deep)) {
			Merklezksnark.getInstance().destoryMT(handler);
			Long originHandler = clone2OriginHandlers.remove(handler);
			if (originHandler != null) {
				log.debug("return Handler,origini=" + originHandler + ",new=" + handler);
				handlers.get(deep).retobj(originHandler);
			} else {
				log.error("cannot found origin handler:" + originHandler + ",cloneMT=" + handler);
			}
		}
	}

	/**
	 * Round-trip check: saves the serialized keys to pri.store, reloads them, prints whether
	 * re-serializing gives identical bytes, then starts handle generation for both sets without
	 * waiting.
	 */
	public static void main(String args[]) {
		try {
			// Loads the bn library first, so later getInstance calls reuse this instance.
			Merklezksnark.loadLibrary(null, "bn");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Random rand = new SecureRandom();
		ExecutorService exec = new ForkJoinPool(4);
		ZKHandlerSet set = ZKHandlerSet.initFromRand(rand);
		byte[] bb = set.serializeKeys();

		System.out.println("file.length=" + bb.length);
		try (FileOutputStream fout = new FileOutputStream("pri.store");) {
			fout.write(bb);
		} catch (Throwable t) {
			log.error("error in write file:", t);
		}
		ZKHandlerSet set2 = ZKHandlerSet.initFromArrays(bb);
		byte[] bb2 = set2.serializeKeys();
		System.out.println("array equals==" + Arrays.equals(bb, bb2));
		set.generateHandler(exec);
		set2.generateHandler(exec);
		exec.shutdown();
	}

}
