/*
 * Keeps one process-wide picture of the local system and of every known system. The constructor
 * fills the local system from configuration placeholders and loads all system rows from the
 * database. getInstance builds the object lazily under syncObject and then runs
 * refreshSystemTreeInMem. That rebuilds the index, the root map and the parent/child links, then
 * re-registers the virtual host groups chosen by getSystemGroupForFilter. Last, the XDS helper is
 * set as the URL resolver. checkOneSystem and removeSystem keep database rows and the index in
 * step, and sendFqStartToOther notifies the parent, backup and child systems on background
 * threads.
 */
package com.lanbelor.system;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.xca.HierarchicalUrlProvider;
import com.lanbelor.vhost.manag.VirtualHostManager;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.tmed.archive.config.systemreport.SystemReportDeviceCfg;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cfg.ConfigProps;
import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.cldtoarchive.shared.DtoInfoFacArchive;
import com.tmed.dto.base.DtoGroupUtil;
import com.tmed.dto.base.connect.DtoConnect;
import com.tmed.dto.base.connect.DtoSqlFetcher;
import com.tmed.dto.creator.DtoCreatorFacArchive;
import com.tmed.dto.filter.Filter;
import com.tmed.dto.system.SystemDto;
import com.tmed.dto.system.SystemDtoHandle;
import com.tmed.log.base.Action;
import com.tmed.notification.archive.systemreport.SysReportHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Category;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.xml.DOMConfigurator;

public class SpiritSysManag {
    /**
     * Placeholder names resolved through CfgMapper.rplc. The constructor treats a result that is
     * null, blank or equal to the placeholder itself as not configured.
     */
    public static final String SYSTEM_TYPE_VARIABLE = "$SYSTEM_TYPE";
    public static final String SYSTEM_NAME_VARIABLE = "$LOCAL_NAME";
    public static final String SYSTEM_DSC_VARIABLE = "$LOCAL_DSC";
    public static final String SYSTEM_OID_VARIABLE = "$LOCAL_OID";
    public static final String SYSTEM_HOST_VARIABLE = "$LOCAL_HOST";
    public static final String SYSTEM_VIRTUAL_HOST_VARIABLE = "$VIRTUAL_LOCAL_HOST";
    public static final String LOCAL_XDS_DOM_VARIABLE = "$LOCAL_XDS_DOM";
    public static final String LOCAL_PI_DOM_VARIABLE   = "$LOCAL_PI_DOM";
    public static final String HOME_COMMUNITY_ID = "$HOME_COMM_ID";

    /**
     * The only accepted values of $SYSTEM_TYPE. ON_SITE and ON_SITE_CLONE also require both domain
     * ids and the home community id, and only these two types get site info in setSiteInfo.
     */
    public static final String SYS_ON_SITE = "ON_SITE";
    public static final String SYS_ON_SITE_CLONE = "ON_SITE_CLONE";
    public static final String SYS_PIX_AGGREGATION = "PIX_AGGREGATION";
    public static final String SYS_SUPER_PIX = "SUPER_PIX";

    public static final String FQ_THREAD_GR_SYS_OID_FOR_DOM = "${FQ_THREAD_GR_SYS_OID_FOR_DOM}";
    public static final String FQ_THREAD_GR_SYS_OID_FOR_DSP_CHILD = "${FQ_THREAD_GR_SYS_OID_FOR_DSP_CHILD}";
    public static final String AUTO_DISPATCH_TO_CHILDS_MARKER = "${AUTO_DISPATCH_TO_CHILDS";
    public static final String XCA_HIERARCHICAL_SYSTEM_HOST_MARKER = "${XCA_HIERARCHICAL_SYSTEM_HOST";
    public static final String XCA_HIERARCHICAL_SYSTEM_HOST = "${XCA_HIERARCHICAL_SYSTEM_HOST}";
    public static final String CALLING_SYSTEM = "calling";
    public static final String SYSTEM_EVENT = "event";
    public static final String SYSTEM_EVENT_CREATE = "create";
    public static final String SYSTEM_EVENT_DELETE = "delete";
    public static final String SYSTEM_ID = "sysID";
    /**
     * Volatile because getInstance reads it outside the lock (double-checked locking). It is
     * assigned only after construction, refresh and resolver registration have all succeeded.
     */
    private static volatile SpiritSysManag instance = null;
    /**
     * Non-null only while the thread holding syncObject is inside the build block of getInstance;
     * the finally there resets it.
     */
    private static SpiritSysManag instanceInInit = null;
    /**
     * Lock shared by getInstance, clearInstance and reInit, so a rebuild and a clear never
     * overlap.
     */
    private static Object syncObject = new Object();
    /**
     * Starts as the values read from configuration. If the database already holds a row with the
     * same id, it is replaced by that indexed object. clear sets it to null.
     */
    private SystemDto localSystemDto = new SystemDto();
    /**
     * Recomputed at the end of every checkOneSystem call as "local id is present in
     * mapSystemIndex", and set false when removeSystem deletes the local system.
     */
    private boolean localSystemInitialzied = false;
    /**
     * Root systems only (those with no parent id), keyed by system id. Filled by
     * buildSystemTreeAndIndex.
     */
    private HashMap<String, SystemDto> mapSystemTree = new HashMap<String, SystemDto>();
    /**
     * Every loaded system keyed by id; for the local system the id is oid followed by host. This
     * is the map all lookups and group filters read.
     */
    private HashMap<String, SystemDto> mapSystemIndex = new HashMap<String, SystemDto>();
    /**
     * Here it is only cleared, and it is handed out through getMapDomainSystemIndex.
     */
    private HashMap<String, ArrayList> mapDomainSystemIndex = new HashMap<String, ArrayList>();
    private SpiritSysHl7FwHelper systemHl7FwHelper = new SpiritSysHl7FwHelper();
    private SpiritSysXdsHelper systemXdsHelper = new SpiritSysXdsHelper();


