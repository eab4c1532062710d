// Stand-in for Realm (io.realm.internal): one row of an in-memory table.
package io.realm.internal;

public class Row {

	private final Table table;
	private final long index;

	Row(Table table, long index) {
		this.table = table;
		this.index = index;
	}

	public Table getTable() {
		return table;
	}

	public long getIndex() {
		return index;
	}

	public Object getValue(long columnIndex) {
		return table.rows.get((int) index)[(int) columnIndex];
	}

	public String getString(long columnIndex) {
		return (String) getValue(columnIndex);
	}

	public void setString(long columnIndex, String value) {
		table.rows.get((int) index)[(int) columnIndex] = value;
	}

	public boolean getBoolean(long columnIndex) {
		return (Boolean) getValue(columnIndex);
	}

	public void setBoolean(long columnIndex, boolean value) {
		table.rows.get((int) index)[(int) columnIndex] = value;
	}
}
