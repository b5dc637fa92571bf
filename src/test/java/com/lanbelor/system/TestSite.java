/*
 * Sets up the tests. It writes the shipped config.xml, with the H2 URL swapped and caller texts
 * replaced pairwise, to target/test-config.xml and points the ConfigProps property at it. It also
 * supplies the manager's log, a capture of its log4j output and SystemDto builders.
 */
package com.lanbelor.system;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cfg.ConfigProps;
import com.tmed.dto.system.SystemDto;
import com.tmed.log.base.Action;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Category;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * Test settings: the shipped config.xml with its texts replaced pairwise, on a new H2 database in
 * memory.
 */
class TestSite {
    /**
     * Id the local system gets from the shipped settings.
     */
    static final String LOCAL_ID = "1.2.3.4.100localhost";
    static String dbUrl;
    private static int dbCount;

    static void use(String... replacements) throws Exception {
        // The counter gives every call a new in-memory database. DB_CLOSE_DELAY=-1 keeps it alive
        // between connections while the JVM runs.
        dbUrl = "jdbc:h2:mem:test" + (++dbCount) + ";DB_CLOSE_DELAY=-1";
        String s = Files.readString(Path.of("config.xml")).replace("jdbc:h2:./data/spirit", dbUrl);
        // Pairs are applied in order to all occurrences, so a later pair sees the text left by
        // earlier ones. An odd count makes the last index read past the array.
        for (int i = 0; i < replacements.length; i += 2) {
            s = s.replace(replacements[i], replacements[i + 1]);
        }
        Path file = Files.writeString(Path.of("target", "test-config.xml"), s);
        System.setProperty(ConfigProps.CONFIG_FILE_PROPERTY, file.toString());
    }

    /** The manager rebuilt on these settings. */
    static SpiritSysManag manager(ArchiveLogMessage log, String... replacements) throws Exception {
        use(replacements);
        SpiritSysManag.reInit(log);
        return SpiritSysManag.getInstance();
    }

    static ArchiveLogMessage log() {
        return new ArchiveLogMessage(new Action("TEST"), "test", "SpiritSystem");
    }

    /** What the category of the manager's messages writes from now on. */
    static StringWriter capture() {
        StringWriter out = new StringWriter();
        Category.getInstance("SpiritSystem").addAppender(new WriterAppender(new SimpleLayout(), out));
        return out;
    }

    static SystemDto system(String id, String type, String parentSysId, String url) {
        SystemDto dto = new SystemDto();
        dto.setId(id);
        dto.setName("name-" + id);
        dto.setType(type);
        dto.setUrl(url);
        // Index 11 holds the parent system id, and null means the system has none.
        dto.setDtoValueFast(11, parentSysId);
        return dto;
    }
}
