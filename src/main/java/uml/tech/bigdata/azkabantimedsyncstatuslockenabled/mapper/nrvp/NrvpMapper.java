/*
 * MyBatis mapper routed to the data source named nrvp by the DS annotation; LockServiceImpl hands
 * it the whole list collected by SyncRunner, bound as the parameter named list.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled.mapper.nrvp;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.azkabantimedsyncstatuslockenabled.pojo.NrvpRedundant;

@Component
@DS("nrvp")
public interface NrvpMapper {

    /**
     * 更新在线设备的lock_enabled信息
     */
    void updateLockEnable(@Param("list") List<NrvpRedundant> lockEnabless);
}
