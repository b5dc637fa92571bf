/*
 * Runs the system manager once: configures log4j from log4j.xml, checks the local system with
 * storing allowed, rebuilds the in-memory tree, writes the log lines those calls collected and
 * prints the tree.
 */
import com.lanbelor.system.SpiritSysManag;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * Builds the system manager from config.xml, stores the local system, rebuilds the tree and
 * prints it.
 */
public class ManagerExample {
    public static void main(String[] args) throws Exception {
        DOMConfigurator.configure("log4j.xml");
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("EXAMPLE"), "manager example", "SpiritSystem");
        SpiritSysManag manag = SpiritSysManag.getInstance();
        manag.checkOneSystem(manag.getLocalSystemDto(), log, true);
        manag.refreshSystemTreeInMem(log);
        log.log();
        System.out.println(manag.systemTreeToString());
    }
}
