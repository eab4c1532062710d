// Stand-in for Realm (io.realm.internal): a small in-memory store; the column types the app's proxy uses.
package io.realm.internal;

public enum ColumnType {
	STRING,
	BOOLEAN
}
