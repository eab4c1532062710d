/*
 * Binds the PelvoVikDevice model to one row of the class_PelvoVikDevice table. Every overridden
 * getter and setter calls realm.checkIfValid(), then reads or writes a row column whose index it
 * looks up in Realm.columnIndices by class name and then field name. The static initTable and
 * validateTable create or check the 17-column schema, whose names match getFieldNames.
 * populateUsingJsonObject and populateUsingJsonStream fill a bound object from JSON through the
 * same setters. copyToRealm creates a new row and copies a plain object's values into it. equals
 * and hashCode are based on the realm path, table name and row index, not on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.model.PelvoVikDevice;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields of its own, so every value lives in the table; each accessor goes through the
 * inherited realm and row fields.
 */
public class PelvoVikDeviceRealmProxy extends PelvoVikDevice {

    /**
     * Every accessor repeats the same two steps: it checks the realm, then resolves the column
     * index with two map lookups, class name then field name, and reads the cell. Nothing is
     * cached in the proxy, so each call goes back to the row.
     */
    @Override
    public String getDeviceId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("deviceId"));
    }

    /**
     * Writes straight into the row. The field-name key must be the same string that initTable
     * passed to addColumn for this column, including case.
     */
    @Override
    public void setDeviceId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("deviceId"), value);
    }

    @Override
    public String getMacAddress() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("macAddress"));
    }

    @Override
    public void setMacAddress(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("macAddress"), value);
    }

    @Override
    public String getName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("name"));
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("name"), value);
    }

    @Override
    public String getIconPath() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("iconPath"));
    }

    @Override
    public void setIconPath(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("iconPath"), value);
    }

    @Override
    public String getFirmwareVersion() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("firmwareVersion"));
    }

    @Override
    public void setFirmwareVersion(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("firmwareVersion"), value);
    }

    @Override
    public String getWifiName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("wifiName"));
    }

    @Override
    public void setWifiName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("wifiName"), value);
    }

    /**
     * The lower-case i in getiPAddress and the column name iPAddress are spelled the same way in
     * the JSON keys and toString labels, so renaming only one of them breaks the match.
     */
    @Override
    public String getiPAddress() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("iPAddress"));
    }

    @Override
    public void setiPAddress(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("iPAddress"), value);
    }

    @Override
    public String getPort() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("port"));
    }

    @Override
    public void setPort(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("port"), value);
    }

    @Override
    public String getFirmwareOverride() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("firmwareOverride"));
    }

    @Override
    public void setFirmwareOverride(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("firmwareOverride"), value);
    }

    @Override
    public String getPortOverride() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("portOverride"));
    }

    @Override
    public void setPortOverride(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("portOverride"), value);
    }

    @Override
    public String getiPAddressOverride() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("iPAddressOverride"));
    }

    @Override
    public void setiPAddressOverride(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("iPAddressOverride"), value);
    }

    @Override
    public String getSourcePort() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("sourcePort"));
    }

    @Override
    public void setSourcePort(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("sourcePort"), value);
    }

    @Override
    public String getCheckInTime() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("PelvoVikDevice").get("checkInTime"));
    }

    @Override
    public void setCheckInTime(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("PelvoVikDevice").get("checkInTime"), value);
    }

    /**
     * Boolean columns follow the same pattern. The column is named isNotDisturbEnabled while the
     * setter drops the is prefix; the JSON readers use the column name as their key.
     */
    @Override
    public boolean isNotDisturbEnabled() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isNotDisturbEnabled"));
    }

    /**
     * Takes a primitive boolean, so this column can only be set to true or false through this
     * setter.
     */
    @Override
    public void setNotDisturbEnabled(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isNotDisturbEnabled"), value);
    }

    @Override
    public boolean isMotionSensorEnabled() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isMotionSensorEnabled"));
    }

    @Override
    public void setMotionSensorEnabled(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isMotionSensorEnabled"), value);
    }

    @Override
    public boolean isDigitalDoorbell() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isDigitalDoorbell"));
    }

    @Override
    public void setDigitalDoorbell(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isDigitalDoorbell"), value);
    }

    @Override
    public boolean isContrastEnabled() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isContrastEnabled"));
    }

    @Override
    public void setContrastEnabled(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("PelvoVikDevice").get("isContrastEnabled"), value);
    }

    /**
     * Creates the table and its columns on first use and returns it. If the table already exists,
     * it is returned as is with no check of its columns; validateTable does that check separately.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // getTable is used here to obtain a table that does not exist yet, so this branch is the
        // only place where columns are added.
        if (!transaction.hasTable("class_PelvoVikDevice")) {
            Table table = transaction.getTable("class_PelvoVikDevice");
            // Columns are added in the same order as getFieldNames: 13 STRING columns followed by
            // 4 BOOLEAN columns, 17 in all, which is the count validateTable requires.
            table.addColumn(ColumnType.STRING, "deviceId");
            table.addColumn(ColumnType.STRING, "macAddress");
            table.addColumn(ColumnType.STRING, "name");
            table.addColumn(ColumnType.STRING, "iconPath");
            table.addColumn(ColumnType.STRING, "firmwareVersion");
            table.addColumn(ColumnType.STRING, "wifiName");
            table.addColumn(ColumnType.STRING, "iPAddress");
            table.addColumn(ColumnType.STRING, "port");
            table.addColumn(ColumnType.STRING, "firmwareOverride");
            table.addColumn(ColumnType.STRING, "portOverride");
            table.addColumn(ColumnType.STRING, "iPAddressOverride");
            table.addColumn(ColumnType.STRING, "sourcePort");
            table.addColumn(ColumnType.STRING, "checkInTime");
            table.addColumn(ColumnType.BOOLEAN, "isNotDisturbEnabled");
            table.addColumn(ColumnType.BOOLEAN, "isMotionSensorEnabled");
            table.addColumn(ColumnType.BOOLEAN, "isDigitalDoorbell");
            table.addColumn(ColumnType.BOOLEAN, "isContrastEnabled");
            return table;
        }
        // An existing table is returned without inspecting or changing its columns.
        return transaction.getTable("class_PelvoVikDevice");
    }

    /**
     * Throws IllegalStateException if an existing table does not hold exactly the expected 17
     * columns with the expected types. If the table does not exist, it returns without doing
     * anything.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_PelvoVikDevice")) {
            Table table = transaction.getTable("class_PelvoVikDevice");
            // The count check comes first so the loop below reads exactly 17 column positions. A
            // table with 18 columns throws "Column count does not match" even if every expected
            // column is present.
            if (table.getColumnCount() != 17) {
                throw new IllegalStateException("Column count does not match");
            }
            // Maps each column name to its type, so every check below is a lookup by name and does
            // not depend on column order.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 17; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            // Each field gets two checks, presence and then type. The type message names the
            // expected Java type: "Invalid type 'String' for column ..." means the column exists
            // but is not STRING.
            if (!columnTypes.containsKey("deviceId")) {
                throw new IllegalStateException("Missing column 'deviceId'");
            }
            if (columnTypes.get("deviceId") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'deviceId'");
            }

            if (!columnTypes.containsKey("macAddress")) {
                throw new IllegalStateException("Missing column 'macAddress'");
            }
            if (columnTypes.get("macAddress") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'macAddress'");
            }

            if (!columnTypes.containsKey("name")) {
                throw new IllegalStateException("Missing column 'name'");
            }
            if (columnTypes.get("name") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'name'");
            }

            if (!columnTypes.containsKey("iconPath")) {
                throw new IllegalStateException("Missing column 'iconPath'");
            }
            if (columnTypes.get("iconPath") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'iconPath'");
            }

            if (!columnTypes.containsKey("firmwareVersion")) {
                throw new IllegalStateException("Missing column 'firmwareVersion'");
            }
            if (columnTypes.get("firmwareVersion") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'firmwareVersion'");
            }

            if (!columnTypes.containsKey("wifiName")) {
                throw new IllegalStateException("Missing column 'wifiName'");
            }
            if (columnTypes.get("wifiName") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'wifiName'");
            }

            if (!columnTypes.containsKey("iPAddress")) {
                throw new IllegalStateException("Missing column 'iPAddress'");
            }
            if (columnTypes.get("iPAddress") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'iPAddress'");
            }

            if (!columnTypes.containsKey("port")) {
                throw new IllegalStateException("Missing column 'port'");
            }
            if (columnTypes.get("port") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'port'");
            }

            if (!columnTypes.containsKey("firmwareOverride")) {
                throw new IllegalStateException("Missing column 'firmwareOverride'");
            }
            if (columnTypes.get("firmwareOverride") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'firmwareOverride'");
            }

            if (!columnTypes.containsKey("portOverride")) {
                throw new IllegalStateException("Missing column 'portOverride'");
            }
            if (columnTypes.get("portOverride") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'portOverride'");
            }

            if (!columnTypes.containsKey("iPAddressOverride")) {
                throw new IllegalStateException("Missing column 'iPAddressOverride'");
            }
            if (columnTypes.get("iPAddressOverride") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'iPAddressOverride'");
            }

            if (!columnTypes.containsKey("sourcePort")) {
                throw new IllegalStateException("Missing column 'sourcePort'");
            }
            if (columnTypes.get("sourcePort") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'sourcePort'");
            }

            if (!columnTypes.containsKey("checkInTime")) {
                throw new IllegalStateException("Missing column 'checkInTime'");
            }
            if (columnTypes.get("checkInTime") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'checkInTime'");
            }

            // Boolean fields must be ColumnType.BOOLEAN; a column with the right name but STRING
            // type fails here.
            if (!columnTypes.containsKey("isNotDisturbEnabled")) {
                throw new IllegalStateException("Missing column 'isNotDisturbEnabled'");
            }
            if (columnTypes.get("isNotDisturbEnabled") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'isNotDisturbEnabled'");
            }

            if (!columnTypes.containsKey("isMotionSensorEnabled")) {
                throw new IllegalStateException("Missing column 'isMotionSensorEnabled'");
            }
            if (columnTypes.get("isMotionSensorEnabled") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'isMotionSensorEnabled'");
            }

            if (!columnTypes.containsKey("isDigitalDoorbell")) {
                throw new IllegalStateException("Missing column 'isDigitalDoorbell'");
            }
            if (columnTypes.get("isDigitalDoorbell") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'isDigitalDoorbell'");
            }

            if (!columnTypes.containsKey("isContrastEnabled")) {
                throw new IllegalStateException("Missing column 'isContrastEnabled'");
            }
            if (columnTypes.get("isContrastEnabled") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'isContrastEnabled'");
            }

        }
    }

    /**
     * Returns the field names in schema order. Arrays.asList gives a fixed-size list, so callers
     * can't add or remove entries, and a new list is built on every call.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList(
                "deviceId",
                "macAddress",
                "name",
                "iconPath",
                "firmwareVersion",
                "wifiName",
                "iPAddress",
                "port",
                "firmwareOverride",
                "portOverride",
                "iPAddressOverride",
                "sourcePort",
                "checkInTime",
                "isNotDisturbEnabled",
                "isMotionSensorEnabled",
                "isDigitalDoorbell",
                "isContrastEnabled"
        );
    }

    /**
     * Sets only the fields whose keys are present in json; absent keys leave the current column
     * value untouched. Keys are applied one at a time in schema order, so an exception partway
     * through leaves the earlier fields already written.
     */
    @Override
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        if (json.has("deviceId")) {
            // Keys are handled in this fixed order whatever their order in the JSON text.
            setDeviceId((String) json.getString("deviceId"));
        }
        if (json.has("macAddress")) {
            setMacAddress((String) json.getString("macAddress"));
        }
        if (json.has("name")) {
            setName((String) json.getString("name"));
        }
        if (json.has("iconPath")) {
            setIconPath((String) json.getString("iconPath"));
        }
        if (json.has("firmwareVersion")) {
            setFirmwareVersion((String) json.getString("firmwareVersion"));
        }
        if (json.has("wifiName")) {
            setWifiName((String) json.getString("wifiName"));
        }
        if (json.has("iPAddress")) {
            setiPAddress((String) json.getString("iPAddress"));
        }
        if (json.has("port")) {
            setPort((String) json.getString("port"));
        }
        if (json.has("firmwareOverride")) {
            setFirmwareOverride((String) json.getString("firmwareOverride"));
        }
        if (json.has("portOverride")) {
            setPortOverride((String) json.getString("portOverride"));
        }
        if (json.has("iPAddressOverride")) {
            setiPAddressOverride((String) json.getString("iPAddressOverride"));
        }
        if (json.has("sourcePort")) {
            setSourcePort((String) json.getString("sourcePort"));
        }
        if (json.has("checkInTime")) {
            setCheckInTime((String) json.getString("checkInTime"));
        }
        // getBoolean throws JSONException for a value that is neither a boolean nor a string it
        // can read as one, which stops the remaining fields from being set.
        if (json.has("isNotDisturbEnabled")) {
            setNotDisturbEnabled((boolean) json.getBoolean("isNotDisturbEnabled"));
        }
        if (json.has("isMotionSensorEnabled")) {
            setMotionSensorEnabled((boolean) json.getBoolean("isMotionSensorEnabled"));
        }
        if (json.has("isDigitalDoorbell")) {
            setDigitalDoorbell((boolean) json.getBoolean("isDigitalDoorbell"));
        }
        if (json.has("isContrastEnabled")) {
            setContrastEnabled((boolean) json.getBoolean("isContrastEnabled"));
        }
    }

    /**
     * Reads one JSON object from a stream reader. The reader must be at the start of an object
     * because beginObject runs first, and it is left just past that object's closing brace.
     */
    @Override
    void populateUsingJsonStream(JsonReader reader) throws IOException {
        // Without this call, the first nextName would meet the object's opening token instead of a
        // name.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A key matches only when its value is not JSON null; because && short-circuits, peek
            // runs only for the matching name. A null value or an unknown key falls through to
            // skipValue, so null never clears a field: {"name":null,"extra":1} leaves name
            // unchanged and skips both values.
            if (name.equals("deviceId") && reader.peek() != JsonToken.NULL) {
                setDeviceId((String) reader.nextString());
            } else if (name.equals("macAddress") && reader.peek() != JsonToken.NULL) {
                setMacAddress((String) reader.nextString());
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                setName((String) reader.nextString());
            } else if (name.equals("iconPath") && reader.peek() != JsonToken.NULL) {
                setIconPath((String) reader.nextString());
            } else if (name.equals("firmwareVersion") && reader.peek() != JsonToken.NULL) {
                setFirmwareVersion((String) reader.nextString());
            } else if (name.equals("wifiName") && reader.peek() != JsonToken.NULL) {
                setWifiName((String) reader.nextString());
            } else if (name.equals("iPAddress") && reader.peek() != JsonToken.NULL) {
                setiPAddress((String) reader.nextString());
            } else if (name.equals("port") && reader.peek() != JsonToken.NULL) {
                setPort((String) reader.nextString());
            } else if (name.equals("firmwareOverride") && reader.peek() != JsonToken.NULL) {
                setFirmwareOverride((String) reader.nextString());
            } else if (name.equals("portOverride") && reader.peek() != JsonToken.NULL) {
                setPortOverride((String) reader.nextString());
            } else if (name.equals("iPAddressOverride") && reader.peek() != JsonToken.NULL) {
                setiPAddressOverride((String) reader.nextString());
            } else if (name.equals("sourcePort") && reader.peek() != JsonToken.NULL) {
                setSourcePort((String) reader.nextString());
            } else if (name.equals("checkInTime") && reader.peek() != JsonToken.NULL) {
                setCheckInTime((String) reader.nextString());
            } else if (name.equals("isNotDisturbEnabled") && reader.peek() != JsonToken.NULL) {
                // nextBoolean needs a JSON true or false token; a quoted string such as "true"
                // makes the reader throw instead of being converted.
                setNotDisturbEnabled((boolean) reader.nextBoolean());
            } else if (name.equals("isMotionSensorEnabled") && reader.peek() != JsonToken.NULL) {
                setMotionSensorEnabled((boolean) reader.nextBoolean());
            } else if (name.equals("isDigitalDoorbell") && reader.peek() != JsonToken.NULL) {
                setDigitalDoorbell((boolean) reader.nextBoolean());
            } else if (name.equals("isContrastEnabled") && reader.peek() != JsonToken.NULL) {
                setContrastEnabled((boolean) reader.nextBoolean());
            } else {
                // Skipping keeps the reader in step; if the value were not consumed, the next
                // nextName call would meet a value token instead of a name.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so the caller's reader continues after this object.
        reader.endObject();
    }

    /**
     * Creates a new row through realm.createObject and copies each of the 17 values from object
     * into it through the getters. The result is the new object; object itself is only read and
     * gets no link to the new row.
     */
    public static PelvoVikDevice copyToRealm(Realm realm, PelvoVikDevice object) {
        // The row must exist before any setter runs, since each setter on realmObject writes into
        // that row.
        PelvoVikDevice realmObject = realm.createObject(PelvoVikDevice.class);
        realmObject.setDeviceId(object.getDeviceId());
        realmObject.setMacAddress(object.getMacAddress());
        realmObject.setName(object.getName());
        realmObject.setIconPath(object.getIconPath());
        realmObject.setFirmwareVersion(object.getFirmwareVersion());
        realmObject.setWifiName(object.getWifiName());
        realmObject.setiPAddress(object.getiPAddress());
        realmObject.setPort(object.getPort());
        realmObject.setFirmwareOverride(object.getFirmwareOverride());
        realmObject.setPortOverride(object.getPortOverride());
        realmObject.setiPAddressOverride(object.getiPAddressOverride());
        realmObject.setSourcePort(object.getSourcePort());
        realmObject.setCheckInTime(object.getCheckInTime());
        realmObject.setNotDisturbEnabled(object.isNotDisturbEnabled());
        realmObject.setMotionSensorEnabled(object.isMotionSensorEnabled());
        realmObject.setDigitalDoorbell(object.isDigitalDoorbell());
        realmObject.setContrastEnabled(object.isContrastEnabled());
        // Returns the new object rather than the argument, so callers should use this value from
        // here on.
        return realmObject;
    }

    /**
     * Builds one line in schema order, such as PelvoVikDevice =
     * [{deviceId:abc},{macAddress:null},...,{isContrastEnabled:false}]. A null string prints as
     * null through string concatenation.
     */
    @Override
    public String toString() {
        // The validity check comes first, so an invalid object returns fixed text instead of
        // running the getters, each of which calls realm.checkIfValid.
        if (!isValid()) return "Invalid object";;
        return "PelvoVikDevice = [" +
                "{deviceId:" + getDeviceId() + "}," +
                "{macAddress:" + getMacAddress() + "}," +
                "{name:" + getName() + "}," +
                "{iconPath:" + getIconPath() + "}," +
                "{firmwareVersion:" + getFirmwareVersion() + "}," +
                "{wifiName:" + getWifiName() + "}," +
                "{iPAddress:" + getiPAddress() + "}," +
                "{port:" + getPort() + "}," +
                "{firmwareOverride:" + getFirmwareOverride() + "}," +
                "{portOverride:" + getPortOverride() + "}," +
                "{iPAddressOverride:" + getiPAddressOverride() + "}," +
                "{sourcePort:" + getSourcePort() + "}," +
                "{checkInTime:" + getCheckInTime() + "}," +
                "{isNotDisturbEnabled:" + isNotDisturbEnabled() + "}," +
                "{isMotionSensorEnabled:" + isMotionSensorEnabled() + "}," +
                "{isDigitalDoorbell:" + isDigitalDoorbell() + "}," +
                "{isContrastEnabled:" + isContrastEnabled() + "}" +
                "]";
    }

    /**
     * Hashes where the row is, not what it holds, to match equals: the realm path, table name and
     * row index are combined with the 17 and 31 multipliers. A null path or null name adds 0.
     */
    @Override
    public int hashCode() {
        // All three inputs come from the realm and row, so the hash depends on the row this proxy
        // is bound to.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits by XOR of its high and low halves. Index 5 gives 5;
        // index 4294967297 (2^32+1) gives 0x100000001 ^ 0x1 = 0x100000000, which casts to 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they have the same class, realm path, table name and row index;
     * field values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass must match exactly, a plain PelvoVikDevice is never equal to a proxy,
        // even with identical field values.
        if (o == null || getClass() != o.getClass()) return false;

        PelvoVikDeviceRealmProxy aPelvoVikDevice = (PelvoVikDeviceRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aPelvoVikDevice.realm.getPath();
        // Null-safe comparison: two null paths count as equal, and one null with one non-null
        // counts as different.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;;

        String tableName = row.getTable().getName();
        String otherTableName = aPelvoVikDevice.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Once path and table match, the row index alone decides equality, mirroring the last term
        // of hashCode.
        if (row.getIndex() != aPelvoVikDevice.row.getIndex()) return false;

        return true;
    }

}
