// Stand-in for Realm (io.realm.internal): an in-memory table of rows.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {

	private final String name;
	final List<String> columnNames = new ArrayList<String>();
	final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
	final List<Object[]> rows = new ArrayList<Object[]>();

	Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long addColumn(ColumnType type, String columnName) {
		columnNames.add(columnName);
		columnTypes.add(type);
		for (int i = 0; i < rows.size(); i++) {
			rows.set(i, java.util.Arrays.copyOf(rows.get(i), columnNames.size()));
		}
		return columnNames.size() - 1;
	}

	public long getColumnCount() {
		return columnNames.size();
	}

	public String getColumnName(long columnIndex) {
		return columnNames.get((int) columnIndex);
	}

	public ColumnType getColumnType(long columnIndex) {
		return columnTypes.get((int) columnIndex);
	}

	public long getColumnIndex(String columnName) {
		return columnNames.indexOf(columnName);
	}

	public long size() {
		return rows.size();
	}

	public synchronized Row addEmptyRow() {
		Object[] values = new Object[columnNames.size()];
		for (int i = 0; i < values.length; i++) {
			if (columnTypes.get(i) == ColumnType.BOOLEAN) values[i] = Boolean.FALSE;
		}
		rows.add(values);
		return new Row(this, rows.size() - 1);
	}

	public Row getRow(long index) {
		return new Row(this, index);
	}
}
