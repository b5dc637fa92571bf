/*
 * Reads single report settings from the settings file, one value per section and key, re-reading
 * the file at each call through ConfigProps.
 */
package com.tmed.archive.config.systemreport;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.tmed.cfg.ConfigProps;

/**
 * The system report settings: in a section of the settings file, an entry named by the key holds
 * the value in its attribute "value", e.g. &lt;General&gt;&lt;OwnSysUrl value="..."/&gt;.
 */
public class SystemReportDeviceCfg {
    private static SystemReportDeviceCfg instance = new SystemReportDeviceCfg();

    /**
     * Throws when the settings cannot be read.
     */
    public static SystemReportDeviceCfg getInstance() throws Exception {
        // Read only as a check: a missing or unparsable file throws here, before the instance is
        // handed out; the entries found are dropped.
        ConfigProps.getGeneralCfgValue("General", "OwnSysUrl");
        return instance;
    }

    public String getOwnSysUrl() throws Exception {
        return getSysReportCfgValue("General", "OwnSysUrl");
    }

    /**
     * null where the entry is missing.
     */
    public String getSysReportCfgValue(String section, String key) throws Exception {
        ConfigEntry[] entries = ConfigProps.getGeneralCfgValue(section, key);
        // Only the first matching entry counts; a later duplicate is ignored, and an entry without
        // "value" also gives null.
        return entries.length == 0 ? null : entries[0].getStringValue("value");
    }
}
