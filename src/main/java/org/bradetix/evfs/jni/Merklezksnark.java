/*
 * JNI binding to a native Merkle-tree zk-SNARK library whose trees are referred to by long
 * handles. One shared instance is created by loadLibrary or getInstance. Loading appends a
 * directory to java.library.path, then tries three library name variants in turn. TestFullCase and
 * main form a load test: build a tree, clone it, push 10 leaves, prove one leaf, split the proof
 * bytes and verify them.
 */
package org.bradetix.evfs.jni;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import onight.tfw.outils.serialize.UUIDGenerator;

import org.bradetix.core.crypto.cwv.HashUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Merklezksnark {
	private static final Logger log = LoggerFactory.getLogger(Merklezksnark.class);

	/**
	 * randSeeds uses the layout built in TestFullCase: element 0 is the seed count, element 1 is
	 * unused, and the seeds start at index 2.
	 */
	public native long createMT(int[] randSeeds, int deep);

	public native long restoreMT(byte[] pkBytes, byte[] vkBytes);

	public native long cloneMT(long handle);

	public native void destoryMT(long handle);

	public native void init();

	public native void pushNode(long handle, byte[] node);

	public native byte[] getPK(long handle);

	public native byte[] getVK(long handle);

	public native byte[] reset(long handle);

	/**
	 * As parsed in TestFullCase and ZKProof, the result is a hex vk length, '.', a 64-char hex
	 * root, the vk bytes, then the proof bytes.
	 */
	public native byte[] prove(long handle, int leafIndex, boolean compress);

	public native boolean verify(byte[] proof, byte[] vk, byte[] root);

	public static Merklezksnark loadLibrary() throws Throwable {
		return loadLibrary(null, null);
	}

	/**
	 * Clears the ClassLoader's cached sys_paths so that the next System.loadLibrary reads the new
	 * property again.
	 */
	public static void setLibraryPath(String path) throws Exception {
		System.setProperty("java.library.path", path);

		//set sys_paths to null; newer JDKs have no such field and take the path given at start-up only
		try {
			final Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
			sysPathsField.setAccessible(true);
			sysPathsField.set(null, null);
		} catch (NoSuchFieldException e) {
			log.debug("no sys_paths to reset, using java.library.path as started");
		}
	}

	private static String OS = System.getProperty("os.name").toLowerCase();
	/**
	 * Shared instance, set by loadLibrary and by main.
	 */
	static Merklezksnark mzk;

	public static boolean isWindows() {
		return OS.indexOf("win") >= 0;
	}

	/**
	 * If an instance already exists it is returned, and path and curve are ignored. Otherwise the
	 * path (default ./clib) is appended with the platform separator, and the intel, plain and
	 * aarch names are tried in that order. Only the last failure propagates, and init runs once
	 * after a load succeeds.
	 */
	public static Merklezksnark loadLibrary(String path, String curve) throws Throwable {
		if (mzk != null) {
			return mzk;
		}
		if (path == null) {
			path = "./clib";
		}
		String libpath = System.getProperty("java.library.path");
		if (isWindows()) {
			libpath = libpath + ";" + path;
		} else {
			libpath = libpath + ":" + path;
		}
		Merklezksnark.setLibraryPath(libpath);

		if (curve == null) {
			curve = "bn";
		}
		try {
			System.loadLibrary("merklezk-" + curve.toLowerCase() + "-intel");
			System.out.println("load INTEL build merkle zk-snark-" + curve.toLowerCase() + ".");
		} catch (Throwable e) {
			try {
				System.loadLibrary("merklezk-" + curve.toLowerCase());
				System.out.println("load GCC(X86) build merkle zk-snark-" + curve.toLowerCase() + ".");
			} catch (Throwable e1) {
				System.loadLibrary("merklezk-" + curve.toLowerCase() + "-aarch");
				System.out.println("load GCC(AARCH) build merkle zk-snark-" + curve.toLowerCase() + ".");

			}
		}
		mzk = new Merklezksnark();
		mzk.init();
		return mzk;
	}

	static AtomicInteger COUNTER = new AtomicInteger();

	/**
	 * Loads lazily with the default path and the bn curve. Returns null if loading fails, so a
	 * caller that chains a call on the result gets a NullPointerException.
	 */
	public static synchronized Merklezksnark getInstance() {
		if (mzk == null) {
			try {
				mzk = Merklezksnark.loadLibrary();
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
		return mzk;
	}

	public static synchronized boolean verify(ZKProof zkproof) {
		return Merklezksnark.getInstance().verify(zkproof.proof, zkproof.vk, zkproof.root);
	}

	/**
	 * The constructor calls mzk directly, so the library must be loaded first. It builds one
	 * original tree of depth 8 per instance; run clones it runcc times and destroys it at the end.
	 */
	public static class TestFullCase implements Runnable {
		int runcc = 1;
		CountDownLatch cdl;
		long originhandler;

		public TestFullCase(int runcc, CountDownLatch cdl) {
			this.runcc = runcc;
			this.cdl = cdl;

			// 2 header slots plus 128 seeds, so randseeds[0] is 128.
			int[] randseeds = new int[130];
			randseeds[0] = randseeds.length - 2;
			randseeds[1] = 0;
			// 第二个值为seed不使用, 从第三个站位开始有效
			Random rand = new SecureRandom();
			for (int i = 2; i < randseeds.length; i++) {
				randseeds[i] = rand.nextInt();
			}

			this.originhandler = mzk.createMT(randseeds, 8);
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			// Pre-decrement runs the body exactly runcc times: with 10, runcc takes the values 9
			// down to 0.
			while (--runcc >= 0) {
				try {
					long handler = mzk.cloneMT(originhandler);
					log.info("start prove handler==" + handler + ",cost=" + (System.currentTimeMillis() - start));

					long createEnd = System.currentTimeMillis();
					for (int i = 0; i < 10; i++) {
						byte[] hash = HashUtil.sha256(UUIDGenerator.generate().getBytes());
						mzk.pushNode(handler, hash);
					}
					long provestart = System.currentTimeMillis();
					log.info("start proving");
					// Proves leaf index 3 of the 10 pushed leaves, uncompressed.
					byte[] pi = mzk.prove(handler, 3, false);
					long proveEnd = System.currentTimeMillis();
					if (pi != null) {
						log.info("prove.success:" + pi.length + ",cost=" + (System.currentTimeMillis() - provestart));
						// Example: pi starting "1a0." gives endidx 3 and vkLength 0x1a0 = 416. The
						// root is chars 4..67, the vk is bytes 68..483, and the proof is the
						// remaining pi.length - 484 bytes. With no '.', endidx stays -1 and new
						// String throws.
						int endidx = -1;
						for (int i = 0; i < pi.length; i++) {
							if (pi[i] == '.') {
								endidx = i;
								break;
							}
						}
						String head = new String(pi, 0, endidx);
						int vkLength = Integer.parseInt(head, 16);
						String rootHash = new String(pi, endidx + 1, 64);
						int proofLength = pi.length - 64 - vkLength - endidx - 1;
						byte[] vk = new byte[vkLength];
						byte[] proof = new byte[proofLength];
						System.arraycopy(pi, 64 + endidx + 1, vk, 0, vkLength);
						System.arraycopy(pi, pi.length - proofLength, proof, 0, proofLength);
						long verifystart = System.currentTimeMillis();
						// Here the root is passed as the 64 ASCII hex characters, not as decoded
						// bytes.
						boolean verified = mzk.verify(proof, vk, rootHash.getBytes());
						log.info("prove.verify.Success=" + verified + ",total=" + (System.currentTimeMillis() - start)
								+ ",setup=" + (createEnd - start) + ",prove=" + (proveEnd - provestart) + ",verify="
								+ (System.currentTimeMillis() - verifystart));
						COUNTER.incrementAndGet();
					} else {
						log.info("prove.error:" + pi + ",cost=" + (System.currentTimeMillis() - provestart));
						// A null proof ends the whole JVM.
						System.exit(-1);
					}
					// Frees this iteration's clone and resets start, so the next log times from
					// here.
					mzk.destoryMT(handler);
					start = System.currentTimeMillis();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// Frees the original only after all iterations; the countDown lets main finish.
			mzk.destoryMT(originhandler);
			cdl.countDown();
		}
	}

	/**
	 * Arguments are thread count, runs per thread, and any third argument to switch to the ed
	 * curve. Progress is logged every 10 s, with tps as completed proofs × 1000 / elapsed ms.
	 */
	public static void main(String[] args) {
		try {
			int threadCount = 1;
			int testCount = 10;
			if (args.length >= 1) {
				threadCount = Math.max(1, Integer.parseInt(args[0]));
			}
			if (args.length >= 2) {
				testCount = Math.max(1, Integer.parseInt(args[1]));
			}
			String curve = "bn";
			if (args.length >= 3) {
				curve = "ed";
			}
			mzk = Merklezksnark.loadLibrary(null, curve);
			CountDownLatch cdl = new CountDownLatch(threadCount);
			for (int i = 0; i < threadCount; i++) {
				new Thread(new TestFullCase(testCount, cdl)).start();
			}
			boolean end = false;
			long start = System.currentTimeMillis();
			// Makes the elapsed time nonzero before the first tps division.
			Thread.sleep(1);
			while (!end) {
				log.info("testing...CC=" + COUNTER.get() + ",tps="
						+ COUNTER.get() * 1000 / (System.currentTimeMillis() - start) + ",testCount="
						+ testCount + ",threadCount=" + threadCount);
				end = cdl.await(10, TimeUnit.SECONDS);
			}
			log.info("test -ALL- end:cost=" + (System.currentTimeMillis() - start));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
