// Stand-in for Realm (io.realm.internal): the set of in-memory tables of one realm file.
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;

public class ImplicitTransaction {

	private final Map<String, Table> tables = new HashMap<String, Table>();

	public synchronized boolean hasTable(String name) {
		return tables.containsKey(name);
	}

	public synchronized Table getTable(String name) {
		Table table = tables.get(name);
		if (table == null) {
			table = new Table(name);
			tables.put(name, table);
		}
		return table;
	}
}
