/*
 * Holds radio settings and writes them into a JSON object, and also keeps a one-shot flag. writeTo
 * leaves out integers that are zero and a null language. takeFirst returns true only on its first
 * call.
 */
package com.tallero.main;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioStatus
{
	private boolean first = true;

	public int smsLevel = 0;
	public int smsOffset = 0;
	public int vhfTest = 0;

	public int dbLevel;
	public String language;

	private int limit = 10;

	private void putIfNonZero(JSONObject json, String key, int value) throws JSONException {
		if ( value != 0 )
		{
			json.put(key, value);
		}
	}

	private void putIfNotNull(JSONObject json, String key, String value) throws JSONException {
		if ( value != null )
		{
			json.put(key, value);
		}
	}

	public void set(int dbLevel, String language, int vhfTest)
	{
		this.dbLevel = dbLevel;
		this.language = language;
		this.vhfTest = vhfTest;
	}

	public void writeTo(JSONObject json) throws JSONException
	{
		putIfNonZero(json, "db", dbLevel);
		putIfNotNull(json, "lng", language);
		putIfNonZero(json, "smsl", smsLevel);
		putIfNonZero(json, "smso", smsOffset);
		// Written even when 0, unlike the other integers.
		json.put("vhfbtst", vhfTest);
	}

	public boolean takeFirst()
	{
		if ( first )
		{
			first = false;
			return true;
		}
		else
		{
			return false;
		}
	}

}
