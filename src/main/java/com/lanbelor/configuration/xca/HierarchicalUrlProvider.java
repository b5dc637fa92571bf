/*
 * One instance, created when the class loads, keeps the HierarchicalUrlResolver last passed to
 * setUrlResolver; the field is null until then.
 */
package com.lanbelor.configuration.xca;

/**
 * Holds the resolver of hierarchical system URLs.
 */
public class HierarchicalUrlProvider {
    private static HierarchicalUrlProvider instance = new HierarchicalUrlProvider();
    private HierarchicalUrlResolver urlResolver;

    public static HierarchicalUrlProvider getInstance() {
        return instance;
    }

    public void setUrlResolver(HierarchicalUrlResolver urlResolver) {
        this.urlResolver = urlResolver;
    }
}
