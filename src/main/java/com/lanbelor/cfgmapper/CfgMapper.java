/*
 * Expands configured variables inside strings and lists them as text; every call re-reads the
 * settings through ConfigProps, so the variables in force are those of the file at that moment.
 */
package com.lanbelor.cfgmapper;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.tmed.cfg.ConfigProps;

/**
 * The configured variables ($LOCAL_NAME ...): entries "Variable" (name, value) of the settings
 * section "CfgMapper".
 */
public class CfgMapper {

    /**
     * Replaces each configured variable in s by its value; s comes back unchanged where none is
     * configured, null stays null.
     */
    public static String rplc(String s) throws Exception {
        if (s == null) {
            return null;
        }
        // Variables are replaced in file order, each in the already changed string, so a value
        // holding a later variable's name gets that one replaced too; e.g. "$A" with $A=x$B and
        // then $B=y ends as "xy".
        for (ConfigEntry e : variables()) {
            s = s.replace(e.getStringValue("name"), e.getStringValue("value"));
        }
        return s;
    }

    public static String mapperToString() throws Exception {
        String s = "";
        // One "name=value" line per variable, in file order; the result is an empty string when
        // none is configured.
        for (ConfigEntry e : variables()) {
            s = s + e.getStringValue("name") + "=" + e.getStringValue("value") + "\n";
        }
        return s;
    }

    private static ConfigEntry[] variables() throws Exception {
        return ConfigProps.getGeneralCfgValue("CfgMapper", "Variable");
    }
}
