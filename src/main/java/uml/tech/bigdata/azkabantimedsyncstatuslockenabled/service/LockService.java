/*
 * Contract for applying the collected lock-status list to storage, implemented by LockServiceImpl.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled.service;

import java.util.List;

import uml.tech.bigdata.azkabantimedsyncstatuslockenabled.pojo.NrvpRedundant;

public interface LockService {

    void updateLockStatus(List<NrvpRedundant> lockEnabless);
}
