package com.cmcm.support.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded queue with a worker thread of its own that hands each item, in order, to the callback.
 */
public class BatchQueue<T>
{
	public interface BatchQueueCallback<T>
	{
		void process(T data);
	}

	private final BlockingQueue<T> queue;

	/**
	 * Only the builder calls this; the worker starts at once, before any put.
	 */
	private BatchQueue(int capacity, final BatchQueueCallback<T> callback)
	{
		queue = new LinkedBlockingQueue<T>(capacity);
		Thread worker = new Thread("BatchQueue") {
			@Override
			public void run() {
				try {
					// take blocks while the queue is empty; items are handled one at a time in
					// queue order. An exception thrown by process ends the worker, and the items
					// still queued are then never handled.
					while (true)
						callback.process(queue.take());
				} catch (InterruptedException e) {
					// ends the worker
				}
			}
		};
		// A daemon, so the worker never keeps the process alive on its own.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Returns false, dropping the item, when the queue is full.
	 */
	public boolean put(T data)
	{
		// offer does not block, unlike put on the queue.
		return queue.offer(data);
	}

	public static class BatchQueueBuilder<T>
	{
		/**
		 * Unbounded unless setCapacity is called.
		 */
		private int capacity = Integer.MAX_VALUE;
		private BatchQueueCallback<T> callback = null;

		public BatchQueueBuilder<T> setCapacity(int capacity)
		{
			this.capacity = capacity;
			return this;
		}

		public BatchQueueBuilder<T> setCallback(BatchQueueCallback<T> callback)
		{
			this.callback = callback;
			return this;
		}

		public BatchQueue<T> build()
		{
			return new BatchQueue<T>(capacity, callback);
		}
	}
}
