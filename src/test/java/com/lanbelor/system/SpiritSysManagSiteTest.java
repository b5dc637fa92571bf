/*
 * Tests SpiritSysManag once systems are stored with checkOneSystem and loaded into memory by
 * refreshSystemTreeInMem. It covers their grouping in VirtualHostManager and through
 * getSystemGroupForFilter, the domain info attached to the local system, and the FQ start requests
 * sent over HTTP. Each test rebuilds the manager on fresh settings through TestSite.manager, so
 * the systems added in one test are not seen by another.
 */
package com.lanbelor.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.vhost.manag.VirtualHostManager;
import com.sun.net.httpserver.HttpServer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.system.SystemDto;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class SpiritSysManagSiteTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own log.
     */
    private ArchiveLogMessage log = TestSite.log();

    @Test
    public void groupFilterRules() throws Exception {
        SpiritSysManag manag = TestSite.manager(log);
        // The local system is stored like any other before the refresh, so it takes part in
        // grouping.
        manag.checkOneSystem(manag.getLocalSystemDto(), log, true);
        SystemDto clone = TestSite.system("B", "ON_SITE_CLONE", null, null);
        // The clone shares XDS domain 1.2.3.4.200 with the local system, so both land in the
        // onSiteByXdsDomain group. SUPER_PIX has no XDS id and is left out of it.
        clone.setXdsId("1.2.3.4.200");
        manag.checkOneSystem(clone, log, true);
        manag.checkOneSystem(TestSite.system("C", "SUPER_PIX", null, null), log, true);
        manag.refreshSystemTreeInMem(log);

        String vhm = VirtualHostManager.getInstance().toString();
        assertTrue(vhm, vhm.contains("group 'onSiteByXdsDomain'"));
        assertTrue(vhm, vhm.contains("key 'ON_SITE&1.2.3.4.200&'"));
        assertTrue(vhm, vhm.contains("key 'ON_SITE_CLONE&1.2.3.4.200&'"));
        assertFalse(vhm, vhm.contains("SUPER_PIX"));

        SystemDto filter = new SystemDto();
        filter.setType("!ON_SITE");
        // With only the type set, each key has one segment ending in '&'. "!ON_SITE" keeps every
        // type except ON_SITE.
        assertEquals(List.of("ON_SITE_CLONE&", "SUPER_PIX&"), keys(manag.getSystemGroupForFilter(filter, log, true)));
        filter.setType("=ON_SITE.*, !ON_SITE");
        // The '=' pattern keeps types matching ON_SITE.*, the '!' term removes ON_SITE, and the
        // matched type appears twice in the key.
        assertEquals(List.of("ON_SITE_CLONE&ON_SITE_CLONE&"), keys(manag.getSystemGroupForFilter(filter, log, true)));
        filter.setType(".");
        filter.setXdsId(".");
        // "." matches every value, and a null XDS id shows up as the text "null" in the key. Each
        // group entry is an Object[] holding the system id at index 1.
        HashMap<String, ArrayList<Object>> groups = manag.getSystemGroupForFilter(filter, log, false);
        assertEquals(List.of("ON_SITE&1.2.3.4.200&", "ON_SITE_CLONE&1.2.3.4.200&", "SUPER_PIX&null&"), keys(groups));
        assertEquals("B", ((Object[]) groups.get("ON_SITE_CLONE&1.2.3.4.200&").get(0))[1]);
    }

    /**
     * Sorted copy, because HashMap key order is unspecified.
     */
    private static List<String> keys(HashMap<String, ArrayList<Object>> groups) {
        List<String> keys = new ArrayList<String>(groups.keySet());
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void siteInfoForKnownDomainsAndLoggedForAnUnknownOne() throws Exception {
        SpiritSysManag manag = TestSite.manager(log);
        manag.checkOneSystem(manag.getLocalSystemDto(), log, true);
        SystemDto unknown = TestSite.system("U", "ON_SITE", null, null);
        unknown.setPiId("9.9.9");
        unknown.setXdsId("1.2.3.4.200");
        manag.checkOneSystem(unknown, log, true);
        // Capture starts after both systems are stored, so it sees only refresh messages, which
        // the log holds until log.log().
        StringWriter out = TestSite.capture();
        manag.refreshSystemTreeInMem(log);
        log.log();

        String local = manag.getLocalSystemDto().toString();
        // Each key is a domain variable name followed by a table name. The last one also pins the
        // value found for the local PI domain.
        for (String key : new String[] {"$LOCAL_XDS_DOMXdsDomains", "$LOCAL_XDS_DOMdomainCodes", "$LOCAL_XDS_DOMIDDomainInfo",
                "$LOCAL_XDS_DOMIDDomainCodes", "$LOCAL_PI_DOMdomainCodes", "$LOCAL_PI_DOMIDDomainInfo",
                "$LOCAL_PI_DOMIDDomainCodes=TYPE_IDDomainCodes:1.2.3.4.300"}) {
            assertTrue(local, local.contains(key));
        }
        assertTrue(out.toString().contains("PIDomain 9.9.9 not found in TYPE_DomainCodes"));
        // Domain info is attached only to the local system, never to the unknown one.
        assertFalse(manag.getSystem("U").toString().contains("$LOCAL"));
    }

    @Test
    public void fqStartGoesOnceToParentBackupAndChildrenOfTheIndexedLocalSystem() throws Exception {
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        // Binds the loopback address on a free port and records every request path. Paths under
        // /child answer 404 and all others answer 200.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/child") ? 404 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            SpiritSysManag manag = TestSite.manager(log, "<SysBackupUrl value=\"\"/>",
                    "<SysBackupUrl value=\"" + base + "/backup\"/>");
            manag.checkOneSystem(TestSite.system("P", "SUPER_PIX", null, base + "/parent"), log, true);
            // C1 and C2 have the local system as parent, set through the field at index 11. C2
            // reuses the parent URL, so /parent is the address of two systems.
            manag.checkOneSystem(TestSite.system("C1", "SUPER_PIX", TestSite.LOCAL_ID, base + "/child"), log, true);
            manag.checkOneSystem(TestSite.system("C2", "SUPER_PIX", TestSite.LOCAL_ID, base + "/parent"), log, true);
            manag.refreshSystemTreeInMem(log);
            manag.sendFqStartToOther(log);

            SystemDto local = manag.getLocalSystemDto();
            // Index 11 is the parent-system field that TestSite.system also sets. Pointing it at P
            // gives the local system a parent for the second send.
            local.setDtoValueFast(11, "P");
            manag.checkOneSystem(local, log, true);
            manag.refreshSystemTreeInMem(log);
            manag.sendFqStartToOther(log);
            // Requests may still be in flight after the send returns. The loop polls for up to
            // five seconds until three arrive, and the extra 300 ms lets any surplus request show
            // up.
            for (int i = 0; i < 50 && paths.size() < 3; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
        } finally {
            server.stop(0);
        }
        String query = "/SpiritWADO/wado?requestType=FQ&contentType=fq/clErrStat_Research";
        Collections.sort(paths);
        // After both sends, each address must have been hit exactly once, even though two systems
        // share /parent and the child answered 404.
        assertEquals(List.of("/backup" + query, "/child" + query, "/parent" + query), paths);
    }
}
