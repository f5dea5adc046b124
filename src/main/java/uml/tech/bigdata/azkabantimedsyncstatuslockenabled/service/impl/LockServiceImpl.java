/*
 * Applies the whole lock-status list through one NrvpMapper call inside a Spring transaction.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled.service.impl;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uml.tech.bigdata.azkabantimedsyncstatuslockenabled.mapper.nrvp.NrvpMapper;
import uml.tech.bigdata.azkabantimedsyncstatuslockenabled.pojo.NrvpRedundant;
import uml.tech.bigdata.azkabantimedsyncstatuslockenabled.service.LockService;

@Service
public class LockServiceImpl implements LockService {

    final NrvpMapper nrvpMapper;

    public LockServiceImpl(NrvpMapper nrvpMapper) {
        this.nrvpMapper = nrvpMapper;
    }

    /**
     * rollbackFor covers checked exceptions as well, so any exception from the batch update rolls
     * back the whole call; the transaction applies because SyncRunner calls this through the
     * injected LockService bean.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLockStatus(List<NrvpRedundant> lockEnabless) {
        nrvpMapper.updateLockEnable(lockEnabless);
    }
}
