/*
 * Runs once at startup as a one-shot sync from Redis to the database. It reads a window length in
 * minutes from a Redis hash and selects device ids from the farm:session sorted set whose scores
 * fall between that many minutes ago and now. It then fetches each device's realtime JSON string
 * in chunks and keeps the devices whose field 2959 is "0" or "1". The kept list goes through
 * LockService to a transactional batch update, after which the JVM exits with status 0.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.CommandLineRunner;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.azkabantimedsyncstatuslockenabled.pojo.NrvpRedundant;
import uml.tech.bigdata.azkabantimedsyncstatuslockenabled.service.LockService;

import static uml.tech.bigdata.azkabantimedsyncstatuslockenabled.util.Constant.*;

@Component
public class SyncRunner implements CommandLineRunner {

    Log log = LogFactory.get();

    final StringRedisTemplate stringRedisTemplate;

    final LockService lockService;

    HashOperations<String, String, String> hashOperations;

    ObjectMapper objectMapper = new ObjectMapper();

    public SyncRunner(StringRedisTemplate stringRedisTemplate, LockService lockService) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.hashOperations = stringRedisTemplate.opsForHash();
        this.lockService = lockService;
    }

    @Override
    public void run(String... args) throws Exception {
        // 计算偏移量
        int offset = -5;
        // The window comes from hash farm:session:offset, field lockenabled, and is negated so the
        // offset points into the past, e.g. "10" gives -10 minutes; if the field is empty or not
        // numeric, the default of 5 minutes back stays.
        String lockOffset = hashOperations.get(FARM_SESSION_OFFSET, FARM_SESSION_OFFSET_LOCK_ENABLED_KEY);
        if (ObjectUtil.isNotEmpty(lockOffset) && NumberUtil.isNumber(lockOffset)) {
            offset = -Integer.parseInt(lockOffset);
        }
        // 获取在线设备列表
        Set<String> onlines = stringRedisTemplate.opsForZSet().rangeByScore(FARM_SESSION, DateUtil.date().offset(DateField.MINUTE, offset).getTime(), DateUtil.date().getTime());
        // 获取设备的关键字信息
        List<String> keys = Collections.synchronizedList(new ArrayList<>());
        // The list is synchronized because the parallel stream adds from several threads; the
        // resulting key order is arbitrary, which does no harm since each JSON carries its own
        // did.
        onlines.parallelStream().forEach(did -> {
            keys.add(StrUtil.format(FARM_REALTIME_PREFIX, did));
        });
        // 按关键字批量读取实时信息
        List<String> realtimeInfo = new ArrayList<>();
        // Large key sets are fetched in chunks of BATCH_SIZE, e.g. 25000 keys become multiGet
        // calls of 10000, 10000 and 5000, with results appended in chunk order.
        if(keys.size() > BATCH_SIZE){
            List<List<String>> split = ListUtil.split(keys, BATCH_SIZE);
            for(int i = 0; i < split.size(); i++){
                realtimeInfo.addAll(stringRedisTemplate.opsForValue().multiGet(split.get(i)));
            }
        }else {
            realtimeInfo = stringRedisTemplate.opsForValue().multiGet(keys);
        }
        // json转map
        List<NrvpRedundant> lockEnabless = Collections.synchronizedList(new ArrayList<>());
        realtimeInfo.parallelStream().forEach(realtime -> {
            // multiGet returns null for keys that do not exist, and this check skips those
            // entries.
            if (ObjectUtil.isNotEmpty(realtime)) {
                try {
                    // The shared objectMapper parses each value as a string map; a value that does
                    // not parse is caught below and only that entry is dropped.
                    Map<String, String> realtimeMap = objectMapper.readValue(realtime, new TypeReference<Map<String, String>>() {
                    });
                    // Only the exact strings "1" and "0" pass, so parseInt cannot fail; the id
                    // comes from the JSON's did field, not from the Redis key.
                    if (realtimeMap.containsKey(F2959) && (realtimeMap.get(F2959).equals("1") || realtimeMap.get(F2959).equals("0"))) {
                        lockEnabless.add(new NrvpRedundant(realtimeMap.get("did"), Integer.parseInt(realtimeMap.get(F2959))));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 更新数据
        if (CollUtil.isNotEmpty(lockEnabless)) {
            // Skipped when nothing qualified, so the mapper is never called with an empty list.
            lockService.updateLockStatus(lockEnabless);
        }
        log.info("同步完成");
        // Ends the process with status 0 after the single run; an exception thrown earlier skips
        // this and propagates out of run.
        System.exit(0);
    }
}
