/*
 * Keeps a list of virtual host groups, each added whole by addVirtualHostGroup and removed only
 * all together by clear, and renders them as text. The three public instance methods synchronize
 * on the single instance, so toString never loops over the list while a group is being added or
 * the list cleared.
 */
package com.lanbelor.vhost.manag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the virtual host groups: per filter group, its member systems grouped by key, with the
 * group's service and transaction filters and timings.
 */
public class VirtualHostManager {
    private static VirtualHostManager instance = new VirtualHostManager();
    /**
     * Groups stay in the order added; two groups with the same filterGroupID are both kept.
     */
    private ArrayList<VirtualHostGroup> groups = new ArrayList<VirtualHostGroup>();

    public static VirtualHostManager getInstance() {
        return instance;
    }

    public synchronized void clear() {
        groups.clear();
    }

    public synchronized void addVirtualHostGroup(HashMap<String, ArrayList<Object>> systemGroups, String filterGroupID,
            String serviceInclude, String serviceExclude, String transactionInclude, String transactionExclude,
            int autoDiscoveryTimeSec, int swapBackTimeLimitSec, int testConnectTimeoutSec, int maxWaitForActiveSec,
            int retryWaitForActiveSec, int minRetryTimeSec, int overwirteClientTimeoutSec, float swapIfLoadDiffGreater) {
        VirtualHostGroup g = new VirtualHostGroup();
        // The caller's map is kept, not copied, so later changes to it show up in toString.
        g.systemGroups = systemGroups;
        g.filterGroupID = filterGroupID;
        // Fixed positions: 0 service include, 1 service exclude, 2 transaction include, 3
        // transaction exclude; toString prints the array in that order under a matching label.
        g.services = new String[] {serviceInclude, serviceExclude, transactionInclude, transactionExclude};
        // Seven times in seconds at fixed positions, 0 autoDiscovery through 6
        // overwirteClientTimeout, in the order of the label toString prints before the array.
        g.timesSec = new int[] {autoDiscoveryTimeSec, swapBackTimeLimitSec, testConnectTimeoutSec, maxWaitForActiveSec,
                retryWaitForActiveSec, minRetryTimeSec, overwirteClientTimeoutSec};
        g.swapIfLoadDiffGreater = swapIfLoadDiffGreater;
        groups.add(g);
    }

    @Override
    public synchronized String toString() {
        String s = "VirtualHostManager, " + groups.size() + " groups";
        for (VirtualHostGroup g : groups) {
            s = s + "\ngroup '" + g.filterGroupID + "' service incl/excl, transaction incl/excl "
                    + Arrays.toString(g.services) + ", autoDiscovery/swapBackTimeLimit/testConnectTimeout/maxWaitForActive"
                    + "/retryWaitForActive/minRetryTime/overwirteClientTimeout sec " + Arrays.toString(g.timesSec)
                    + ", swapIfLoadDiffGreater " + g.swapIfLoadDiffGreater;
            // Keys come in HashMap order, so they may be listed in any order.
            for (String key : g.systemGroups.keySet()) {
                s = s + "\n  key '" + key + "':";
                for (Object member : g.systemGroups.get(key)) {
                    // An Object[] member prints its elements, e.g. [a, b]; any other member prints
                    // its own toString.
                    s = s + "\n    " + (member instanceof Object[] ? Arrays.toString((Object[]) member) : member);
                }
            }
        }
        return s;
    }

    private static class VirtualHostGroup {
        HashMap<String, ArrayList<Object>> systemGroups;
        String filterGroupID;
        String[] services;
        int[] timesSec;
        float swapIfLoadDiffGreater;
    }
}
