/*
 * Wraps a name that toString returns unchanged, so ArchiveLogMessage prints it at the start of
 * each line.
 */
package com.tmed.log.base;

/**
 * The name of what is being done; it heads each logged line.
 */
public class Action {
    private String name;

    public Action(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
