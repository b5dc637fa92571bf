/*
 * Checks how SpiritSysManag is built from the config file named by the ConfigProps property: what
 * main prints to stderr, which settings count as unset, which are refused, how a virtual host
 * changes the local host and id, and when messages reach log4j through ArchiveLogMessage. Each
 * case first calls TestSite.use, which writes a fresh config on a new database. It then rebuilds
 * the singleton with reInit or main before reading it through getInstance.
 */
package com.lanbelor.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cfg.ConfigProps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.junit.Test;

public class SpiritSysManagSettingsTest {

    /**
     * Buffers System.err while main runs and restores the real stream in finally, so a throwing
     * main cannot leave later tests writing into the buffer.
     */
    private static String runMain() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            SpiritSysManag.main(new String[0]);
        } finally {
            System.setErr(stderr);
        }
        return err.toString();
    }

    @Test
    public void mainRunsOnTheSettingsAndPrintsWhyItCannot() throws Exception {
        TestSite.use();
        // Valid settings print nothing to stderr. A missing file is reported there as
        // FileNotFoundException, and main returns normally, since a throw would pass through
        // runMain and fail the test.
        assertEquals("", runMain());
        System.setProperty(ConfigProps.CONFIG_FILE_PROPERTY, "target/no-such-config.xml");
        assertTrue(runMain().contains("FileNotFoundException"));
    }

    /**
     * A refused setup must fail twice with the same text: once in reInit and again in getInstance,
     * which must not hand back the manager from an earlier successful build.
     */
    private static void assertRefused(String expected, String... replacements) throws Exception {
        TestSite.use(replacements);
        try {
            SpiritSysManag.reInit(TestSite.log());
            fail("built with " + String.join(" ", replacements));
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
        try {
            SpiritSysManag.getInstance();
            fail("kept the instance that failed to build");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    @Test
    public void settingsRules() throws Exception {
        // Each replacement makes $SYSTEM_TYPE unset in a different way: the variable is renamed,
        // given a blank value, or given its own name as value. All three must leave the type null
        // and the system index empty rather than fail.
        String type = "name=\"$SYSTEM_TYPE\" value=\"ON_SITE\"";
        for (String unset : new String[] {"name=\"$UNUSED\" value=\"x\"", "name=\"$SYSTEM_TYPE\" value=\" \"",
                "name=\"$SYSTEM_TYPE\" value=\"$SYSTEM_TYPE\""}) {
            TestSite.use(type, unset);
            SpiritSysManag.reInit(TestSite.log());
            assertNull(SpiritSysManag.getInstance().getLocalSystemDto().getType());
            assertTrue(SpiritSysManag.getInstance().getMapSystemIndex().isEmpty());
        }
        assertRefused("SysType must one of", "value=\"ON_SITE\"", "value=\"OTHER\"");
        for (String required : new String[] {"$LOCAL_NAME", "$LOCAL_DSC", "$LOCAL_OID", "$LOCAL_HOST",
                "$LOCAL_XDS_DOM", "$LOCAL_PI_DOM", "$HOME_COMM_ID"}) {
            // Renaming a required variable to $UNUSED removes it, and the message must quote the
            // missing name in single quotes.
            assertRefused("'" + required + "'", "name=\"" + required + "\"", "name=\"$UNUSED\"");
        }
        // A non-numeric timeout surfaces the NumberFormatException text from parsing "five".
        assertRefused("For input string: \"five\"", "testConnectTimeoutSec=\"5\"", "testConnectTimeoutSec=\"five\"");

        // With $VIRTUAL_LOCAL_HOST appended before the closing tag, the local host becomes vhost,
        // and the id ends in vhost instead of localhost (compare TestSite.LOCAL_ID,
        // "1.2.3.4.100localhost").
        TestSite.use("value=\"ON_SITE\"", "value=\"PIX_AGGREGATION\"", "name=\"$LOCAL_XDS_DOM\"", "name=\"$X\"",
                "name=\"$LOCAL_PI_DOM\"", "name=\"$P\"", "name=\"$HOME_COMM_ID\"", "name=\"$H\"",
                "</CfgMapper>", "<Variable name=\"$VIRTUAL_LOCAL_HOST\" value=\"vhost\"/></CfgMapper>");
        SpiritSysManag.reInit(TestSite.log());
        assertEquals("vhost", SpiritSysManag.getInstance().getLocalSystemDto().getHost());
        assertEquals("1.2.3.4.100vhost", SpiritSysManag.getInstance().getLocalSystemDto().getId());
        assertNull(SpiritSysManag.getInstance().getLocalSystemDto().getXdsId());
    }

    @Test
    public void logReachesLog4jAtItsLevelWhenLogged() throws Exception {
        TestSite.use();
        StringWriter out = TestSite.capture();
        ArchiveLogMessage log = TestSite.log();
        // At INFO, FINE is not loggable, so the debug line must be absent even after reInit.
        Category.getInstance("SpiritSystem").setLevel(Level.INFO);
        SpiritSysManag.reInit(log);
        assertFalse(log.shouldLog(java.util.logging.Level.FINE));
        assertTrue(out.toString().contains("SysType is :ON_SITE"));
        assertFalse(out.toString().contains("SpiritSysManag reInit"));
        assertFalse(out.toString().contains("do NOT insert addIfNotFound"));

        // The "SpiritSysManag reInit" text appears only after log.log(), so that message is held
        // in the log object until then, while the SysType line is written during reInit.
        log.log();
        assertTrue(out.toString().contains("SpiritSysManag reInit"));
        Category.getInstance("SpiritSystem").setLevel(Level.DEBUG);
        assertTrue(log.shouldLog(java.util.logging.Level.FINE));
        SpiritSysManag.reInit(log);
        assertTrue(out.toString().contains("do NOT insert addIfNotFound"));
        // Resetting the level to null makes the category inherit from its parent again, so later
        // tests are not left at DEBUG.
        Category.getInstance("SpiritSystem").setLevel(null);
    }
}
