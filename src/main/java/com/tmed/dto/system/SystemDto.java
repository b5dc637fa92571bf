/*
 * Holds one system row as an Object array, read and written by index by DtoConnect and
 * DtoSqlFetcher and by name through typed getters and setters, plus a parent link and child list
 * that form the in-memory system tree.
 */
package com.tmed.dto.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A system (data object type 47). Its values are kept in one array in the field order of
 * DtoInfoFacArchive's type 47; parent and children are links in memory only.
 */
public class SystemDto {
    /**
     * The indices follow DtoInfoFacArchive's field names; a change to one needs the same change in
     * the other.
     */
    private static final int PK = 0, ID = 1, NAME = 2, DSC = 3, TYPE = 4, HOST = 5, OID = 6, URL = 7,
            XDS_ID = 8, PI_ID = 9, HC_ID = 10, PARENT_SYS_ID = 11, LAST_UPD = 12;
    private Object[] values = new Object[13];
    private SystemDto parentSystem;
    private ArrayList<SystemDto> childsInMem = new ArrayList<SystemDto>();
    private Object extObj;

    public Object[] getValues() {
        // The live array, not a copy; DtoConnect binds it directly, so changes made through
        // setters show in the next write.
        return values;
    }

    public Object getDtoValue(int i) {
        return values[i];
    }

    public Object getValue(int i) {
        return values[i];
    }

    public void setDtoValueFast(int i, Object value) {
        values[i] = value;
    }

    /**
     * Copies the other's values; with onlyNotNull, its null values leave ours as they are.
     */
    public void mergeValues(SystemDto other, boolean onlyNotNull) {
        for (int i = 0; i < values.length; i++) {
            // Example: ours has name "a", theirs name null and id "X"; with onlyNotNull true the
            // name stays "a" and id becomes "X", with false the name becomes null. The pk is
            // copied like any other slot.
            if (other.values[i] != null || !onlyNotNull) {
                values[i] = other.values[i];
            }
        }
    }

    public String getPk() {
        // Each typed getter casts its slot, so a value of another type there throws
        // ClassCastException.
        return (String) values[PK];
    }

    public void setPk(String pk) {
        values[PK] = pk;
    }

    public String getId() {
        return (String) values[ID];
    }

    public void setId(String id) {
        values[ID] = id;
    }

    public String getName() {
        return (String) values[NAME];
    }

    public void setName(String name) {
        values[NAME] = name;
    }

    public void setDsc(String dsc) {
        values[DSC] = dsc;
    }

    public String getType() {
        return (String) values[TYPE];
    }

    public void setType(String type) {
        values[TYPE] = type;
    }

    public String getHost() {
        return (String) values[HOST];
    }

    public void setHost(String host) {
        values[HOST] = host;
    }

    public String getOid() {
        return (String) values[OID];
    }

    public void setOid(String oid) {
        values[OID] = oid;
    }

    public String getUrl() {
        return (String) values[URL];
    }

    public void setUrl(String url) {
        values[URL] = url;
    }

    public String getXdsId() {
        return (String) values[XDS_ID];
    }

    public void setXdsId(String xdsId) {
        values[XDS_ID] = xdsId;
    }

    public String getPiId() {
        return (String) values[PI_ID];
    }

    public void setPiId(String piId) {
        values[PI_ID] = piId;
    }

    public void setHcId(String hcId) {
        values[HC_ID] = hcId;
    }

    public String getParentSysId() {
        return (String) values[PARENT_SYS_ID];
    }

    public Date getLastUpd() {
        return (Date) values[LAST_UPD];
    }

    public void setLastUpd(Date lastUpd) {
        values[LAST_UPD] = lastUpd;
    }

    public void addChild(SystemDto child) {
        // Links both ways: the child's parentSystem points back here, so getParentSystem walks up
        // what addChild built.
        childsInMem.add(child);
        child.parentSystem = this;
    }

    public SystemDto getParentSystem() {
        return parentSystem;
    }

    public ArrayList<SystemDto> getChildsInMem() {
        // The live list; a child added to it directly gets no parent link.
        return childsInMem;
    }

    public void setExtObj(Object extObj) {
        this.extObj = extObj;
    }

    public String toShortString() {
        // Gives "name ( id, url )", e.g. "n ( P, u )" for name n, id P and url u.
        return getName() + " ( " + getId() + ", " + getUrl() + " )";
    }

    @Override
    public String toString() {
        // extObj is appended only when set, so plain rows print just their array.
        return "SystemDto " + Arrays.toString(values) + (extObj == null ? "" : ", ext " + extObj);
    }
}
