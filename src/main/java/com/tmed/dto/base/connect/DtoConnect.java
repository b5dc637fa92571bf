/*
 * Opens one JDBC connection and writes SystemDto values to the tables of the passed handles,
 * building INSERT, UPDATE and DELETE text from each handle's DtoInfo. create must succeed before
 * any write, and remove closes the connection again; every statement is logged at FINE to the
 * handle's listener and run prepared, with values bound in field order.
 */
package com.tmed.dto.base.connect;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.tmed.cfg.ConfigProps;
import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.dto.system.SystemDto;
import com.tmed.dto.system.SystemDtoHandle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

/**
 * A JDBC connection to the database of the settings' entry "Connection" (url, user, password)
 * in section "Database"; stores data objects in the tables of their handles.
 */
public class DtoConnect {
    private Connection connection;

    public void create() throws Exception {
        create(1);
    }

    public void create(int attempts) throws Exception {
        // Only the first "Connection" entry is used; with none, indexing [0] throws
        // ArrayIndexOutOfBoundsException.
        ConfigEntry db = ConfigProps.getGeneralCfgValue("Database", "Connection")[0];
        // With attempts 3, tries 1 and 2 fail and each sleeps one second, and try 3 throws its
        // SQLException; with attempts of 1 or less the first failure is thrown.
        for (int i = 1;; i++) {
            try {
                connection = DriverManager.getConnection(db.getStringValue("url"), db.getStringValue("user"),
                        db.getStringValue("password"));
                return;
            } catch (SQLException e) {
                if (i >= attempts) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    Connection getConnection() {
        return connection;
    }

    public void remove() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Names the fields from index from onward, each followed by suffix, joined by commas; from 1
     * with " = ?" gives "id = ?, name = ?, ..." and leaves out pk.
     */
    static String columns(DtoInfo info, int from, String suffix) {
        String s = "";
        for (int i = from; i < info.getFieldCount(); i++) {
            s = s + (s.length() == 0 ? "" : ", ") + info.getFieldDef(i).getName() + suffix;
        }
        return s;
    }

    /**
     * Stores dto under a new unique pk and returns it.
     */
    public Object insertAndReturn(SystemDto dto, Vector handles) throws Exception {
        // A random UUID string becomes the pk before the values are bound, so the stored row and
        // the returned object share it.
        dto.setPk(UUID.randomUUID().toString());
        for (Object h : handles) {
            DtoInfo info = ((SystemDtoHandle) h).getDtoInfo();
            // One placeholder per field, 13 for the system table, matching the full values array
            // bound below.
            String marks = String.join(", ", Collections.nCopies(info.getFieldCount(), "?"));
            execute((SystemDtoHandle) h, "INSERT INTO " + info.getTableName() + " (" + columns(info, 0, "")
                    + ") VALUES (" + marks + ")", dto.getValues());
        }
        return dto;
    }

    public void updateWithPk(SystemDto dto, Vector handles) throws Exception {
        // Copying indices 1 to length+1 pads one null slot at the end: 13 values give id through
        // lastUpd in slots 0-11, and slot 12 takes the pk, matching "SET id = ?, ..., lastUpd = ?
        // WHERE pk = ?".
        Object[] params = Arrays.copyOfRange(dto.getValues(), 1, dto.getValues().length + 1);
        params[params.length - 1] = dto.getPk();
        for (Object h : handles) {
            DtoInfo info = ((SystemDtoHandle) h).getDtoInfo();
            execute((SystemDtoHandle) h, "UPDATE " + info.getTableName() + " SET " + columns(info, 1, " = ?")
                    + " WHERE " + info.getFieldDef(0).getName() + " = ?", params);
        }
    }

    public void deleteWithPk(SystemDto dto, Vector handles) throws Exception {
        for (Object h : handles) {
            DtoInfo info = ((SystemDtoHandle) h).getDtoInfo();
            execute((SystemDtoHandle) h, "DELETE FROM " + info.getTableName() + " WHERE "
                    + info.getFieldDef(0).getName() + " = ?", dto.getPk());
        }
    }

    private void execute(SystemDtoHandle handle, String sql, Object... params) throws SQLException {
        handle.getOutPutListener().addFine("DtoConnect " + sql + " " + Arrays.toString(params));
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Dates become java.sql.Timestamp with the same milliseconds, a type setObject
                // maps to a JDBC timestamp; other values pass unchanged.
                ps.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
            }
            ps.executeUpdate();
        }
    }
}