    /**
     * Used by the background threads in sndFqStartEvent, which have no ArchiveLogMessage to write
     * to.
     */
    private static Category sysLog = Category.getInstance("spirit.system.SysManager");


    /**
     * Runs the steps in order: DTO factory setup, then local system fields from configuration
     * (each required value throws if missing), then a database load of all systems, then
     * reconciliation of the local system against the stored row.
     */
    private SpiritSysManag(ArchiveLogMessage log) throws Exception {
        log.addInfo("DtoGroupUtil.init  DtoCreatorFacArchive ...");
        // Registers the archive DTO creator before any DTO fetch or insert below uses it.
        DtoGroupUtil.init(new DtoCreatorFacArchive());
        localSystemDto.setUrl(SystemReportDeviceCfg.getInstance().getOwnSysUrl());

        // A missing system type is the one case that ends the constructor quietly: no systems are
        // loaded, and getInstance still goes on to refreshSystemTreeInMem.
        String value = CfgMapper.rplc(SYSTEM_TYPE_VARIABLE);
        if (value == null || value.trim().length() == 0 || value.equals(SYSTEM_TYPE_VARIABLE)) {
            log.addWarn("SpiritSysManag init,  SYSTEM_TYPE_VARIABLE not found in CfgMapper '" + SYSTEM_TYPE_VARIABLE + "'");
            log.addWarn("SpiritSysManag init,  do not init SpiritSysManag ....");
            return;
        } else if (!(value.equals(SYS_ON_SITE) || value.equals(SYS_ON_SITE_CLONE) || value.equals(SYS_PIX_AGGREGATION) || value.equals(SYS_SUPER_PIX))) {
            throw new Exception("SysType must one of :" + SYS_ON_SITE + "/"
                    + SYS_ON_SITE_CLONE + "/" + SYS_PIX_AGGREGATION + "/" + SYS_SUPER_PIX);
        } else {
            log.addInfo("SysType is :" + value);
            // Stamping lastUpd with the current time makes the configured values count as newer
            // than a stored row. checkOneSystem at the end then merges them into that row unless
            // the stored time is the same or later.
            localSystemDto.setLastUpd(Calendar.getInstance().getTime());
            localSystemDto.setType(value);
        }

        value = CfgMapper.rplc(SYSTEM_NAME_VARIABLE);
        if (value == null || value.trim().length() == 0 || value.equals(SYSTEM_NAME_VARIABLE)) {
            throw new Exception("SpiritSysManag init,  SYSTEM_NAME_VARIABLE not found in CfgMapper '" + SYSTEM_NAME_VARIABLE + "'");
        }
        localSystemDto.setName(value);

        value = CfgMapper.rplc(SYSTEM_DSC_VARIABLE);
        if (value == null || value.trim().length() == 0 || value.equals(SYSTEM_DSC_VARIABLE)) {
            throw new Exception("SpiritSysManag init,  SYSTEM_DSC_VARIABLE not found in CfgMapper '" + SYSTEM_DSC_VARIABLE + "'");
        }
        localSystemDto.setDsc(value);

        // The virtual host is preferred. Only when $VIRTUAL_LOCAL_HOST comes back unchanged is
        // $LOCAL_HOST read instead, and whichever is used must be non-blank.
        if (CfgMapper.rplc(SYSTEM_VIRTUAL_HOST_VARIABLE).equals(SYSTEM_VIRTUAL_HOST_VARIABLE)) {
            log.addInfo("SpiritSysManag SYSTEM_VIRTUAL_HOST_VARIABLE  NOT found use SYSTEM_HOST_VARIABLE !!!");

            value = CfgMapper.rplc(SYSTEM_HOST_VARIABLE);
            log.addInfo("SYSTEM_HOST_VARIABLE :" + value);
            if (value == null || value.trim().length() == 0 || value.equals(SYSTEM_HOST_VARIABLE)) {
                throw new Exception("SpiritSysManag init,  SYSTEM_HOST_VARIABLE not found in CfgMapper '" + SYSTEM_HOST_VARIABLE + "', cfgMapper :" + CfgMapper.mapperToString());
            }
            localSystemDto.setHost(value);
        } else {
            log.addInfo("SpiritSysManag SYSTEM_HOST_VARIABLE  NOT found use SYSTEM_VIRTUAL_HOST_VARIABLE !!!");

            value = CfgMapper.rplc(SYSTEM_VIRTUAL_HOST_VARIABLE);
            log.addInfo("SYSTEM_VIRTUAL_HOST_VARIABLE :" + value);
            if (value == null || value.trim().length() == 0 || value.equals(SYSTEM_VIRTUAL_HOST_VARIABLE)) {
                throw new Exception("SpiritSysManag init,  SYSTEM_HOST_VARIABLE not found in CfgMapper '" + SYSTEM_VIRTUAL_HOST_VARIABLE + "', cfgMapper :" + CfgMapper.mapperToString());
            }
            localSystemDto.setHost(value);
        }

        value = CfgMapper.rplc(SYSTEM_OID_VARIABLE);
        if (value == null || value.trim().length() == 0 || value.equals(SYSTEM_OID_VARIABLE)) {
            throw new Exception("SpiritSysManag init,  SYSTEM_OID_VARIABLE not found in CfgMapper '" + SYSTEM_OID_VARIABLE + "'");
        }
        localSystemDto.setOid(value);

        // The XDS domain, PI domain and home community ids may be left null for PIX_AGGREGATION
        // and SUPER_PIX. For the two on-site types each one is mandatory, because setSiteInfo
        // later resolves them.
        value = CfgMapper.rplc(LOCAL_XDS_DOM_VARIABLE);
        if (value == null || value.trim().length() == 0 || value.equals(LOCAL_XDS_DOM_VARIABLE)) {
            localSystemDto.setXdsId(null);
            if (localSystemDto.getType().equals(SYS_ON_SITE) || localSystemDto.getType().equals(SYS_ON_SITE_CLONE)) {
                throw new Exception("SpiritSysManag init,  LOCAL_XDS_DOM_VARIABLE not found in CfgMapper '" + LOCAL_XDS_DOM_VARIABLE + "'");
            }
        } else {
            localSystemDto.setXdsId(value);
        }

        value = CfgMapper.rplc(LOCAL_PI_DOM_VARIABLE);
        if (value == null || value.trim().length() == 0 || value.equals(LOCAL_PI_DOM_VARIABLE)) {
            localSystemDto.setPiId(null);
            if (localSystemDto.getType().equals(SYS_ON_SITE) || localSystemDto.getType().equals(SYS_ON_SITE_CLONE)) {
                throw new Exception("SpiritSysManag init,  LOCAL_PI_DOM_VARIABLE not found in CfgMapper '" + LOCAL_PI_DOM_VARIABLE + "'");
            }
        } else {
            localSystemDto.setPiId(value);
        }

        value = CfgMapper.rplc(HOME_COMMUNITY_ID);
        if (value == null || value.trim().length() == 0 || value.equals(HOME_COMMUNITY_ID)) {
            localSystemDto.setHcId(null);
            if (localSystemDto.getType().equals(SYS_ON_SITE) || localSystemDto.getType().equals(SYS_ON_SITE_CLONE)) {
            throw new Exception("SpiritSysManag init,  HOME_COMMUNITY_ID_VARIABLE not found in CfgMapper '" + HOME_COMMUNITY_ID + "'");
            }
        }else{
            localSystemDto.setHcId(value);
        }        
        

        // The system id is the plain concatenation of OID and host. For example, OID "1.2.3" and
        // host "srvA" give "1.2.3srvA", the key looked up in mapSystemIndex.
        localSystemDto.setId(localSystemDto.getOid() + localSystemDto.getHost());


        // Sets up a fetch of system rows through SystemDtoHandle, with the log attached as output
        // listener to both the filter and the handle.
        Filter f = new Filter();
        f.setOutPutListener(log);
        SystemDtoHandle handle = new SystemDtoHandle();
        handle.setOutPutListener(log);
        f.createFetchResultAndRelation(handle);

        DtoConnect c = new DtoConnect();
        // The connection is released in the finally block even when the fetch or the index build
        // throws.
        try {
            c.create(2);
            ArrayList<SystemDto> list = new DtoSqlFetcher(c, f).all();
            buildSystemTreeAndIndex(list, log);
        } finally {
            c.remove();
        }

        // addIfNotFound is false, so an unknown local system is not inserted here. When it is
        // found, the indexed object replaces localSystemDto, so later getParentSystem and
        // getChildsInMem calls see the links built in the tree.
        SystemDto sys = checkOneSystem(localSystemDto, log, false);
        if (sys != null) {
            localSystemDto = sys;
        }
    }


