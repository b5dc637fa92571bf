/*
 * Carries the fetch handle and log listener from the caller to DtoSqlFetcher; both stay null until
 * set, and all() needs the handle set first.
 */
package com.tmed.dto.filter;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.system.SystemDtoHandle;

/**
 * What a fetch returns: the data objects of the handle given to createFetchResultAndRelation.
 */
public class Filter {
    private ArchiveLogMessage outPutListener;
    private SystemDtoHandle fetchHandle;

    public void setOutPutListener(ArchiveLogMessage outPutListener) {
        this.outPutListener = outPutListener;
    }

    public ArchiveLogMessage getOutPutListener() {
        return outPutListener;
    }

    public void createFetchResultAndRelation(SystemDtoHandle handle) {
        fetchHandle = handle;
    }

    public SystemDtoHandle getFetchHandle() {
        return fetchHandle;
    }
}
