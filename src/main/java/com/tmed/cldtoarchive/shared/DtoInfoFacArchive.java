/*
 * Serves the single DtoInfo of the system table to SystemDtoHandle by type number.
 */
package com.tmed.cldtoarchive.shared;

import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.dto.system.SystemDtoHandle;

/**
 * The data object types of the archive; type 47 is the system.
 */
public class DtoInfoFacArchive {
    private static DtoInfoFacArchive instance = new DtoInfoFacArchive();
    /**
     * These 13 names, in this order, match SystemDto's index constants and the SPIRIT_SYSTEM
     * columns; pk comes first as the key.
     */
    private DtoInfo systemInfo = new DtoInfo("SPIRIT_SYSTEM", "pk", "id", "name", "dsc", "type", "host", "oid",
            "url", "xdsId", "piId", "hcId", "parentSysId", "lastUpd");

    public static DtoInfoFacArchive getInstance() {
        return instance;
    }

    /**
     * null for an unknown type.
     */
    public DtoInfo getDtoInfo(int type) {
        return type == SystemDtoHandle.DTO_TYPE ? systemInfo : null;
    }
}