    /**
     * Reconciles a received system with the index by id. An unknown id is inserted (with a fresh
     * pk) only when addIfNotFound is set; it then goes into mapSystemIndex but not into the tree
     * until the next refresh. A known id is updated only if it is newer: for example, stored 10:00
     * and received 10:05 updates, while stored 10:05 and received 10:00 is skipped. If either
     * lastUpd is null, it always updates. Returns the indexed or inserted object, or null when
     * nothing was found or added.
     */
    public synchronized SystemDto checkOneSystem(SystemDto system, ArchiveLogMessage log, boolean addIfNotFound) throws Exception {
        SystemDto dto = mapSystemIndex.get(system.getId());
        Vector v = new Vector();
        SystemDtoHandle sysDtoH = new SystemDtoHandle();
        sysDtoH.setOutPutListener(log);
        v.add(sysDtoH);

        DtoConnect c = new DtoConnect();
        try {
            c.create();
            if (dto == null) {
                if (addIfNotFound) {
                    log.addInfo("SpiritSysManag checkOneSystem System with ID '" + system.getId() + "' NOT found in indexMap ... insert ,addIfNotFound :" + addIfNotFound);
                    system.setPk(null); // make sure pk is null, we need new .....
                    // The returned object, not the argument, is what gets indexed and returned, so
                    // the caller gets the database-assigned pk.
                    system = (SystemDto) c.insertAndReturn(system, v);
                    dto = system;
                    if (log.shouldLog(Level.FINE)) {
                        log.addFine("SpiritSysManag add to mapSystemIndex System with ID '" + system.getId());
                    }
                    mapSystemIndex.put(system.getId(), system);
                } else {
                    if (log.shouldLog(Level.FINE)) {
                        log.addFine("SpiritSysManag checkOneSystem System with ID '" + system.getId() + "' NOT found in indexMap ... do NOT insert addIfNotFound :" + addIfNotFound);
                    }
                }
            } else {
                log.addInfo("SpiritSysManag checkOneSystem System with ID '" + system.getId()
                        + "' FOUND in indexMap addIfNotFound :" + addIfNotFound);
                if (dto.getLastUpd() != null && system.getLastUpd() != null &&
                        dto.getLastUpd().getTime() >= system.getLastUpd().getTime()) {
                    log.addInfo("SpiritSysManag checkOneSystem System with ID '" + system.getId()
                            + "' do NOT UPD, myLastUpdTime '" + dto.getLastUpd() + "', receivedLastUpdTime '" + system.getLastUpd() + "'");
                } else {
                    // The stored pk is saved and put back around the merge, so updateWithPk always
                    // targets the existing row whatever pk the received dto carries.
                    String myPk = dto.getPk();
                    dto.mergeValues(system, true);
                    dto.setPk(myPk);
                    c.updateWithPk(dto, v);
                }
            }
        } finally {
            c.remove();
        }

        // Runs after every call, not only for the local id, so the flag follows the current index
        // contents.
        if (mapSystemIndex.containsKey(localSystemDto.getId())) {
            localSystemInitialzied = true;
        } else {
            localSystemInitialzied = false;
        }

        return dto;
    }

