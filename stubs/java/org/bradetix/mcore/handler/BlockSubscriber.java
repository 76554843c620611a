// Stands in for the host's block subscription: attached observers get each new block.
package org.bradetix.mcore.handler;

import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.bradetix.mcore.model.Block;

@Slf4j
public class BlockSubscriber {
	public interface BlockObserver {
		void onNewBlock(Block.BlockInfo block);
	}

	CopyOnWriteArrayList<BlockObserver> observers = new CopyOnWriteArrayList<>();

	public void attach(BlockObserver observer) {
		observers.add(observer);
	}

	public void publish(Block.BlockInfo block) {
		for (BlockObserver observer : observers) {
			try {
				observer.onNewBlock(block);
			} catch (Throwable t) {
				log.error("error in block observer", t);
			}
		}
	}
}
