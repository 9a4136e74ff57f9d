package com.github.nortatec.cache.timeout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <b>使用超时缓存</b><br>
 * <b>放入缓存时，若缓存对象数量达到指定缓存数量limitSize，就先清理过期对象，并按pruneStrategy淘汰一个缓存对象</b>
 *
 * @param <K> Key的数据类型
 * @param <V> Value的数据类型
 */
public class TimeoutCache<K, V> {

    private final PruneStrategy pruneStrategy;

    private final int limitSize;

    private final long defaultTimeoutMilli;

    private final long pruneTimeoutInterval;

    /**
     * 缓存数量达到limitSize时淘汰缓存对象的策略
     */
    public enum PruneStrategy {
        /**
         * 先进先出算法
         */
        FIFO,

        /**
         * The least Frequently Used (LFU) caching algorithm requires keeping track of the frequency of use for each entry within the cache.
         * Upon reaching maximum capacity, the entry having the least number of uses it removed from the cache first.
         * However, this does not address changes in usage over time.
         * An entry which was frequently utilized at some point in time may stick around for quite a while even after it is not being used anymore.
         * Additionally, new entries with a very low number of uses will be quickly removed.
         */
        LFU
    }

    /**
     * CacheItem is the basic object in {@link TimeoutCache},it is used for wrapper the real value. the createTime will be compare to calculate
     * the total life time.
     *
     * @param <K2> Key of Value
     * @param <V2> the value of the cache item
     */
    class CacheItem<K2, V2> implements Comparable<CacheItem<K2, V2>> {

        final K2 key;

        final V2 value;

        /**
         * 创建时间
         */
        long createTime;

        /**
         * The time to life ,if the time to live is 0 ,then this cacheIitem will be kept eternally
         */
        long ttl;

        CacheItem(K2 key, V2 value, long ttl) {
            this.key = key;
            this.value = value;
            this.ttl = ttl;
            this.createTime = System.currentTimeMillis();
        }

        AtomicLong accessCount = new AtomicLong(0);

        boolean isExpired() {
            // A ttl of 0 never expires. The comparison is strict, so with createTime 1000 and ttl
            // 500 the item is still live at 1500 and expired at 1501. A negative ttl passed
            // straight to put makes the item expired at once.
            return ttl != 0
                && (createTime + ttl) <
                System.currentTimeMillis();

        }

        V2 getItem() {
            // Each successful get counts toward LFU eviction.
            accessCount.incrementAndGet();
            return value;
        }

        @Override
        public int compareTo(CacheItem<K2, V2> o) {
            // Orders items by createTime with the newer ones first.
            return (int) (o.createTime - this.createTime);
        }
    }

    /**
     * Builder is used for construct {@code TimeoutCache}
     */
    public static class Builder {

        /**
         * Builder defaults are LFU, no size limit and no timeout, with a 3000 ms prune interval;
         * the constructors use 30000 ms instead.
         */
        private PruneStrategy pruneStrategy = PruneStrategy.LFU;

        private int limitSize = 0;

        private long defaultTimeout = 0L;

        private long pruneTimeoutInterval = 3000L;

        public Builder pruneStrategy(PruneStrategy pruneStrategy) {
            this.pruneStrategy = pruneStrategy;
            return this;
        }

        public Builder limitSize(int limitSize) {
            this.limitSize = limitSize;
            return this;
        }

        public Builder defaultTimeout(long defaultTimeout) {
            this.defaultTimeout = defaultTimeout;
            return this;
        }

        public Builder pruneTimeoutInterval(long pruneTimeoutInterval) {
            this.pruneTimeoutInterval = pruneTimeoutInterval;
            return this;
        }

