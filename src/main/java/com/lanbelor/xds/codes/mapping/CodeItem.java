/*
 * A table, code and display name fixed at construction; toString gives "table:code (displayName)",
 * e.g. "T:A1 (Alpha)".
 */
package com.lanbelor.xds.codes.mapping;

/**
 * One code of a code table.
 */
public class CodeItem {
    private String table;
    private String code;
    private String displayName;

    public CodeItem(String table, String code, String displayName) {
        this.table = table;
        this.code = code;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return table + ":" + code + " (" + displayName + ")";
    }
}
