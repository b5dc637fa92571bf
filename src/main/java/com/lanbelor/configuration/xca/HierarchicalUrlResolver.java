package com.lanbelor.configuration.xca;

/**
 * Resolves the URLs of the hierarchical systems for XCA; the system manager's XDS helper is one.
 */
public interface HierarchicalUrlResolver {
}
