// Stand-in for Realm (io.realm): a query over one in-memory table, by equal field values.
package io.realm;

import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {

	private final Realm realm;
	private final Class<E> clazz;
	private final Map<String, Object> conditions = new HashMap<String, Object>();

	RealmQuery(Realm realm, Class<E> clazz) {
		this.realm = realm;
		this.clazz = clazz;
	}

	public RealmQuery<E> equalTo(String fieldName, String value) {
		conditions.put(fieldName, value);
		return this;
	}

	public RealmQuery<E> equalTo(String fieldName, boolean value) {
		conditions.put(fieldName, value);
		return this;
	}

	/**
	 * Unlike real Realm, whose results update live, this stub returns a fixed list of the rows
	 * that matched at the moment findAll ran.
	 */
	public RealmResults<E> findAll() {
		Table table = realm.getTable(clazz);
		List<E> found = new ArrayList<E>();
		for (long i = 0; i < table.size(); i++) {
			boolean matches = true;
			for (Map.Entry<String, Object> condition : conditions.entrySet()) {
				Object value = table.getRow(i).getValue(table.getColumnIndex(condition.getKey()));
				matches &= condition.getValue() == null ? value == null : condition.getValue().equals(value);
			}
			if (matches) {
				found.add(realm.get(clazz, i));
			}
		}
		return new RealmResults<E>(found);
	}
}
