/*
 * Serializable holder pairing a device id with its lock-enabled status; SyncRunner builds one per
 * qualifying realtime record and the list goes to the mapper's batch update.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled.pojo;

import java.io.Serializable;

public class NrvpRedundant implements Serializable {
    String did;
    /**
     * SyncRunner only fills this with 0 or 1, parsed from field 2959 of the realtime JSON.
     */
    int lockEnableStatus;

    public NrvpRedundant() {
    }

    public NrvpRedundant(String did, int lockEnableStatus) {
        this.did = did;
        this.lockEnableStatus = lockEnableStatus;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getLockEnableStatus() {
        return lockEnableStatus;
    }

    public void setLockEnableStatus(int lockEnableStatus) {
        this.lockEnableStatus = lockEnableStatus;
    }
}
