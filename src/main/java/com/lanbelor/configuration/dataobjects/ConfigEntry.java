/*
 * Wraps one settings element and reads its attributes as text or as numbers.
 */
package com.lanbelor.configuration.dataobjects;

import org.w3c.dom.Element;

/**
 * One entry of a settings section; its values are the element's attributes.
 */
public class ConfigEntry {
    private Element element;

    public ConfigEntry(Element element) {
        this.element = element;
    }

    /**
     * null where the attribute is missing.
     */
    public String getStringValue(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public int getIntValue(String name) {
        // Surrounding blanks are trimmed, so " 30 " reads as 30; a missing attribute gives null
        // and trim throws NullPointerException, while other text throws NumberFormatException.
        return Integer.parseInt(getStringValue(name).trim());
    }

    public float getFloatValue(String name) {
        return Float.parseFloat(getStringValue(name).trim());
    }
}
