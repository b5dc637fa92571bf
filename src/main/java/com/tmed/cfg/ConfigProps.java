/*
 * Looks up entries of the settings XML by section and entry name, parsing the whole file on every
 * call and wrapping each match in a ConfigEntry.
 */
package com.tmed.cfg;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

import java.io.File;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The settings file: config.xml in the working directory, or the file named by the system
 * property "config.file". Sections are the root's child elements, an entry is an element inside
 * a section. The file is read at each call, so a changed file is seen at once.
 */
public class ConfigProps {
    public static final String CONFIG_FILE_PROPERTY = "config.file";

    public static ConfigEntry[] getGeneralCfgValue(String section, String entry) throws Exception {
        // The system property, read at each call, overrides the default; a relative path resolves
        // against the working directory.
        File file = new File(System.getProperty(CONFIG_FILE_PROPERTY, "config.xml"));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        ArrayList<ConfigEntry> list = new ArrayList<ConfigEntry>();
        for (Node s = root.getFirstChild(); s != null; s = s.getNextSibling()) {
            // The section test sits in the loop condition, so a child of another section ends the
            // inner loop at once; all sections with the same name are searched.
            for (Node n = s.getFirstChild(); n != null && s.getNodeName().equals(section); n = n.getNextSibling()) {
                // Only direct child elements count; text and comment nodes between them fail the
                // instanceof test.
                if (n instanceof Element && n.getNodeName().equals(entry)) {
                    list.add(new ConfigEntry((Element) n));
                }
            }
        }
        // Entries come back in file order, or as an empty array when none match.
        return list.toArray(new ConfigEntry[0]);
    }
}
