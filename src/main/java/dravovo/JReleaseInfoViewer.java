/*
 * Instantiates a ReleaseInfo subclass once and lists its eleven values either on standard output
 * or in a modal dialog; both views take labels and order from rows().
 */
package dravovo;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the release data of a ReleaseInfo class as text or in a Swing window.
 */
public class JReleaseInfoViewer {
    private ReleaseInfo info;

    public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass) throws Exception {
        // Needs a no-argument constructor accessible from here; otherwise reflection throws and no
        // viewer is built.
        info = infoClass.getDeclaredConstructor().newInstance();
    }

    private Object[][] rows() {
        // Each row is {label, value}; the values are fetched at each call, and text and table
        // share this order.
        return new Object[][] {
                {"Project", info.getProject()},
                {"Version", info.getVersion()},
                {"Build date", info.getBuildDate()},
                {"Build time stamp", info.getBuildTimeStamp()},
                {"Build number", info.getBuildNumber()},
                {"Build revision", info.getBuildRevision()},
                {"Build host", info.getBuildHost()},
                {"Company", info.getCompany()},
                {"Copyright", info.getCopyright()},
                {"Mail", info.getMail()},
                {"Home", info.getHome()}};
    }

    public void showText() {
        for (Object[] row : rows()) {
            System.out.println(row[0] + ": " + row[1]);
        }
    }

    /**
     * Returns when the window is closed.
     */
    public void showInfo() {
        JTable table = new JTable(rows(), new Object[] {"", ""});
        // With no header and the table disabled, the two columns read as a plain label list the
        // user cannot edit; the view is 450 pixels wide and as tall as all rows.
        table.setTableHeader(null);
        table.setEnabled(false);
        table.setPreferredScrollableViewportSize(new Dimension(450, table.getPreferredSize().height));
        JOptionPane.showMessageDialog(null, new JScrollPane(table),
                info.getProject() + " " + info.getVersion(), JOptionPane.INFORMATION_MESSAGE);
    }
}