    /**
     * Drops the system from mapSystemIndex first and then deletes its row. If the delete throws,
     * the index entry is already gone. Tree roots and parents' child lists still hold the system
     * until refreshSystemTreeInMem runs.
     */
    public synchronized void removeSystem(SystemDto dto, ArchiveLogMessage log) throws Exception {
        log.addInfo("SpiritSysManag removeSystem from DB :");
        log.addInfo(dto.toString());
        Vector v = new Vector();
        SystemDtoHandle sysDtoH = new SystemDtoHandle();
        sysDtoH.setOutPutListener(log);
        v.add(sysDtoH);

        DtoConnect c = new DtoConnect();

        try {
            log.addInfo("SpiritSysManag removeSystem from mapSystemIndex :" + dto.getId());
            mapSystemIndex.remove(dto.getId());
            if (dto.getId().equals(localSystemDto.getId())) {
                log.addInfo("SpiritSysManag removeSystem -> is my localSystem -> set localSystemInitialzied to false for sysID :" + dto.getId());
                localSystemInitialzied = false;
            }
            c.create();
            c.deleteWithPk(dto, v);
            log.addInfo("SpiritSysManag removeSystem done for id :" + dto.getId());
        } finally {
            c.remove();
        }
    }


    /**
     * Rebuilds the tree from the systems currently in the index (including ones added by
     * checkOneSystem), logs the tree, then reconfigures the virtual host groups.
     */
    public synchronized void refreshSystemTreeInMem(ArchiveLogMessage log) throws Exception {
        log.addInfo("SpiritSysManag refreshSystemTreeInMem ...");
        if (log.shouldLog(Level.FINEST)) {
            log.addFinest("SpiritSysManag refreshSystemTreeInMem mapSystemIndex :" + mapSystemIndex);
        }

        Iterator<String> it = mapSystemIndex.keySet().iterator();
        ArrayList<SystemDto> list = new ArrayList<SystemDto>();

        while (it.hasNext()) {
            String key = it.next();

            // Child lists must be emptied first because buildSystemTreeAndIndex appends to them.
            // Without this, each refresh would add every child again.
            mapSystemIndex.get(key).getChildsInMem().clear();
            list.add(mapSystemIndex.get(key));
        }

        // The systems are copied into a list first because buildSystemTreeAndIndex clears
        // mapSystemIndex before refilling it.
        buildSystemTreeAndIndex(list, log);
        log.addInfo(systemTreeToString());

        reInitVHM(log);

    }

