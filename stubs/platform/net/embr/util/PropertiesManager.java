/*
 * Stand-in for the platform's settings service (net.embr.util.PropertiesManager), which is not
 * part of this product. It answers from the JVM's system properties.
 */
package net.embr.util;

public class PropertiesManager {

    private static final PropertiesManager instance = new PropertiesManager();

    public static PropertiesManager getInstance() {
        return instance;
    }

    public String getProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
