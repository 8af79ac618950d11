/*
 * Stores and loads objects per device and key through Java serialization, as a file named after
 * the key with a .ser ending inside a folder per device. The base folder is read from properties
 * on every call, defaulting to sd_store, and the device id is URL-encoded so any id becomes a
 * single folder name. Every method is static and synchronized on the class, so reads and writes
 * from threads in this JVM don't interleave.
 */
package com.pelviza.dms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.embr.util.PropertiesManager;

/**
 * Keeps each soft device's objects as serialized files, one folder per device under the folder
 * named by the setting sd.persistency.dir. A put writes a snapshot of the object.
 */
public class SoftDevicePersistencyManager {

    /**
     * Keys become file names, so settings is kept in settings.ser.
     */
    public static final String SD_CORE_KEY = "core";
    public static final String SD_SETTINGS_KEY = "settings";
    public static final String SD_STATE_KEY = "state";
    public static final String SD_BACKUP_KEY = "backup";

    public static synchronized void putObject(String deviceId, String key, Object object) {
        File file = getFile(deviceId, key);
        // Creates the device folder on the first put.
        file.getParentFile().mkdirs();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Turns any IOException into an unchecked IllegalStateException naming the key and
            // device.
            throw new IllegalStateException("Cannot store " + key + " of device " + deviceId + ": " + e);
        }
    }

    public static synchronized Object getObject(String deviceId, String key) {
        File file = getFile(deviceId, key);
        // No file gives null, which a caller can't tell apart from a stored null.
        if (!file.exists()) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Catches any exception, including ClassNotFoundException from readObject.
            throw new IllegalStateException("Cannot read " + key + " of device " + deviceId + ": " + e);
        }
    }

    public static synchronized void remove(String deviceId) {
        // Deletes every file in the device folder, not only the known keys, then the folder;
        // listFiles returns null for a missing folder, so removing an unknown device does nothing.
        File[] files = getFile(deviceId, SD_CORE_KEY).getParentFile().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        getFile(deviceId, SD_CORE_KEY).getParentFile().delete();
    }

    private static File getFile(String deviceId, String key) {
        String dir = PropertiesManager.getInstance().getProperty("sd.persistency.dir", "sd_store");
        try {
            // Example: id "a/b" becomes "a%2Fb", so the state key maps to sd_store/a%2Fb/state.ser
            // and a slash can't create a subfolder.
            return new File(new File(dir, URLEncoder.encode(deviceId, "UTF-8")), key + ".ser");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this branch is not expected
            // to run.
            throw new IllegalStateException(e.toString());
        }
    }
}