    /**
     * Clears all groups in VirtualHostManager, then for each "VirtualHosting" config entry builds
     * a filter SystemDto from groupBuildingStr and registers the resulting system groups with that
     * entry's timing and include/exclude settings.
     */
    private static void reInitVHM(ArchiveLogMessage log) throws Exception {
        log.addInfo("reInitVHM START .........");
        String filterGrID, groupBuildingStr, serviceInclude, serviceExclude,transactionInclude, transactionExclude;
        int testConnectTimeoutSec, maxWaitForActiveSec, retryWaitForActiveSec, autoDiscoveryTimeSec, swapBackTimeLimitSec, minRetryTimeSec,
                overwirteClientTimeoutSec;
        float swapIfLoadDiffGreater;
        ConfigEntry entries[] = ConfigProps.getGeneralCfgValue("VirtualHosting", "VirtualHosting");
        VirtualHostManager.getInstance().clear();
        for (int i = 0; i < entries.length; i++) {
            filterGrID = entries[i].getStringValue("filterGroupID");
            groupBuildingStr = entries[i].getStringValue("groupBuildingStr");
            serviceInclude = entries[i].getStringValue("serviceInclude");
            serviceExclude = entries[i].getStringValue("serviceExclude");
            transactionInclude = entries[i].getStringValue("transactionInclude");
            transactionExclude = entries[i].getStringValue("transactionExclude");
            testConnectTimeoutSec = entries[i].getIntValue("testConnectTimeoutSec");
            maxWaitForActiveSec = entries[i].getIntValue("maxWaitForActiveSec");
            retryWaitForActiveSec = entries[i].getIntValue("retryWaitForActiveSec");
            autoDiscoveryTimeSec = entries[i].getIntValue("autoDiscoveryTimeSec");
            swapBackTimeLimitSec = entries[i].getIntValue("swapBackTimeLimitSec");
            minRetryTimeSec = entries[i].getIntValue("minRetryTimeSec");
            overwirteClientTimeoutSec = entries[i].getIntValue("overwirteClientTimeoutSec");
            swapIfLoadDiffGreater = entries[i].getFloatValue("swapIfLoadDiffGreater");
            // groupBuildingStr is a "|"-separated list of field tags. "field=regex" stores
            // "=regex", "field!regex" stores "!regex", and a bare "field" stores ".", which only
            // groups by that field. The "!" check comes first, so "type!=X" stores "!=X". Blank
            // tags are skipped.
            String[] tagArr = groupBuildingStr.split("\\|");
            SystemDto dto = new SystemDto();
            SystemDtoHandle handle = new SystemDtoHandle();
            for (int j = 0; j < tagArr.length; j++) {
                String tagAndValue = tagArr[j];
                if(tagAndValue.trim().length()==0){
                    continue;
                }
                log.addInfo("GroupBuilding tag :" + tagAndValue);

                if (tagAndValue.indexOf("!") != -1) {
                    String tag = tagAndValue.substring(0, tagAndValue.indexOf("!")).trim();
                    dto.setDtoValueFast(handle.getFieldDefIndex(tag), tagAndValue.substring(tagAndValue.indexOf("!")));
                } else if (tagAndValue.indexOf("=") != -1) {
                    String tag = tagAndValue.substring(0, tagAndValue.indexOf("=")).trim();
                    dto.setDtoValueFast(handle.getFieldDefIndex(tag), tagAndValue.substring(tagAndValue.indexOf("=")));
                } else {
                    dto.setDtoValueFast(handle.getFieldDefIndex(tagAndValue), ".");
                }
            }
            try {
                // getSystemGroupForFilter is called with returnSysDto false, so each group lists
                // value arrays rather than SystemDto objects. During the first build, getInstance
                // here returns the object under construction.
                VirtualHostManager.getInstance().addVirtualHostGroup(SpiritSysManag.getInstance().getSystemGroupForFilter(dto, log, false),
                        filterGrID, serviceInclude, serviceExclude, transactionInclude, transactionExclude, autoDiscoveryTimeSec, swapBackTimeLimitSec,
                        testConnectTimeoutSec, maxWaitForActiveSec, retryWaitForActiveSec, minRetryTimeSec,
                        overwirteClientTimeoutSec, swapIfLoadDiffGreater);

            } catch (Exception e) {
                // The error is rethrown, so a failure during getInstance aborts the whole build.
                // Groups added for earlier entries stay registered, because the clear at the start
                // has already happened.
                log.addError("Error add VirtualHostGroup, maybe SVirtualHostManger.jar in '/jboss/server/xxx/lib' is OLD ?, msg" + e.getMessage() + ", throw ERROR");
                throw e;
            }
        }
        log.addInfo("new VHM groups :" + VirtualHostManager.getInstance());
        log.addInfo("reInitVHM END .........");
    }

    /**
     * Works in two passes: every system is indexed first, so the parent lookup in the second pass
     * does not depend on list order. A system whose setSiteInfo fails is still indexed, only
     * without the site info map.
     */
    private void buildSystemTreeAndIndex(ArrayList<SystemDto> list, ArchiveLogMessage log) throws Exception {
        mapSystemIndex.clear();
        mapSystemTree.clear();
        mapDomainSystemIndex.clear();

        // fill index map
        for (int i = 0; i < list.size(); i++) {
            if (log.shouldLog(Level.FINE)) {
                log.addFine("SpiritSysManag buildSystemTreeAndIndex add to index :" + list.get(i).getId());
            }
            try {
                setSiteInfo(list.get(i), log);
            } catch (Exception e) {
                log.addError("Error set SiteInfo for :" + list.get(i).getId(), e);
                log.addError("SysDto :" + list.get(i));
            }
            mapSystemIndex.put(list.get(i).getId(), list.get(i));

        }
        // link children to their parents, systems without parent are tree roots
        for (int i = 0; i < list.size(); i++) {
            SystemDto dto = list.get(i);

            // A system whose parent id is not in the index is logged. It stays in mapSystemIndex
            // but is neither a root nor anyone's child, so tree printing and child notifications
            // skip it.
            if (dto.getParentSysId() != null && dto.getParentSysId().trim().length() != 0) {
                log.addFine("SpiritSysManag buildSystemTreeAndIndex found parentID '" + dto.getParentSysId() + "'" + " for '" + dto.getId() + "'");
                SystemDto parent = mapSystemIndex.get(dto.getParentSysId());
                try {
                    if (parent == null) {
                        throw new Exception("SpiritSysManag buildSystemTreeAndIndex,  PARENT SYSTEM NOT FOUND for'" + dto + "'");
                    }
                    parent.addChild(dto);
                } catch (Exception e) {
                    log.addError("CATCH THIS ERROR -> " + e.getMessage(), e);
                }
            } else {
                log.addInfo("SpiritSysManag buildSystemTreeAndIndex add root System without parent :" + dto.getId());
                mapSystemTree.put(list.get(i).getId(), list.get(i));
            }
        }
    }