        public <K2, V2> TimeoutCache<K2, V2> build() {
            return new TimeoutCache<K2, V2>(limitSize, defaultTimeout, pruneTimeoutInterval, pruneStrategy);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 缓存容器map
     */
    private final Map<K, CacheItem<K, V>> cacheMap = new ConcurrentHashMap<K, CacheItem<K, V>>();

    /**
     * 操作缓存容器map的锁管理器
     */
    private final ConcurrentHashMap<K, ReentrantReadWriteLock> lockMap = new ConcurrentHashMap<K, ReentrantReadWriteLock>();

    /**
     * 缓存容器管理器，通过该管理器保证缓存容器于并发时的线程安全
     */
    private final ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock();

    /**
     * 清理超时缓存定时器
     */
    private Timer pruneTimer;

    /**
     * 生成一个新的{@code TimeoutCache}， limitSize设置为0,表示不设置缓存对象的最大数量，
     * defaultTimeoutMilli设置为0，表示缓存对象不会超时
     */
    public TimeoutCache() {
        this(0, 0, 30 * 1000L, PruneStrategy.LFU);
    }

    /**
     * 生成一个新的{@code TimeoutCache}
     *
     * @param defaultTimeoutMilli 默认缓存对象有效时间(毫秒) ，即Timeout , 小于1时不会超时
     */
    public TimeoutCache(long defaultTimeoutMilli) {
        this(0, defaultTimeoutMilli, 30 * 1000L, PruneStrategy.LFU);
    }

    /**
     * 生成一个新的{@code TimeoutCache}
     *
     * @param limitSize             最大缓存对象数，当小于 1 时不限制
     * @param defaultTimeoutMilli   默认缓存对象有效时间(毫秒) ，即Timeout , 小于1时不会超时
     * @param pruneTimeoutInterval  prune timeout cache interval
     * @param pruneStrategy         the pruneStrategy used to prune cache item
     */
    public TimeoutCache(int limitSize, long defaultTimeoutMilli,
                        long pruneTimeoutInterval, PruneStrategy pruneStrategy) {
        // Values below 1 become 0, which isFull reads as "no size limit".
        this.limitSize = limitSize < 1 ? 0 : limitSize;
        // Values below 1 become 0, which isExpired reads as "never expires".
        this.defaultTimeoutMilli = defaultTimeoutMilli < 1 ? 0 : defaultTimeoutMilli;
        this.pruneStrategy = null == pruneStrategy ? PruneStrategy.LFU : pruneStrategy;
        // The prune interval is kept positive for Timer. With no timeout it defaults to 30000 ms;
        // with defaultTimeout 5000 and interval 0, pruning runs every 5000 ms.
        if (this.defaultTimeoutMilli == 0) {
            this.pruneTimeoutInterval = pruneTimeoutInterval < 1
                ? 30 * 1000L : pruneTimeoutInterval;
        } else {
            this.pruneTimeoutInterval = pruneTimeoutInterval < 1
                ? this.defaultTimeoutMilli : pruneTimeoutInterval;
        }
        schedulePrune(this.pruneTimeoutInterval);
    }

    /**
     * 返回最大缓存对象的数量
     *
     * @return 最大缓存对象的数量 ,如果数量小于1时，则认为不设置缓存对象最大数量
     */
    public int getLimitSize() {
        return limitSize;
    }

    /**
     * 返回当前缓存对象的数量
     *
     * @return 当前缓存对象的数量
     */
    public int getCacheSize() {
        return cacheMap.size();
    }

    /**
     * 返回缓存对象默认有效时间
     *
     * @return 缓存对象默认有效时间，如果缓存对象超时为0，则缓存对象永久有效
     */
    public long getDefaultTimeoutMilli() {
        return defaultTimeoutMilli;
    }

    /**
     * returns the interval used by timeout prune task
     *
     * @return prune timeout eache item time interval
     */
    public long getPruneTimeoutInterval() {
        return pruneTimeoutInterval;
    }

    /**
     * 开启超时清理定时器
     */
    private void schedulePrune(long pruneTimeoutInterval) {
        // Cancelling the previous timer keeps at most one prune task running.
        if (pruneTimer != null) {
            pruneTimer.cancel();
        }
        // A daemon timer thread ends with the program instead of keeping the JVM alive.
        pruneTimer = new Timer(true);
        // The first run comes one interval after scheduling, and runs then repeat at that
        // interval.
        pruneTimer.schedule(new PruneTask<K, V>(this), pruneTimeoutInterval, pruneTimeoutInterval);
    }

    /**
     * The prune task holds its cache only weakly, so a cache that its program drops can be
     * collected; the task then cancels itself and the timer thread ends.
     */
    private static class PruneTask<K, V> extends TimerTask {

        private final WeakReference<TimeoutCache<K, V>> cacheRef;

        PruneTask(TimeoutCache<K, V> cache) {
            this.cacheRef = new WeakReference<TimeoutCache<K, V>>(cache);
        }

        @Override
        public void run() {
            TimeoutCache<K, V> cache = cacheRef.get();
            if (cache == null) {
                cancel();
            } else {
                cache.pruneCache(false);
            }
        }
    }

    /**
     * With limitSize 3 and 3 items held, the next put evicts one item first, even when that put
     * only replaces an existing key.
     */
    private boolean isFull() {
        return limitSize != 0 && limitSize <= getCacheSize();
    }

    /**
     * 根据指定的key获取锁,访问对应数据的加锁粒度控制到key级别
     * @param key 需要获取锁的key
     * @return 控制访问key对应数据的锁对象
     */
    private ReentrantReadWriteLock getLock(K key) {
        // This fast path avoids synchronizing when a lock for the key already exists.
        ReentrantReadWriteLock lock = lockMap.get(key);
        if (lock != null) {
            return lock;
        }

        //采用双重检查+锁的设计保证多个线程获取的lock是同一个实例对象
        synchronized (lockMap) {
            lock = lockMap.get(key);
            if (lock != null) {
                return lock;
            }
            lock = new ReentrantReadWriteLock();
            lockMap.put(key, lock);
            return lock;
        }
    }

    /**
     * 取缓存
     *
     * @param key 缓存对象标识
     * @return 返回对应缓存对象，如果缓存对象不存在或者过期，则返回空
     */
    public V get(K key) {
        // The global read lock lets any number of get and put calls run together, while pruneCache
        // and clear take the global write lock to shut them all out.
        ReentrantReadWriteLock.ReadLock globalReadLock = globalLock.readLock();
        globalReadLock.lock();

        ReentrantReadWriteLock lock = getLock(key);
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        readLock.lock();
        try {
            CacheItem<K, V> cacheItem = cacheMap.get(key);
            if (cacheItem == null) {
                return null;
            }

            if (cacheItem.isExpired()) {
                cacheMap.remove(key);
                return null;
            } else {
                return cacheItem.getItem();
            }
        } finally {
            globalReadLock.unlock();
            readLock.unlock();
        }
    }

    /**
     * 放入缓存,缓存对象超时时间（defaultTimeoutMilli）到达时自动移除缓存对象或者再次访问时移除
     *
     * @param key   缓存对象标识
     * @param value 缓存对象值
     */
    public void put(K key, V value) {
        put(key, value, defaultTimeoutMilli);
    }

    /**
     * 放入缓存,缓存对象将在指定的超时时间到达时自动移除缓存对象或者再次访问时移除
     *
     * @param key     缓存对象标识
     * @param value   缓存对象值
     * @param timeout 缓存对象的超时时间，如果超时时间为0，表示缓存对象为永久有效
     */
    public void put(K key, V value, long timeout) {
        // pruneCache takes the global write lock, and a ReentrantReadWriteLock read lock cannot be
        // upgraded to a write lock, so pruning must finish before the global read lock below is
        // taken.
        if (isFull()) {
            pruneCache(true);
        }
        ReentrantReadWriteLock.ReadLock globalReadLock = globalLock.readLock();
        globalReadLock.lock();

        ReentrantReadWriteLock lock = getLock(key);
        ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // A new CacheItem resets both createTime and accessCount for a replaced key.
            cacheMap.put(key, new CacheItem<K, V>(key, value, timeout));
        } finally {
            globalReadLock.unlock();
            writeLock.unlock();
        }
    }

