/*
 * Checks three server rules without starting a server. CfState parsing is tested on enum names and
 * on texts written with spaces. AsupUtil.formatMessage is tested on how it fills placeholders.
 * MCPVProperties is tested on falling back to defaults when the install folder has no properties
 * file or holds bad values. Each test builds its own objects, and the properties test points
 * install.dir at a fresh temp folder and restores the JVM-wide value afterwards.
 */
package com.soltevo.mcpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soltevo.mcpv.data.CfStatus;
import com.soltevo.mcpv.data.CfStatus.CfState;
import com.soltevo.mcpv.server.MCPVProperties;
import com.soltevo.mcpv.server.MCPVProperties.PropName;
import com.soltevo.mcpv.server.asup.AsupUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/** The rules the API jobs rest on that need no server: CfState texts, EMS messages, properties. */
public class RulesTest {

    @Test
    public void cfStateParsesNamesAndTexts() {
        assertEquals(CfState.CONNECTED, CfState.parseCfStatus("CONNECTED"));
        assertEquals(CfState.TAKEN_OVER, CfState.parseCfStatus("TAKEN_OVER"));
        // A space in the text stands for the underscore of the constant name, so "TAKEN OVER"
        // gives TAKEN_OVER.
        assertEquals(CfState.TAKEN_OVER, CfState.parseCfStatus("TAKEN OVER"));
        assertEquals(CfState.GIVEBACK_STARTED, CfState.parseCfStatus("GIVEBACK STARTED"));
        // CfStatus.toString joins the parsed state name and the reason with ": ".
        assertEquals("TAKEOVER_FAILED: partner down", new CfStatus("TAKEOVER FAILED", "partner down").toString());
        try {
            // Matching is case-sensitive: lower case is refused with an IllegalArgumentException
            // whose message carries the raw input.
            CfState.parseCfStatus("connected");
            fail("lower case parsed");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unknown enum value: connected", expected.getMessage());
        }
    }

    @Test
    public void formatMessageFillsPlaceholdersInOrder() {
        AsupUtil asup = new AsupUtil();
        assertEquals("Added a to b", asup.formatMessage("Added {0} to {1}", "a", "b"));
        // A repeated {0} is filled each time, and with fewer arguments than placeholders {1} is
        // left as written.
        assertEquals("a, a and {1}", asup.formatMessage("{0}, {0} and {1}", "a"));
        // Placeholders are filled one index at a time, so a {1} brought in by the value of {0} is
        // filled by the next argument: "{0}" becomes "x {1}" and then "x b".
        assertEquals("x b", asup.formatMessage("{0}", "x {1}", "b"));
    }

    @Test
    public void propertiesFallBackToDefaults() throws Exception {
        // install.dir is a JVM-wide property, so its old value is kept for the finally block to
        // restore.
        String old = System.getProperty("install.dir");
        File dir = Files.createTempDirectory("mcpv-props").toFile();
        try {
            System.setProperty("install.dir", dir.getPath());
            // No mcpv.properties exists yet, so the values checked below come from the defaults.
            MCPVProperties none = new MCPVProperties();
            assertEquals(3000, none.getLongProperty(PropName.MONITOR_DEFAULT_POLL_INTERVAL));
            assertEquals("filers.ser", none.getProperty(PropName.FILERS_FILE));

            FileWriter out = new FileWriter(new File(dir, "mcpv.properties"));
            out.write("MONITOR_DEFAULT_TIMEOUT=abc\nMONITOR_DEFAULT_POLL_INTERVAL=50\nSITES_FILE=s.ser\n");
            out.close();
            MCPVProperties props = new MCPVProperties();
            // "abc" does not parse as a number, so the default of 300 is used, while the numeric
            // override 50 is used as written.
            assertEquals(300, props.getLongProperty(PropName.MONITOR_DEFAULT_TIMEOUT));
            assertEquals(50, props.getLongProperty(PropName.MONITOR_DEFAULT_POLL_INTERVAL));
            assertEquals("s.ser", props.getProperty(PropName.SITES_FILE));
            // A key that is missing from the file still gets its default.
            assertEquals("com.soltevo.mcpv", props.getProperty(PropName.PLUGIN_KEY));
        } finally {
            if (old == null) {
                System.clearProperty("install.dir");
            } else {
                System.setProperty("install.dir", old);
            }
        }
    }
}
