// Stand-in for Realm (io.realm): a small working in-memory store. Each model class has a generated
// io.realm.<Model>RealmProxy (initTable, copyToRealm) that runs on these tables unchanged.
package io.realm;

import android.content.Context;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Realm {

	static final Map<String, Map<String, Long>> columnIndices = new HashMap<String, Map<String, Long>>();
	private static final Map<String, ImplicitTransaction> files = new HashMap<String, ImplicitTransaction>();

	private final String path;
	private final ImplicitTransaction transaction;
	private boolean closed = false;

	private Realm(String path, ImplicitTransaction transaction) {
		this.path = path;
		this.transaction = transaction;
	}

	public static synchronized Realm getInstance(Context context) {
		String path = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
		ImplicitTransaction transaction = files.get(path);
		if (transaction == null) {
			transaction = new ImplicitTransaction();
			files.put(path, transaction);
		}
		return new Realm(path, transaction);
	}

	public String getPath() {
		return path;
	}

	public void checkIfValid() {
		if (closed) {
			throw new IllegalStateException("This Realm instance has already been closed");
		}
	}

	boolean isClosed() {
		return closed;
	}

	/**
	 * In this stub beginTransaction and commitTransaction only check that the instance is open.
	 * Real Realm opens and commits a write transaction, and there writes made outside one throw.
	 */
	public void beginTransaction() {
		checkIfValid();
	}

	public void commitTransaction() {
		checkIfValid();
	}

	public void close() {
		closed = true;
	}

	public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
		checkIfValid();
		return new RealmQuery<E>(this, clazz);
	}

	public <E extends RealmObject> E createObject(Class<E> clazz) {
		Table table = getTable(clazz);
		return get(clazz, table.addEmptyRow().getIndex());
	}

	@SuppressWarnings("unchecked")
	public <E extends RealmObject> E copyToRealm(E object) {
		try {
			return (E) proxyClass(object.getClass()).getMethod("copyToRealm", Realm.class, object.getClass())
					.invoke(null, this, object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// The table of a model class, made by its proxy on first use
	Table getTable(Class<? extends RealmObject> clazz) {
		checkIfValid();
		String name = clazz.getSimpleName();
		try {
			synchronized (transaction) {
				Table table = (Table) proxyClass(clazz).getMethod("initTable", ImplicitTransaction.class).invoke(null, transaction);
				synchronized (columnIndices) {
					if (!columnIndices.containsKey(name)) {
						Map<String, Long> indices = new HashMap<String, Long>();
						for (long i = 0; i < table.getColumnCount(); i++) {
							indices.put(table.getColumnName(i), i);
						}
						columnIndices.put(name, indices);
					}
				}
				return table;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@SuppressWarnings("unchecked")
	<E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
		try {
			E object = (E) proxyClass(clazz).getDeclaredConstructor().newInstance();
			object.realm = this;
			object.row = getTable(clazz).getRow(rowIndex);
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Class<?> proxyClass(Class<?> clazz) throws ClassNotFoundException {
		String name = clazz.getSimpleName().endsWith("RealmProxy") ? clazz.getName() : "io.realm." + clazz.getSimpleName() + "RealmProxy";
		return Class.forName(name, true, clazz.getClassLoader());
	}
}
