/*
 * One shared instance creates each dictionary on its first request and returns that same object
 * afterwards; the lookup is synchronized, so concurrent callers asking for one pair never get two
 * objects.
 */
package com.pelviza.dms;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Makes one DeviceDictionary per device type and version and keeps it.
 */
public class DeviceDictionaryManager {

    private static final DeviceDictionaryManager instance = new DeviceDictionaryManager();

    private HashMap dictionaries = new HashMap();

    public static DeviceDictionaryManager getInstance() {
        return instance;
    }

    public synchronized DeviceDictionary getDeviceInfo(String deviceType, String deviceVersion) {
        // A two-element list compares by content, so equal type and version strings find the same
        // entry, and null parts match other nulls.
        Object key = Arrays.asList(new String[] {deviceType, deviceVersion});
        DeviceDictionary dictionary = (DeviceDictionary)dictionaries.get(key);
        if (dictionary == null) {
            dictionary = new DeviceDictionary(deviceType, deviceVersion);
            dictionaries.put(key, dictionary);
        }
        return dictionary;
    }
}