    /**
     * For ON_SITE and ON_SITE_CLONE systems, resolves the PI and XDS domain ids through CfgMapper
     * and looks up every related code table entry in the global code mapper. Any missing entry
     * throws before the map is attached. When all are found, the seven items go into a map set as
     * the system's ext object, each keyed by placeholder name plus table name. Other types are
     * left untouched.
     */
    private void setSiteInfo(SystemDto sysDto, ArchiveLogMessage log) throws Exception {
        CodeMapper mapper = GlobalCodeMapper.getCodeMapper();

        if (sysDto.getType().equals(SpiritSysManag.SYS_ON_SITE)|| 
                sysDto.getType().equals(SpiritSysManag.SYS_ON_SITE_CLONE)) {
            log.addInfo("SpiritSysManag setSiteInfo for :" + sysDto.getId());
            String localDomTrans = CfgMapper.rplc(sysDto.getPiId());


            // pi domain codemapper
            CodeItem localDomCodes = mapper.getDomainItem(localDomTrans);
            if (localDomCodes == null) {
                throw new Exception("setSiteInfo : PIDomain " + sysDto.getPiId() + " not found in TYPE_DomainCodes ");
            }
            CodeItem localIDDomInfo = mapper.getIDDomainInfoItem(localDomTrans);
            if (localIDDomInfo == null) {
                throw new Exception("setSiteInfo : PIDomain " + sysDto.getPiId() + " not found in TYPE_IDDomainInfo ");
            }
            CodeItem localIDDomCodes = mapper.getIDDomain(localDomTrans);
            if (localIDDomCodes == null) {
                throw new Exception("setSiteInfo : PIDomain " + sysDto.getPiId() + " not found in TYPE_IDDomainCodes ");
            }

            // xds domain codemapper
            String xdsDomTrans = CfgMapper.rplc(sysDto.getXdsId());
            CodeItem xdsDomItem = mapper.getXdsDomainItem(xdsDomTrans);
            if (xdsDomItem == null) {
                throw new Exception("setSiteInfo : XdsDomain " + sysDto.getXdsId() + " not found in TYPE_XdsDomains ");
            }
            CodeItem xdsDomCodes = mapper.getDomainItem(xdsDomTrans);
            if (xdsDomCodes == null) {
                throw new Exception("setSiteInfo : XdsDomain " + sysDto.getXdsId() + " not found in TYPE_DomainCodes ");
            }
            CodeItem xdsIDDomInfo = mapper.getIDDomainInfoItem(xdsDomTrans);
            if (xdsIDDomInfo == null) {
                throw new Exception("setSiteInfo : XdsDomain " + sysDto.getXdsId() + " not found in TYPE_IDDomainInfo ");
            }
            CodeItem xdsIDDomCodes = mapper.getIDDomain(xdsDomTrans);
            if (xdsIDDomCodes == null) {
                throw new Exception("setSiteInfo : XdsDomain " + sysDto.getXdsId() + " not found in TYPE_IDDomainCodes ");
            }

            HashMap map = new HashMap();
            map.put("$LOCAL_XDS_DOMXdsDomains", xdsDomItem);
            map.put("$LOCAL_XDS_DOMdomainCodes", xdsDomCodes);
            map.put("$LOCAL_XDS_DOMIDDomainInfo", xdsIDDomInfo);
            map.put("$LOCAL_XDS_DOMIDDomainCodes", xdsIDDomCodes);
            map.put("$LOCAL_PI_DOMdomainCodes", localDomCodes);
            map.put("$LOCAL_PI_DOMIDDomainInfo", localIDDomInfo);
            map.put("$LOCAL_PI_DOMIDDomainCodes", localIDDomCodes);

            sysDto.setExtObj(map);
        } else{
            log.addInfo("SpiritSysManag do NOT setSiteInfo for :" + sysDto.getId()+", no SYS_ON_SITE or SYS_ON_SITE_CLONE....");
        }
    }

    /**
     * Prints each root and its subtree depth-first, with roots in HashMap iteration order.
     */
    public String systemTreeToString() {
        String s = "SystemTree of :" + localSystemDto.getName() +
                " ( " + localSystemDto.getId() + " ) \n";

        Iterator<String> it = mapSystemTree.keySet().iterator();
        while (it.hasNext()) {
            s = systemTreeToString(mapSystemTree.get(it.next()), s, 0);
        }

        return s;
    }

    /**
     * Each level adds three dashes after a fixed leading "-". Depth 0 prints "-Name", depth 1
     * "----Name", depth 2 "-------Name". The child list is null-checked before recursing.
     */
    private String systemTreeToString(SystemDto dto, String s, int c) {
        String line = "";
        for (int i = 0; i < c * 3; i++) {
            line = line + "-";
        }

        s = s + "-" + line + dto.getName() +
                " ( " + dto.getId() + ", h:" + dto.getHost() + ", o:" + dto.getOid() + ", t:" + dto.getType() + " ) \n";

        ArrayList<SystemDto> list = dto.getChildsInMem();
        for (int i = 0; list != null && i < list.size(); i++) {
            s = systemTreeToString(list.get(i), s, c + 1); 
        }
        return s;
    }


    /**
     * Calls getInstance first, so if no instance exists one is built and then emptied at once.
     * Other threads still holding the old reference see empty maps and a null local system
     * afterwards.
     */
    public static void clearInstance(ArchiveLogMessage log) throws Exception {
        log.addInfo("SpiritSysManag clearInstance");
        synchronized (syncObject) {
            getInstance().clear();
        }
    }

