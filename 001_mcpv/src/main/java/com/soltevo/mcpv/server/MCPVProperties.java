/*
 * Loads mcpv.properties from the directory named by the install.dir system property, layered over
 * built-in defaults taken from the PropName enum. A lookup falls back to the default when the file
 * lacks the key. getLongProperty also falls back when the value is not a number. Running main
 * prints every default as sorted name=value lines.
 */
package com.soltevo.mcpv.server;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MCPVProperties {
    private static Logger logger = Logger.getLogger(MCPVProperties.class);

    public static enum PropName {
        MONITOR_DEFAULT_TIMEOUT("300"),
        MONITOR_DEFAULT_POLL_INTERVAL("3000"),
        SITES_FILE("sites.ser"),
        FILERS_FILE("filers.ser"),
        PLUGIN_KEY("com.soltevo.mcpv"),
        ;
        
        private String value;
        
        private PropName(String value) {
            this.value = value;
        }
        
        String getDefault() {
            return value;
        }
    }
    
    /**
     * Filled once at class load with one entry per PropName, keyed by the constant's name, e.g.
     * MONITOR_DEFAULT_TIMEOUT=300.
     */
    private static final Properties DEFAULT_PROPERTIES = new Properties();
    static {
        for (PropName propName : PropName.values()) {
            DEFAULT_PROPERTIES.setProperty(propName.name(), propName.getDefault());
        }
    }
    
    /**
     * Built with DEFAULT_PROPERTIES as its defaults, so getProperty returns the default for any
     * key the file does not set.
     */
    private final Properties properties = new Properties(DEFAULT_PROPERTIES);
    
    public MCPVProperties() {
        String installDir = System.getProperty("install.dir");
        // If install.dir is unset, the parent is null and the file is looked up relative to the
        // working directory.
        File propFile = new File(installDir, "mcpv.properties");
        FileReader reader = null;
        try {
            reader = new FileReader(propFile);
            properties.load(reader);
        } catch (Exception e) {
            // Any read failure, including a missing file, leaves only the defaults in effect.
            logger.warn(propFile.getAbsolutePath() + ": " + e.getMessage() + ", using defaults.");
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }
    
    public String getProperty(PropName propName) {
        return properties.getProperty(propName.name());
    }
    
    public long getLongProperty(PropName propName) {
        String propValue = getProperty(propName);
        if (propValue != null) {
            try {
                return Long.parseLong(propValue);
            } catch (NumberFormatException nfe) {
                logger.error(propName + ", malformed long value: " + propValue + ", using default.");
            }
        }
        // Only numeric properties have a parsable default; for a name such as SITES_FILE this
        // parse throws NumberFormatException to the caller.
        return Long.parseLong(DEFAULT_PROPERTIES.getProperty(propName.name()));
    }
    
    public static final void main(String[] args) {
        //Prints the defaults to stdout so the output can be piped to a file
        TreeSet<Object> names = new TreeSet<Object>();
        names.addAll(DEFAULT_PROPERTIES.keySet());
        for (Object name : names) {
            System.out.println(name + "=" + DEFAULT_PROPERTIES.getProperty((String)name));
        }
    }
}