    /**
     * 移除缓存
     *
     * @param key 缓存对象标识
     */
    public void remove(K key) {
        ReentrantReadWriteLock.ReadLock globalReadLock = globalLock.readLock();
        globalReadLock.lock();

        ReentrantReadWriteLock lock = getLock(key);
        ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            cacheMap.remove(key);
        } finally {
            globalReadLock.unlock();
            writeLock.unlock();
        }
    }

    /**
     * 清除超时缓存，清理策略：首先清除过期对象，在超出缓存对象个数时，再按设置的pruneStrategy淘汰缓存对象
     */
    protected void pruneCache(boolean enabledStrategy) {
        ReentrantReadWriteLock.WriteLock writeLock = globalLock.writeLock();
        writeLock.lock();
        try {
            //if is enabledStrategy is true,it will use the pruneStrategy, otherwise it will only remove the expire cache items.
            if (enabledStrategy && null != pruneStrategy) {

                switch (pruneStrategy) {
                    case FIFO:
                        pruneCacheByFIFO();
                        break;

                    case LFU:
                        pruneCacheByLFU();
                        break;

                }
            } else {
                // The scheduled task passes false here, so timed runs remove only expired items
                // and never evict by strategy.
                pruneCacheByTimeout(null);
                // get, put and remove take a key lock only while holding the global read lock, so
                // under the write lock no key lock is in use and those of keys no longer held can
                // go. Only the timed runs do this, which keeps it off the path of a full put.
                lockMap.keySet().retainAll(cacheMap.keySet());
            }

        } finally {
            writeLock.unlock();
        }
    }