    /**
     * Setting instance to null makes the next getInstance build a new object. getLocalSystemDto on
     * the cleared object throws because localSystemDto is null.
     */
    private void clear() {
        mapDomainSystemIndex.clear();
        mapSystemIndex.clear();
        mapSystemTree.clear();
        localSystemDto = null;
        instance = null;
    }

    public static SpiritSysManag getInstance() throws Exception {
        if (instance == null) {
            synchronized (syncObject) {
                // Only the building thread holds the lock while instanceInInit is set, so this is
                // its own call from reInitVHM or the resolver line below.
                if (instanceInInit != null) {
                    return instanceInInit;
                }
                if (instance == null) {
                    Action action = new Action("INIT_SYSTEM");
                    SystemReportDeviceCfg.getInstance();
                    ArchiveLogMessage log = new ArchiveLogMessage(action, "SpiritSysManag instance is null init .. ", "SpiritSystem");
                    // The instance is published only once fully built. If a step throws, none is
                    // kept and the next call builds again.
                    try {
                        instanceInInit = new SpiritSysManag(log);
                        instanceInInit.refreshSystemTreeInMem(log);
                        log.addInfo("set HierarchicalUrlResolver to HierarchicalUrlProvider .........");
                        // getInstance() here returns instanceInInit, because this thread still
                        // holds syncObject while building.
                        HierarchicalUrlProvider.getInstance().setUrlResolver(getInstance().getSystemXdsHelper());
                        instance = instanceInInit;
                    } finally {
                        instanceInInit = null;
                    }
                    // Reached only when the build succeeded; if the build throws, the log message
                    // is never flushed.
                    log.log();
                }
            }
        }
        return instance;
    }

    /**
     * Holds syncObject across clear and rebuild, so other threads calling getInstance wait for the
     * new instance instead of building their own.
     */
    public static void reInit(ArchiveLogMessage log) throws Exception {
        log.addInfo("SpiritSysManag reInit ...");

        synchronized (syncObject) {
            clearInstance(log);
            getInstance();
        }
    }

    /**
     * Throws only after clear; on a live instance the field always holds at least the configured
     * values.
     */
    public SystemDto getLocalSystemDto() throws Exception {
        if (localSystemDto == null) {
            throw new Exception("SpiritSysManag local system not initialized ");
        }
        return localSystemDto;
    }

    /**
     * Returns null for an id that is not indexed.
     */
    public SystemDto getSystem(String sysID) {
        return mapSystemIndex.get(sysID);
    }


    /**
     * Both getters return the live maps, not copies, so callers see changes made by refresh,
     * checkOneSystem and removeSystem.
     */
    public HashMap<String, SystemDto> getMapSystemTree() {
        return mapSystemTree;
    }

    public HashMap<String, SystemDto> getMapSystemIndex() {
        return mapSystemIndex;
    }

    public boolean isLocalSystemInitialzied() {
        return localSystemInitialzied;
    }

    /**
     * Only configures log4j and creates a log message.
     */
    public static void main(String[] args) {
        try {
            // log4j.xml is reread when it changes, checked once a minute.
            DOMConfigurator.configureAndWatch("log4j.xml", FileWatchdog.DEFAULT_DELAY);
           Action action = new Action("test_SYSTEM");
            SystemReportDeviceCfg.getInstance();
            new ArchiveLogMessage(action, "test .. ", "SpiritSystem");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups indexed systems by the fields set in the filter dto. Each non-null filter field is
     * split on commas. A part starting with "=" must match the system's value, a part starting
     * with "!" must not, and any other part only adds to the key. For every part checked, the
     * system's getValue result plus "&" is appended to the group key. For example, a type filter
     * of "=ON_SITE.*" and a host filter of "." put systems with type ON_SITE and host A in one
     * group and those with host B in another.
     */
    HashMap<String, ArrayList<Object>> getSystemGroupForFilter(SystemDto dto, ArchiveLogMessage log, boolean returnSysDto) {
        DtoInfo dtoInfoSys = DtoInfoFacArchive.getInstance().getDtoInfo(SystemDtoHandle.DTO_TYPE);
        // the group map, key is the concatenation of the system values of all filtered fields,
        // value is a list of the matching systems (SystemDto if returnSysDto == true, else their values)
        HashMap<String, ArrayList<Object>> map = new HashMap<String, ArrayList<Object>>();

        String fValue;
        if (log.shouldLog(Level.FINE)) {
            log.addFine("getSystemGroupForFilter, filter :" + dto);
        }
        String matchVal, key, val;
        for (Iterator it = getMapSystemIndex().keySet().iterator(); it.hasNext();) {
            SystemDto sysDto = getMapSystemIndex().get(it.next());
            key = "";
            boolean add = true;
            Object[] values = dto.getValues();
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    fValue = "" + values[i];
                    if (log.shouldLog(Level.FINEST)) {
                        log.addFinest("getSystemGroupForFilter, found filter value :" + dtoInfoSys.getFieldDef(i).getName() + ", value :" + fValue);
                    }
                    // comma separated filter values, '=' must match, '!' must not match
                    String[] filters = fValue.split(",");
                    for (int j = 0; j < filters.length; j++) {
                        matchVal = filters[j].trim();
                        // A null system value becomes the text "null" here, so "!null" style
                        // filters can exclude unset fields.
                        val = sysDto.getDtoValue(i) + "";

                        // String.matches needs the whole value to match. So "=ON_SITE" rejects
                        // ON_SITE_CLONE, while "=ON_SITE.*" accepts both.
                        if (matchVal.startsWith("=")) {
                            if (!val.matches(matchVal.substring(1))) {
                                // filter does not match the system value !
                                if (log.shouldLog(Level.FINEST)) {
                                    log.addFinest("getSystemGroupForFilter, found filter val '" + val + "' does not match matchVal '" + matchVal + "' but filterCfg is equals, do NOT add system for this filter...");
                                }
                                add = false;
                                // The break only leaves this field's parts; add stays false, so
                                // the partly built key is never used.
                                break;
                            }
                        } else if (matchVal.startsWith("!")) {
                            if (val.matches(matchVal.substring(1))) {
                                // filter does match the system value and we have !
                                if (log.shouldLog(Level.FINEST)) {
                                    log.addFinest("getSystemGroupForFilter, found filter val '" + val + "' does match matchVal '" + matchVal + "' but filterCfg is NOT equals, do NOT add system for this filter...");
                                }
                                add = false;
                                break;
                            }
                        }

                        key += sysDto.getValue(i) + "&";
                    }
                }
            }
            if (add) {
                if (log.shouldLog(Level.FINEST)) {
                    log.addFinest("getSystemGroupForFilter, add system '" + sysDto.getId() + "' to groupFilter with ID '" + key + "'");
                }
                ArrayList<Object> list = map.get(key);
                if (list == null) {
                    list = new ArrayList<Object>();
                    map.put(key, list);
                }
                if (returnSysDto) {
                    list.add(sysDto);
                } else {
                    list.add(sysDto.getValues());
                }
            }
        }
        return map;
    }

