/*
 * Persists objects in the app's private files directory using Java object serialization, and reads
 * them back with a fallback to a fresh instance. A storage file is named by appending "1" to the
 * storage name. It sits either directly in the files directory or under a subfolder named by the
 * SDK application key. Loading and deleting try the top-level file first and then the keyed one.
 * The public storage and string methods are synchronized on the class, so they don't interleave
 * with each other. loadDataStorage builds on loadStorage and may then patch the level by scanning
 * raw bytes of a separate file.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.util.Log;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class IOUtils {
    public static final String TAG = "IOUtils";

    /**
     * Checks only the top-level path, not the application-key subfolder, so a storage saved with
     * isAppStorage true reports false here.
     */
    public static boolean isStorageExist(Context context, String storageName) {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + storageName + "1");
        return file.exists();
    }

    /**
     * Returns true only when the object was fully written; a null object, a file that can't be
     * opened or a serialization IOException all give false. Example: name "cfg" with app storage
     * writes filesDir/<key>/cfg1, and without it filesDir/cfg1.
     */
    public static synchronized boolean saveStorage(Context context, Object obj, String storageName, boolean isAppStorage) {
        CoreLog.d("ElteNix", "Start save " + storageName);
        if (obj == null) {
            CoreLog.d("ElteNix", storageName + ": nothing to save");
            return false;
        }

        File destFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + (isAppStorage ? SDKClient.getInstance().getApplicationKey() + File.separator : "") + storageName + "1");

        // The folder is created before the stream is opened, because FileOutputStream cannot
        // create a missing parent directory on the first app-scoped save.
        String destFolder = context.getFilesDir().getAbsolutePath() + File.separator + (isAppStorage ? SDKClient.getInstance().getApplicationKey() + File.separator : "");
        File folder = new File(destFolder);
        folder.mkdirs();

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (outputStream != null) {
            ObjectOutputStream objectOutputStream = null;
            try {
                objectOutputStream = new ObjectOutputStream(outputStream);
                objectOutputStream.writeObject(obj);
                objectOutputStream.reset();
                return true;
            } catch (IOException ex) {
                CoreLog.e("ElteNix", ex.getMessage());
                return false;
            } finally {
                // Both streams are closed here even after the returns in the try and catch blocks,
                // since finally runs before the method actually returns.
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Never throws for a missing, empty, unreadable or wrongly typed file: each of those paths
     * returns createInstance(clazz). Callers therefore get a new default object, or null if clazz
     * lacks a usable public no-arg constructor.
     */
    public static synchronized <T> T loadStorage(Context context, Class<T> clazz, String storageName, boolean isAppStorage) {
        Log.e("ElteNix", "Start load " + storageName);
        FileInputStream inputStream;
        try {
            // The top-level file takes priority over the application-key subfolder regardless of
            // isAppStorage, so an existing top-level file is read even for app storage.
            File destFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + storageName + "1");
            if (destFile.exists()) {
                inputStream = new FileInputStream(destFile);
            } else {
                String destFolder = context.getFilesDir().getAbsolutePath() + File.separator + (isAppStorage ? SDKClient.getInstance().getApplicationKey() + File.separator : "");
                File folder = new File(destFolder);
                folder.mkdirs();

                destFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + (isAppStorage ? SDKClient.getInstance().getApplicationKey() + File.separator : "") + storageName + "1");
                if (!destFile.exists()) {
                    Log.e("ElteNix", "createNewFile ");
                    // An empty file is created so later loads find it; its available() is then 0
                    // and loading falls through to a new instance.
                    destFile.createNewFile();
                    return createInstance(clazz);
                } else {
                    inputStream = new FileInputStream(destFile);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("ElteNix", "File not found " + e.getMessage(), e);
            return createInstance(clazz);
        } catch (Exception e) {
            Log.e("ElteNix", "Exception while read file " + e.getMessage(), e);
            return createInstance(clazz);
        }

        ObjectInputStream objectInputStream = null;
        Object obj = null;
        try {
            // A zero-length file is skipped rather than handed to ObjectInputStream, whose
            // constructor reads a stream header and would throw on empty input.
            if (inputStream.available() > 0) {
                objectInputStream = new ObjectInputStream(inputStream);
                obj = objectInputStream.readObject();
            }
        } catch (Exception e) {
            Log.e("ElteNix", "Exception while readObject " + e.getMessage(), e);
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                inputStream.close();
            } catch (IOException e) {
                Log.e("ElteNix", "IOException on finally " + e.getMessage(), e);
            }
        }
        try {
            Log.e("ElteNix", "object " + obj);
            if (obj == null)
                return createInstance(clazz);
            // cast throws ClassCastException when the stored object is another type, and the catch
            // below turns that into a fresh instance.
            return clazz.cast(obj);
        } catch (ClassCastException e) {
            Log.e("ElteNix", "IOException on finally " + e.getMessage(), e);
            return createInstance(clazz);
        }
    }

    /**
     * Requires a public no-arg constructor; any reflection failure is logged and null is returned,
     * so loadStorage callers may receive null.
     */
    private static <T> T createInstance(Class<T> clazz) {
        Log.e("ElteNix", "Create new " + clazz.getName());
        try {
            return clazz.getConstructor().newInstance();
        } catch (InstantiationException e) {
            CoreLog.e("ElteNix", "", e);
        } catch (IllegalAccessException e) {
            CoreLog.e("ElteNix", "", e);
        } catch (NoSuchMethodException e) {
            CoreLog.e("ElteNix", "", e);
        } catch (InvocationTargetException e) {
            CoreLog.e("ElteNix", "", e);
        }
        return null;
    }

    /**
     * Writes the string through openFileOutput in private mode, replacing earlier content, under
     * exactly fileName in the files directory. Failures are only logged, so callers cannot tell
     * whether the write succeeded.
     */
    public static synchronized void saveString(Context context, String fileName, String string) {
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(string);
        } catch (IOException e) {
            CoreLog.e("ElteNix", "Couldn't open " + fileName + "1" + " for writing");
            e.printStackTrace();
        } finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                CoreLog.e("ElteNix", "IOException while cleaning up");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file can't be opened or deserialized, or when the stored object is not
     * a String.
     */
    public static synchronized String loadString(File file) {
        FileInputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        String result = null;
        try {
            inputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(inputStream);
            Object obj = objectInputStream.readObject();
            if (obj instanceof String) {
                result = (String) obj;
            }
        } catch (FileNotFoundException e) {
            CoreLog.e("ElteNix", "Couldn't open " + file.getName());
        } catch (StreamCorruptedException e) {
            CoreLog.e("ElteNix", "StreamCorruptedException");
        } catch (IOException e) {
            CoreLog.e("ElteNix", "IOException while reading");
        } catch (ClassNotFoundException e) {
            CoreLog.e("ElteNix", "ClassNotFoundException");
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                CoreLog.e("ElteNix", "IOException while cleaning up", e);
            }
        }
        return result;
    }

    /**
     * Returns true only when an existing file was deleted; false when neither the top-level nor
     * the application-key file exists, or when delete fails.
     */
    public static synchronized boolean deleteStorage(Context context, String storageName) {
        String path = context.getFilesDir().getAbsolutePath();
        String applicationKey = SDKClient.getInstance().getApplicationKey();
        File destFile = new File(path + File.separator + storageName + "1");
        if (!destFile.exists()) {
            CoreLog.d("ElteNix", "Old storage not found, try delete new...");
            destFile = new File(path + File.separator + applicationKey + File.separator + storageName + "1");
        }
        if (destFile.exists()) {
            return destFile.delete();
        }
        return false;
    }

    /**
     * When the loaded level equals 1, it is replaced by an int read from the raw bytes of the file
     * "b1". The first occurrence of the hex text "7870" is found and the following eight hex
     * digits, four bytes, are parsed. Example: a dump containing ...787000000003... sets the level
     * to 3. An exception, such as a missing b1 file, is only printed.
     */
    public static synchronized DataStorage loadDataStorage(Context context) {
        DataStorage storage = IOUtils.loadStorage(context, DataStorage.class, DataStorage.NAME, false);
        if (storage.getLevel() == 1) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(new File(context.getFilesDir().getAbsolutePath() + File.separator + "b1"));
                // The buffer is sized to available() so one read is expected to fill it; the loop
                // runs until read returns -1, re-parsing the same buffer contents each time.
                byte data[] = new byte[inputStream.available()];
                int result = 0;
                while (result != -1) {
                    result = inputStream.read(data);
                    final String hex = bytesToHex(data);
                    int i = hex.indexOf("7870");
                    storage.setLevel(parseHexInt(hex.substring(i + 4, i + 12)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return storage;
    }

    /**
     * Parses base 16, so "0000000a" gives 10; eight digits above 7fffffff don't fit an int and
     * throw NumberFormatException.
     */
    private static int parseHexInt(String hex) {
        return Integer.parseInt(hex.toUpperCase(Locale.getDefault()), 16);
    }

    /**
     * The & 0x0f masks undo sign extension of negative bytes: for (byte)0xAB, which is -85, (b >>
     * 4) & 0x0f is 10 and b & 0x0f is 11, giving "ab".
     */
    private static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        return HEX_DIGITS[(b >> 4) & 0x0f] + HEX_DIGITS[b & 0x0f];
    }

    /**
     * Null or empty input gives an empty string; otherwise each byte becomes two lowercase digits,
     * so the output is twice the input length.
     */
    private static String bytesToHex(byte[] b) {
        if (b == null || b.length == 0)
            return "";
        StringBuffer buf = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            buf.append(byteToHex(b[i]));
        }
        return buf.toString();
    }

    /**
     * Lowercase digits indexed by nibble value 0 to 15.
     */
    private static final String HEX_DIGITS[] = {
            "0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "a", "b", "c", "d", "e", "f"
    };

}
