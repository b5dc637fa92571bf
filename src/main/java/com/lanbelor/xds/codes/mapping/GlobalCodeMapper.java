/*
 * Each call parses the settings file and builds a fresh CodeMapper, so edits take effect at the
 * next call.
 */
package com.lanbelor.xds.codes.mapping;

import com.tmed.cfg.ConfigProps;

/**
 * The code mapper of the settings, read from them at each call.
 */
public class GlobalCodeMapper {

    public static CodeMapper getCodeMapper() throws Exception {
        return new CodeMapper(ConfigProps.getGeneralCfgValue("CodeTables", "Code"));
    }
}
