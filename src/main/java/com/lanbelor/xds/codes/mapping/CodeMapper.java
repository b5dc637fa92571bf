/*
 * Indexes code items by table and code, so each getter finds one with a single map lookup under a
 * fixed table name.
 */
package com.lanbelor.xds.codes.mapping;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

import java.util.HashMap;

/**
 * The code tables, each code an entry "Code" (table, code, displayName) of the settings section
 * "CodeTables". Each lookup returns null for a code its table does not hold.
 */
public class CodeMapper {
    private HashMap<String, CodeItem> items = new HashMap<String, CodeItem>();

    CodeMapper(ConfigEntry[] codes) {
        for (ConfigEntry c : codes) {
            // The key is "table|code", e.g. "TYPE_XdsDomains|A1"; a later entry with the same
            // table and code replaces the earlier one.
            items.put(c.getStringValue("table") + "|" + c.getStringValue("code"),
                    new CodeItem(c.getStringValue("table"), c.getStringValue("code"), c.getStringValue("displayName")));
        }
    }

    public CodeItem getDomainItem(String code) {
        // Only codes of table TYPE_DomainCodes; the other getters differ just in the table name
        // put before the code.
        return items.get("TYPE_DomainCodes|" + code);
    }

    public CodeItem getXdsDomainItem(String code) {
        return items.get("TYPE_XdsDomains|" + code);
    }

    public CodeItem getIDDomainInfoItem(String code) {
        return items.get("TYPE_IDDomainInfo|" + code);
    }

    public CodeItem getIDDomain(String code) {
        return items.get("TYPE_IDDomainCodes|" + code);
    }
}
