/*
 * Checks SpiritSysManag against a database: TestSite builds a manager before each test, and row()
 * reads back through its own JDBC connection, so assertions see the stored rows rather than the
 * manager's objects.
 */
package com.lanbelor.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.system.SystemDto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class SpiritSysManagDbTest {
    private ArchiveLogMessage log = TestSite.log();

    @Before
    public void newDatabase() throws Exception {
        // Runs TestSite.manager before every test, so each starts from the state it sets up.
        TestSite.manager(log);
    }

    /**
     * Returns {pk, name} of the row with the given id, or null when there is none; a new
     * connection is opened per call.
     */
    private static Object[] row(String id) throws Exception {
        try (Connection c = DriverManager.getConnection(TestSite.dbUrl, "sa", "");
                PreparedStatement ps = c.prepareStatement("SELECT pk, name FROM SPIRIT_SYSTEM WHERE id = ?")) {
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new Object[] {rs.getString(1), rs.getString(2)} : null;
        }
    }

    @Test
    public void reInitLoadsTreeAndIndexAndTakesTheStoredLocalSystem() throws Exception {
        // pk order puts the child before its parent
        try (Connection c = DriverManager.getConnection(TestSite.dbUrl, "sa", "");
                PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO SPIRIT_SYSTEM (pk, id, name, type, parentSysId, lastUpd) VALUES (?, ?, ?, ?, ?, ?)")) {
            // Rows: C with parent P, P at the top, O whose parent X is absent, and the local id
            // under the stale name "old"; each gets lastUpd at time zero.
            for (Object[] r : new Object[][] {{"1", "C", "child", "SUPER_PIX", "P"}, {"2", "P", "parent", "SUPER_PIX", null},
                    {"3", "O", "orphan", "SUPER_PIX", "X"}, {"4", TestSite.LOCAL_ID, "old", "ON_SITE", null}}) {
                for (int i = 0; i < r.length; i++) {
                    ps.setObject(i + 1, r[i]);
                }
                ps.setTimestamp(6, new Timestamp(0));
                ps.executeUpdate();
            }
        }
        SpiritSysManag.reInit(log);
        SpiritSysManag manag = SpiritSysManag.getInstance();

        // All four rows are indexed, but there are only two roots, one of them P: C hangs under P
        // and the orphan O is not a root.
        assertEquals(4, manag.getMapSystemIndex().size());
        assertEquals(2, manag.getMapSystemTree().size());
        assertSame(manag.getSystem("C"), manag.getMapSystemTree().get("P").getChildsInMem().get(0));
        assertFalse(manag.getMapSystemTree().containsKey("O"));
        assertSame(manag.getSystem(TestSite.LOCAL_ID), manag.getLocalSystemDto());
        // The local system keeps the stored pk "4", while its stored name is replaced by "SiteA".
        assertEquals("4", manag.getLocalSystemDto().getPk());
        assertEquals("SiteA", row(TestSite.LOCAL_ID)[1]);
        assertTrue(manag.isLocalSystemInitialzied());
    }

    @Test
    public void checkOneSystemInsertsMergesOrLeavesAlone() throws Exception {
        SpiritSysManag manag = SpiritSysManag.getInstance();
        SystemDto local = manag.getLocalSystemDto();
        // With storing not allowed, the unsaved local system is neither stored nor marked
        // initialised, and null comes back.
        assertNull(manag.checkOneSystem(local, log, false));
        assertFalse(manag.isLocalSystemInitialzied());
        assertNull(row(TestSite.LOCAL_ID));

        // With storing allowed, the same object is returned, and its pk is the one written to the
        // row.
        assertSame(local, manag.checkOneSystem(local, log, true));
        assertTrue(manag.isLocalSystemInitialzied());
        assertEquals(local.getPk(), row(TestSite.LOCAL_ID)[0]);

        SystemDto older = TestSite.system(TestSite.LOCAL_ID, "ON_SITE", null, null);
        older.setLastUpd(new Date(local.getLastUpd().getTime() - 1000));
        // A copy one second older changes nothing in the database.
        manag.checkOneSystem(older, log, false);
        assertEquals("SiteA", row(TestSite.LOCAL_ID)[1]);

        SystemDto newer = TestSite.system(TestSite.LOCAL_ID, "ON_SITE", null, null);
        newer.setPk("other");
        newer.setLastUpd(new Date(local.getLastUpd().getTime() + 1000));
        // A newer copy with a foreign pk merges into the local object, which keeps its own pk;
        // object and row take the copy's name, and the object its piId.
        assertSame(local, manag.checkOneSystem(newer, log, false));
        assertEquals("name-" + TestSite.LOCAL_ID, local.getName());
        assertEquals(local.getPk(), row(TestSite.LOCAL_ID)[0]);
        assertEquals("name-" + TestSite.LOCAL_ID, row(TestSite.LOCAL_ID)[1]);
        assertEquals("1.2.3.4.300", local.getPiId());

        SystemDto undated = TestSite.system(TestSite.LOCAL_ID, "ON_SITE", null, null);
        undated.setName("undated");
        // A copy the test gives no date of its own still overwrites the stored name.
        manag.checkOneSystem(undated, log, false);
        assertEquals("undated", row(TestSite.LOCAL_ID)[1]);
    }

    @Test
    public void removeSystemLeavesIndexAndDatabase() throws Exception {
        SpiritSysManag manag = SpiritSysManag.getInstance();
        SystemDto dto = manag.checkOneSystem(TestSite.system("S", "SUPER_PIX", null, null), log, true);
        // The system goes both from the index and from the table.
        manag.removeSystem(dto, log);
        assertNull(manag.getSystem("S"));
        assertNull(row("S"));
    }

    @Test
    public void refreshRebuildsTheTreeWithDashesByDepth() throws Exception {
        SpiritSysManag manag = SpiritSysManag.getInstance();
        // Stored child first, so the tree stays empty until refreshSystemTreeInMem links G under C
        // under P.
        manag.checkOneSystem(TestSite.system("G", "SUPER_PIX", "C", null), log, true);
        manag.checkOneSystem(TestSite.system("C", "SUPER_PIX", "P", null), log, true);
        manag.checkOneSystem(TestSite.system("P", "SUPER_PIX", null, null), log, true);
        assertTrue(manag.getMapSystemTree().isEmpty());

        manag.refreshSystemTreeInMem(log);
        String tree = manag.systemTreeToString();
        // Indentation grows by three dashes per level: one at the root, four for the child, seven
        // for the grandchild.
        assertTrue(tree, tree.contains("\n-name-P ( P,"));
        assertTrue(tree, tree.contains("\n----name-C ( C,"));
        assertTrue(tree, tree.contains("\n-------name-G ( G,"));
        // A second refresh gives the same text, so rebuilding does not add children twice.
        manag.refreshSystemTreeInMem(log);
        assertEquals(tree, manag.systemTreeToString());
    }
}
