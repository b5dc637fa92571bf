/*
 * Runs AppReleaseInfo.main with -t, captures what it writes to stdout, and checks that every
 * release value appears after its label.
 */
package dravovo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.Test;

public class AppReleaseInfoTest {

    @Test
    public void textShowsEveryValueWithItsLabel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The real stdout is restored in finally, even if main throws.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            AppReleaseInfo.main(new String[] {"-t"});
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString();
        // The build date is expected as Date.toString of fixed milliseconds, so it matches in
        // whatever default time zone the test runs.
        for (String line : new String[] {"Project: DravoVo", "Version: TS-3.3.0-SNAPSHOT", "Build date: " + new Date(1523564372469L),
                "Build time stamp: 20180412-2219", "Build number: 501", "Build revision: 0",
                "Build host: jenkins", "Company: Example Vendor GmbH.", "Copyright: Example Vendor GmbH.",
                "Mail: office@vendor.example", "Home: http://www.vendor.example"}) {
            assertTrue(line, text.contains(line));
        }
    }
}
