/*
 * Factory that DtoGroupUtil.init receives; only type 47 yields an object, a new empty SystemDto.
 */
package com.tmed.dto.creator;

import com.tmed.dto.system.SystemDto;
import com.tmed.dto.system.SystemDtoHandle;

/**
 * Creates the archive's data objects by type; null for an unknown type.
 */
public class DtoCreatorFacArchive {

    public Object create(int type) {
        return type == SystemDtoHandle.DTO_TYPE ? new SystemDto() : null;
    }
}
