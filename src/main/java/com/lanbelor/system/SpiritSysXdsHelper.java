package com.lanbelor.system;

import com.lanbelor.configuration.xca.HierarchicalUrlResolver;

/**
 * The system manager's XDS helper, handed to HierarchicalUrlProvider as its URL resolver.
 */
public class SpiritSysXdsHelper implements HierarchicalUrlResolver {
}
