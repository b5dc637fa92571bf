/*
 * Reads every row of the fetch handle's table over an open DtoConnect and turns each into a
 * SystemDto. Before all() runs, the filter needs its handle and listener, the connection must be
 * created and DtoGroupUtil initialised.
 */
package com.tmed.dto.base.connect;

import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.dto.base.DtoGroupUtil;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.system.SystemDto;
import com.tmed.dto.system.SystemDtoHandle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Fetches the data objects that a filter asks for over a connection.
 */
public class DtoSqlFetcher {
    private DtoConnect connect;
    private Filter filter;

    public DtoSqlFetcher(DtoConnect connect, Filter filter) {
        this.connect = connect;
        this.filter = filter;
    }

    /**
     * Every stored row of the filter's type, each created through DtoGroupUtil.
     */
    public ArrayList<SystemDto> all() throws Exception {
        DtoInfo info = filter.getFetchHandle().getDtoInfo();
        // Columns are listed in DtoInfo order, so result column i+1 lands in value index i.
        String sql = "SELECT " + DtoConnect.columns(info, 0, "") + " FROM " + info.getTableName();
        filter.getOutPutListener().addFine("DtoSqlFetcher " + sql);
        ArrayList<SystemDto> list = new ArrayList<SystemDto>();
        try (Statement st = connect.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                SystemDto dto = (SystemDto) DtoGroupUtil.create(SystemDtoHandle.DTO_TYPE);
                for (int i = 0; i < info.getFieldCount(); i++) {
                    // JDBC objects are stored as they come; a timestamp column arrives as
                    // java.sql.Timestamp, a Date subclass, so getLastUpd can cast it.
                    dto.setDtoValueFast(i, rs.getObject(i + 1));
                }
                list.add(dto);
            }
        }
        return list;
    }
}
