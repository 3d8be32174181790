/*
 * Loads a Java-serialized session object from the app's files directory and walks it by reflection
 * to build a JSON snapshot of the stored user. `loadStorage` returns the deserialized object,
 * which is then passed to `extractDataInJson`. That method reads the active user from the object's
 * text form and records the first 0/1 Integer field as the tracking status. It then finds a
 * HashMap field, picks the `DataStorage` value keyed by the active user, and hands it to
 * `getFromDataStorage`. Every value found is fed into one `Stamp` per instance, which is never
 * reset, so repeated extractions keep values already filled.
 */
package com.eltenix.analytics.internal.migrator;

import android.content.Context;

import com.eltenix.analytics.internal.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class IOUtils {

    private final Context context;
    private final String key;
    /**
     * Shared collector for all extraction calls on this instance; its null/empty checks make the
     * first value found win.
     */
    private IStamp stamp;

    public IOUtils(String key, Context context) {
        this.key = key;
        this.context = context;
        this.stamp = new Stamp();
    }

    /**
     * Returns the map value whose key's text equals activeUser, but only if that value's class
     * simple name is "DataStorage"; any other match, an empty map or a failed cast (logged) gives
     * null.
     */
    private Object getDataStorage(Object data, String activeUser) {
        Object dataStorage = null;
        try {
            HashMap<?, ?> hashMap = (HashMap<?, ?>) data;
            String simpleName;
            if (hashMap.size() > 0) {
                Set<?> keys = hashMap.keySet();
                for (Object key : keys) {
                    if (activeUser.equals(key.toString())) {
                        dataStorage = hashMap.get(key);
                        simpleName = dataStorage.getClass().getSimpleName();
                        if (simpleName.equals("DataStorage"))
                            return dataStorage;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.INSTANCE.error("[Migration]", ex);
        }
        return null;
    }

    /**
     * The storage's toString text serves both as the source of the level and as the text a user-id
     * candidate must appear in, so the level is read before any field is inspected.
     */
    private void getFromDataStorage(Object dataStorage) throws NoSuchFieldException, IllegalAccessException {
        String name = dataStorage.toString();
        stamp.takeLevel(name);
        Field[] declaredFields = dataStorage.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            if (field != null) {
                Object fieldValue = getFieldValue(dataStorage, field.getName());
                if (fieldValue == null) continue;
                // While the user card is still empty, each field value's own fields are searched,
                // and every ConcurrentHashMap among them goes to the card, so several maps in one
                // value are all merged.
                if (stamp.UserCardIsEmpty()) {
                    Field[] declaredFieldsOfDataStorage = fieldValue.getClass().getDeclaredFields();
                    if (declaredFieldsOfDataStorage.length > 0) {
                        for (Field fieldOfDataStorage : declaredFieldsOfDataStorage) {
                            Object fieldValueOfDataStorage = getFieldValue(fieldValue, fieldOfDataStorage.getName());
                            if (fieldValueOfDataStorage instanceof ConcurrentHashMap) {
                                stamp.takePeopleCard(fieldValueOfDataStorage);
                            }
                        }
                    }
                }
                // The same list is offered to both collectors, which keep it only if every element
                // is an Integer (tutorial) or a String (orders); for example [3, 4] fills the
                // tutorial steps and leaves the orders empty.
                if (fieldValue instanceof ArrayList<?>) {
                    ArrayList<?> value = (ArrayList<?>) fieldValue;
                    if (stamp.tutorialJsonIsEmpty()) {
                        stamp.takeTutorialData(value);
                    }
                    if (stamp.ordersJsonIsEmpty()) {
                        stamp.takeOrderData(value);
                    }
                } else {
                    if (stamp.UserIdIsNull()) {
                        stamp.takeUserId(name, fieldValue);
                    }
                }
            }
        }
    }

    /**
     * Looks the field up only among the runtime class's own declared fields, so inherited fields
     * throw NoSuchFieldException; setAccessible allows private fields to be read.
     */
    private Object getFieldValue(Object object, String name) throws NoSuchFieldException, IllegalAccessException {
        Field declaredField;
        declaredField = object.getClass().getDeclaredField(name);
        declaredField.setAccessible(true);
        return declaredField.get(object);
    }

    /**
     * Returns the first field value whose class simple name is exactly "HashMap" (a LinkedHashMap,
     * for instance, is skipped), or null if there is none.
     */
    private Object tryGetHashMap(Object o) throws IllegalAccessException {
        Field[] declaredFields;
        declaredFields = o.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            field.setAccessible(true);
            Object o1 = field.get(o);
            if (o1 != null && o1.getClass().getSimpleName().equals("HashMap"))
                return o1;
        }
        return null;
    }

    // Reads a serialized storage object, first from the files root, then from the key-specific directory.
    public synchronized Object loadStorage(String storageName,
                                    boolean isPrecise) {
        FileInputStream inputStream = null;
        try {
            // Appended to the file name, so storageName "session" is read from the file
            // "session1".
            String sdkVersion = "1";
            File oldFile = new File(context.getFilesDir().getAbsolutePath()
                    + File.separator
                    + storageName + sdkVersion);
            // A file at the files root takes precedence over the key-specific location.
            if (oldFile.exists()) {
                inputStream = new FileInputStream(oldFile);
            } else {
                // With isPrecise the directory <files>/<key>/ is created if missing; without it
                // the path is the files root itself.
                File fileKey = new File(
                        new StringBuilder()
                                .append(context.getFilesDir().getAbsolutePath())
                                .append(File.separator)
                                .append(isPrecise ? key + File.separator : "")
                                .toString()
                );
                fileKey.mkdirs();
                File file = new File(new StringBuilder()
                        .append(context.getFilesDir().getAbsolutePath())
                        .append(File.separator)
                        .append(isPrecise ? key + File.separator : "")
                        .append(storageName)
                        .append(sdkVersion)
                        .toString());
                // If neither file exists, inputStream stays null and the method returns null.
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                }
            }
        } catch (FileNotFoundException notFound) {
            Logger.INSTANCE.error("File not found ", notFound);
        } catch (Exception readError) {
            Logger.INSTANCE.error("Exception while read file ", readError);
        }

        ObjectInputStream oin = null;
        Object result = null;
        if (inputStream != null) {
            try {
                // Empty files are skipped, and any deserialization error is swallowed, leaving the
                // result null.
                if (inputStream.available() > 0) {
                    oin = new ObjectInputStream(inputStream);
                    result = oin.readObject();
                }
            } catch (Exception ignored) {
            } finally {
                // Both streams are closed here regardless of whether the read succeeded.
                try {
                    if (oin != null) {
                        oin.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }

                } catch (IOException closeError) {
                    Logger.INSTANCE.error("[Migration]", closeError);
                }

            }
        }

        return result;
    }

    /**
     * Reads the file named by STORE_FOR_UDID in the app's private files directory, or returns null
     * when that file does not exist.
     */
    public static String loadUDIDLocally(Context context) {
        File file = context.getFileStreamPath(STORE_FOR_UDID);
        return file.exists() ? com.eltenix.core.utils.IOUtils.loadString(file) : null;
    }


    /**
     * Returns an empty JSONObject when no active user can be parsed, null when reflection throws
     * (after logging), and otherwise the collector's assembled data.
     */
    public JSONObject extractDataInJson(Object dataSession) {
        try {
            stamp.takeActiveUser(dataSession);
            if (stamp.activeUserIsNull()) {
                return new JSONObject();
            }
            String activeUser = stamp.getActiveUser();
            Field[] declaredFields = dataSession.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if (field != null) {
                    field.setAccessible(true);
                    Object o = field.get(dataSession);

                    if (o != null) {
                        // Only the values 0 and 1 are stored, so a different Integer leaves the
                        // status null and a later Integer field can still set it.
                        if (stamp.trackingStatusIsNull() && o instanceof Integer) {
                            stamp.takeTrackingStatus((Integer) o);
                        }
                        // The map search and DataStorage walk run again for each non-null field;
                        // the collector's guards keep the earlier values, and the level is
                        // reparsed from the same text.
                        Object hashMap = tryGetHashMap(dataSession);
                        if (hashMap != null) {
                            Object dataStorage = getDataStorage(hashMap, activeUser);
                            if (dataStorage != null) {
                                getFromDataStorage(dataStorage);
                            }
                        }
                    }
                }
            }
            return stamp.getAllData();
        } catch (Exception ex) {
            Logger.INSTANCE.error("[Migration]", ex);
        }
        return null;
    }

    public static final String STORE_FOR_UDID = "store_for_udid";
}
