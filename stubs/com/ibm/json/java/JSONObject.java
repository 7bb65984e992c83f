// Stand-in for the JSON object of the application server's JSON library: a HashMap whose
// toString() is its JSON text, written by org.json.
package com.ibm.json.java;

import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return new org.json.JSONObject(this).toString();
	}
}
