/*
 * Buffers key/JSON report records in a batch queue and hands each one to a report session for
 * sending. configure builds the session from the provider and sets up the queue; enqueue then
 * feeds it.
 */
package com.cmcm.support;

import com.cmcm.support.queue.BatchQueue;

public class ReportQueue {
	private BatchQueue<Record> queue = null;
	private ReportSession session = null;
	
	
	public boolean configure(ReportProvider provider)
	{
		session = new ReportSession();
		
		// A failed session init returns false and leaves queue null, so enqueue needs a successful
		// configure first.
		if (session==null || !session.initialize(provider))
			return false;
		
		this.queue = new BatchQueue.BatchQueueBuilder<Record>()
		.setCapacity(10000)
		.setCallback(new BatchQueue.BatchQueueCallback<Record>() {
			@Override
			public void process(Record data) {
				send(data);
			}
		})
		.build();

		return true;
	}
	
	public void enqueue(String key, String json)
	{
		Record data = new Record(key, json);
		queue.put(data);
	}
	
	private boolean send(Record data)
	{
		return session.report(data.key, data.value);
	}
	
	public static class Record
	{
		public Record(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
		
		public String key = null;
		public String value = null;
	}
}
