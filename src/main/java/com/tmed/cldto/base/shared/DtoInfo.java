/*
 * Pairs a table name with ordered field names; DtoConnect and DtoSqlFetcher walk the FieldDefs by
 * index to build column lists and placeholders.
 */
package com.tmed.cldto.base.shared;

/**
 * Describes a data object type: its table and its fields, in the order of its values and
 * columns. The first field is the primary key.
 */
public class DtoInfo {
    private String tableName;
    private FieldDef[] fieldDefs;

    public DtoInfo(String tableName, String... fieldNames) {
        this.tableName = tableName;
        // One FieldDef per name in the same order, so index i here is column i in the SQL and
        // value i of the data object.
        fieldDefs = new FieldDef[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fieldDefs[i] = new FieldDef(fieldNames[i]);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public int getFieldCount() {
        return fieldDefs.length;
    }

    public FieldDef getFieldDef(int i) {
        return fieldDefs[i];
    }

    public static class FieldDef {
        private String name;

        FieldDef(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
