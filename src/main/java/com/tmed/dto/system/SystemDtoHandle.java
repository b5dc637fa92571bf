/*
 * Ties type 47 to its DtoInfo, looked up anew on each call, and carries the ArchiveLogMessage that
 * DtoConnect logs its SQL to.
 */
package com.tmed.dto.system;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.cldtoarchive.shared.DtoInfoFacArchive;

/**
 * The handle of data object type 47 (the system): its field definitions for the connection and
 * the fetcher, and the listener that what they run is logged to.
 */
public class SystemDtoHandle {
    public static final int DTO_TYPE = 47;
    private ArchiveLogMessage outPutListener;

    public void setOutPutListener(ArchiveLogMessage outPutListener) {
        this.outPutListener = outPutListener;
    }

    public ArchiveLogMessage getOutPutListener() {
        return outPutListener;
    }

    public DtoInfo getDtoInfo() {
        return DtoInfoFacArchive.getInstance().getDtoInfo(DTO_TYPE);
    }

    /**
     * -1 for an unknown field name.
     */
    public int getFieldDefIndex(String name) {
        // Linear search in field order, e.g. "url" gives 7 and an unknown name gives -1.
        for (int i = 0; i < getDtoInfo().getFieldCount(); i++) {
            if (getDtoInfo().getFieldDef(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
