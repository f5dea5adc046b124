/*
 * Holds the Redis key names, the realtime field id and the multiGet chunk size that SyncRunner
 * uses.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled.util;

public class Constant {
    public static final Integer BATCH_SIZE = 10000;
    public static final String FARM_SESSION = "farm:session";
    public static final String FARM_SESSION_OFFSET = "farm:session:offset";
    public static final String FARM_SESSION_OFFSET_LOCK_ENABLED_KEY = "lockenabled";
    /**
     * StrUtil.format fills {} with the device id, e.g. id abc gives farm:realtime:abc.
     */
    public static final String FARM_REALTIME_PREFIX = "farm:realtime:{}";
    public static final String F2959 = "2959";
}
