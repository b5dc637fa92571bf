package com.lanbelor.system;

/**
 * The system manager's HL7 forwarding helper.
 */
public class SpiritSysHl7FwHelper {
}