    /**
     * using least-frequently-used algorithm prune the cache
     */
    private int pruneCacheByLFU() {
        CacheItem<K, V> leastAccessCacheItem = null;
        for (CacheItem<K, V> cacheItem : cacheMap.values()) {
            if (null == cacheItem) {
                continue;
            }
            // The strict comparison keeps the first item seen among equal counts, so ties follow
            // map iteration order.
            if (null == leastAccessCacheItem || leastAccessCacheItem.accessCount.get() > cacheItem.accessCount.get()) {
                leastAccessCacheItem = cacheItem;
            }
        }
        // A single pass removes the chosen victim together with every expired item. It returns how
        // many were removed, and returns 0 on an empty map.
        return pruneCacheByTimeout(leastAccessCacheItem);
    }

    /**
     * using first-in-first-output algorithm prune the cache
     */
    private int pruneCacheByFIFO() {
        CacheItem<K, V> firstCacheItem = null;
        for (CacheItem<K, V> cacheItem : cacheMap.values()) {
            if (null == cacheItem) {
                continue;
            }
            // The oldest createTime is evicted, and ties keep the first item seen.
            if (null == firstCacheItem || firstCacheItem.createTime > cacheItem.createTime) {
                firstCacheItem = cacheItem;
            }
        }
        return pruneCacheByTimeout(firstCacheItem);
    }

    private int pruneCacheByTimeout(CacheItem<K, V> readyRemoveCacheItem) {
        int removeCount = 0;
        Iterator<CacheItem<K, V>> values = cacheMap.values().iterator();
        while (values.hasNext()) {
            CacheItem<K, V> cacheItem = values.next();
            // CacheItem does not override equals, so this matches only the exact chosen instance.
            // With a null argument, only expired items are removed.
            if (null != cacheItem && (cacheItem.equals(readyRemoveCacheItem) || cacheItem.isExpired())) {
                // Removing through the iterator keeps the map iteration valid while entries
                // are dropped.
                values.remove();
                ++removeCount;
            }
        }
        return removeCount;
    }

    /**
     * 清除所有缓存对象
     */
    public void clear() {
        // The global write lock waits for every in-flight get and put before the map is emptied.
        ReentrantReadWriteLock.WriteLock writeLock = globalLock.writeLock();
        writeLock.lock();
        try {
            cacheMap.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 批量清除缓存对象
     *
     * @param keyPattern 根据key正则表达式批量清除
     */
    public void clear(String keyPattern) {
        ReentrantReadWriteLock.WriteLock writeLock = globalLock.writeLock();
        writeLock.lock();
        try {
            if (!cacheMap.isEmpty()) {
                // Keys are collected first and removed afterwards, outside the entrySet loop.
                List<K> removeKeys = new ArrayList<K>();
                for (Map.Entry<K, CacheItem<K, V>> entry : cacheMap.entrySet()) {
                    // Only String keys are tested. matches needs the whole key to match, so
                    // "user.*" matches "user1" but not "olduser1".
                    if (entry.getKey() instanceof String && entry.getKey().toString().matches(keyPattern)) {
                        removeKeys.add(entry.getKey());
                    }
                }
                if (!removeKeys.isEmpty()) {
                    for (K key : removeKeys) {
                        cacheMap.remove(key);
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

}
