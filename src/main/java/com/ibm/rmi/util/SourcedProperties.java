/*
 * Extends Properties so that every put records the current default source for its key and as the
 * latest source, and every getProperty marks its key as used. getUnusedProperties then lists the
 * keys that were never read.
 */
package com.ibm.rmi.util;

/** Properties that remember each value's source and which keys were read. */
public class SourcedProperties extends java.util.Properties {
    private final java.util.Map<Object, String> sources = new java.util.HashMap<>();
    private final java.util.Set<String> used = new java.util.HashSet<>();
    private String defaultSource;
    private String latestSource;

    public SourcedProperties() {
    }

    public SourcedProperties(java.util.Properties props, String source) {
        // The source applies only while copying and then resets to null, so later puts record null
        // until setDefaultSource. stringPropertyNames includes props' defaults, so they become
        // plain entries here.
        defaultSource = source;
        for (String key : props.stringPropertyNames())
            put(key, props.getProperty(key));
        defaultSource = null;
    }

    /** The source recorded for each following put. */
    public void setDefaultSource(String source) {
        defaultSource = source;
    }

    public synchronized Object put(Object key, Object value) {
        // A key put again takes the newer source.
        sources.put(key, defaultSource);
        latestSource = defaultSource;
        return super.put(key, value);
    }

    public String getProperty(String key) {
        // The key is marked even when it has no value.
        used.add(key);
        return super.getProperty(key);
    }

    public String getSource(String key) {
        return sources.get(key);
    }

    public String getLatestSource() {
        return latestSource;
    }

    /** Keys never read by getProperty or declared dynamic. */
    public java.util.Set<String> getUnusedProperties() {
        // A sorted copy; changing it does not touch this table.
        java.util.Set<String> unused = new java.util.TreeSet<>(stringPropertyNames());
        unused.removeAll(used);
        return unused;
    }

    /** Read at run time, not at ORB init: it counts as read. */
    public void setDynamicProperty(String key) {
        used.add(key);
    }
}
