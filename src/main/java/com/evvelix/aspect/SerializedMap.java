/*
 * A TreeMap, so entries come out in key order, whose text form lists every entry as key=value
 * followed by a semicolon, for example a=1;b=2;
 */
package com.evvelix.aspect;

import java.util.Iterator;
import java.util.TreeMap;

public class SerializedMap extends TreeMap {

	private static final long serialVersionUID = 1L;

	public String toString() {

		StringBuffer mapAsString = new StringBuffer();
		Iterator keysIte = keySet().iterator();

		while (keysIte.hasNext()) {

			Object key = keysIte.next();
			Object value = get(key);

			mapAsString.append(key).append("=").append(value).append(";");

		}

		return mapAsString.toString();

	}

}