    public SpiritSysHl7FwHelper getSystemHl7FwHelper() {
        return systemHl7FwHelper;
    }

    public HashMap<String, ArrayList> getMapDomainSystemIndex() {
        return mapDomainSystemIndex;
    }

    public SpiritSysXdsHelper getSystemXdsHelper() {
        return systemXdsHelper;
    }


    /**
     * Does nothing unless the local system is in the index. It then sends one FQ start event to
     * the parent, to the configured backup URL and to each direct child. mapCheckSent holds the
     * URLs already used, so a URL shared by several targets is sent once. It returns without
     * waiting for any thread.
     */
    public void sendFqStartToOther(ArchiveLogMessage log) throws Exception {       
        HashMap<String, Object>  mapCheckSent = new HashMap<String, Object> ();


        if(! isLocalSystemInitialzied()){
            log.addInfo("SysManager -> sendFqStartToOther, LocalSystem NOT initialzied, return .....");
            return;
        }

        // The parent and children come from the tree links, which exist only because the
        // constructor replaced localSystemDto with the indexed object.
        if(localSystemDto.getParentSystem()!=null){            
            log.addInfo("found parentSystem, forward FQStartEvent threaded TO :"+localSystemDto.getParentSystem().toShortString());
            sndFqStartEvent(localSystemDto.getParentSystem().getUrl());
            mapCheckSent.put(localSystemDto.getParentSystem().getUrl(), null);
        }else{
            log.addInfo("NO parentSystem found, do NOT forward FQStartEvent");
        }
        String backupSys =  SystemReportDeviceCfg.getInstance().getSysReportCfgValue("General","SysBackupUrl");
        // The "NO backupSys" message is also logged when the backup URL equals the parent URL
        // already sent.
        if(backupSys!=null && backupSys.trim().length()>0 && ! mapCheckSent.containsKey(backupSys)){
            log.addInfo("found backupSys, forward FQStartEvent threaded TO :"+backupSys);
            sndFqStartEvent(backupSys);
            mapCheckSent.put(backupSys, null);            
        } else{
            log.addInfo("NO backupSys found, do NOT forward FQStartEvent");
        }

        ArrayList<SystemDto> sysDto = localSystemDto.getChildsInMem();
        for(int i=0; i < sysDto.size(); i++){
            if(! mapCheckSent.containsKey(sysDto.get(i).getUrl())){
                log.addInfo("found childSystem, forward FQStartEvent threaded TO :"+sysDto.get(i).toShortString());
                sndFqStartEvent(sysDto.get(i).getUrl());
                mapCheckSent.put(sysDto.get(i).getUrl(), null);
            }
        }

    }


    /**
     * Starts one unmanaged thread per target. The thread appends a fixed WADO path and query to
     * the base URL and sends an HTTP request through SysReportHandler. Success or failure is only
     * logged through sysLog with the elapsed milliseconds, and nothing is returned to the caller.
     * If the URL cannot be built, the error line shows null as the target.
     */
    private void sndFqStartEvent(String url){
        final String myUrl = url;
        Thread td = new Thread() {
            @Override
            public void run() {
                URL url = null;
                long stop = System.currentTimeMillis();
                try {
                    String u = myUrl+"/SpiritWADO/wado?requestType=FQ&contentType=fq/clErrStat_Research";
                    url = new URL(u);
                    sysLog.info("forward FqStartEvent TO :"+url);
                    SysReportHandler.sendHttp("SysManag-sndFqStartEvent", url, null);
                    sysLog.info("forward TO "+url+" FqStartEvent SUCCESS !, done in :"+(System.currentTimeMillis() - stop));
                } catch (Exception e) {
                    sysLog.error("forward TO "+url+" FqStartEvent FAILED !, done in :"+(System.currentTimeMillis() - stop));
                    sysLog.error(e);
                }
            }
        };
        td.start();         
    }

}
