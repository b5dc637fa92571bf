/*
 * Buffers log lines with their level and exception and writes them together through a log4j
 * category named after the component. Callers add lines with the add methods and then call log(),
 * which empties the buffer so the same object can collect again.
 */
package com.tmed.archive.log;

import com.tmed.log.base.Action;

import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * A log message collected line by line and written through the log4j category of its
 * component by log(). Levels are java.util.logging ones, mapped to log4j's.
 */
public class ArchiveLogMessage {
    private Action action;
    private String title;
    private Category category;
    /**
     * Each line is {log4j Level, text, Exception or null}; log() casts the parts back in that
     * order.
     */
    private ArrayList<Object[]> lines = new ArrayList<Object[]>();

    public ArchiveLogMessage(Action action, String title, String component) {
        this.action = action;
        this.title = title;
        this.category = Category.getInstance(component);
    }

    private static org.apache.log4j.Level toLog4j(Level level) {
        // Thresholds compare java.util.logging level values: SEVERE and above map to ERROR,
        // WARNING to WARN, INFO to INFO, CONFIG and FINE to DEBUG, FINER and FINEST to TRACE.
        if (level.intValue() >= Level.SEVERE.intValue()) {
            return org.apache.log4j.Level.ERROR;
        } else if (level.intValue() >= Level.WARNING.intValue()) {
            return org.apache.log4j.Level.WARN;
        } else if (level.intValue() >= Level.INFO.intValue()) {
            return org.apache.log4j.Level.INFO;
        } else if (level.intValue() >= Level.FINE.intValue()) {
            return org.apache.log4j.Level.DEBUG;
        }
        return org.apache.log4j.Level.TRACE;
    }

    public boolean shouldLog(Level level) {
        return category.isEnabledFor(toLog4j(level));
    }

    private void add(Level level, String text, Exception e) {
        // Lines are kept whatever the category's level; log4j filters them when log() writes them,
        // and shouldLog lets a caller skip building costly text beforehand.
        lines.add(new Object[] {toLog4j(level), text, e});
    }

    public void addInfo(String text) {
        add(Level.INFO, text, null);
    }

    public void addWarn(String text) {
        add(Level.WARNING, text, null);
    }

    public void addError(String text) {
        add(Level.SEVERE, text, null);
    }

    public void addError(String text, Exception e) {
        add(Level.SEVERE, text, e);
    }

    public void addFine(String text) {
        add(Level.FINE, text, null);
    }

    public void addFinest(String text) {
        add(Level.FINEST, text, null);
    }

    /**
     * Writes the collected lines and starts a new collection.
     */
    public void log() {
        for (Object[] line : lines) {
            // Each line reads "action title: text", e.g. "EXAMPLE manager example: started".
            category.log((Priority) line[0], action + " " + title + ": " + line[1], (Throwable) line[2]);
        }
        lines.clear();
    }
}
