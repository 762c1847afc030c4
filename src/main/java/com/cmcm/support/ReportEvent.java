package com.cmcm.support;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One record of a report table: its fields as JSON, queued by send. After send it is empty again,
 * ready for the next record of the same table.
 */
public class ReportEvent
{
	private final ReportQueue queue;
	private final String table;
	private JSONObject fields = new JSONObject();

	public ReportEvent(ReportQueue queue, String table)
	{
		this.queue = queue;
		this.table = table;
	}

	/**
	 * A number keeps its type in the JSON; a null value removes the field.
	 */
	public void put(String name, Object value)
	{
		try {
			// A non-finite number makes put throw; that field is left out and the rest of the
			// record is still sent.
			fields.put(name, value);
		} catch (JSONException e) {
			Uploader.log("bad field " + name + ": " + e);
		}
	}

	public void putAll(Map<String, String> values)
	{
		// The values are strings, so a number in the map reaches the JSON as a string, e.g. "3".
		for (Map.Entry<String, String> entry : values.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	public void send()
	{
		queue.enqueue(table, fields.toString());
		// A new object rather than a cleared one, so the next record starts empty and the text
		// already queued stays as it is.
		fields = new JSONObject();
	}
}
