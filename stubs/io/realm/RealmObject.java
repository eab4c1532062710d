// Stand-in for Realm (io.realm): base of the stored model classes; a managed object reads its row.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.Row;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RealmObject {

	protected Realm realm;
	protected Row row;

	public boolean isValid() {
		return realm != null && !realm.isClosed();
	}

	void populateUsingJsonObject(JSONObject json) throws JSONException {
	}

	void populateUsingJsonStream(JsonReader reader) throws IOException {
	}
}
