/*
 * JUnit tests for TimeoutCache: each test builds its own cache with the builder or a constructor
 * and checks it through put, get, remove, clear and the size and setting getters. Tests that
 * depend on time sleep well past a timeout before they read. Two tests use the collected helper,
 * which drops the last strong reference and polls a WeakReference. One checks that the cache lets
 * go of a removed key, the other that an unreferenced cache can be collected.
 */
package com.github.nortatec.cache.timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimeoutCacheTest {

    @Test
    public void putThenGetGivesTheValueAndAMissingKeyGivesNull() {
        TimeoutCache<String, String> cache = TimeoutCache.builder().build();
        cache.put("a", "A");

        assertEquals("A", cache.get("a"));
        assertNull(cache.get("missing"));
    }

    @Test
    public void anItemIsGoneOnGetAfterItsOwnTimeoutAndTimeoutZeroNeverExpires() throws InterruptedException {
        TimeoutCache<String, String> cache = new TimeoutCache<String, String>(60000L);
        cache.put("short", "S", 100L);
        // A timeout of 0 is expected to mean the item never expires.
        cache.put("forever", "F", 0L);
        Thread.sleep(500);

        assertNull(cache.get("short"));
        // Only one item is counted after the get, so the expired get is expected to have removed
        // short, not just hidden it.
        assertEquals(1, cache.getCacheSize());
        assertEquals("F", cache.get("forever"));
    }

    @Test
    public void removeDropsOneKeyAndKeepsTheRestAndTheCacheLetsTheKeyGo() throws InterruptedException {
        TimeoutCache<Object, String> cache = TimeoutCache.builder().pruneTimeoutInterval(20L).build();
        // A fresh Object is used as the key, so only the cache and this test can hold it.
        Object key = new Object();
        WeakReference<Object> keyRef = new WeakReference<Object>(key);
        cache.put(key, "A");
        cache.put("b", "B");

        cache.remove(key);

        assertNull(cache.get(key));
        assertEquals("B", cache.get("b"));
        // With the local reference gone, the cache is the only possible holder, so a successful
        // collection shows that remove released the key.
        key = null;
        assertTrue(collected(keyRef));
    }

    @Test
    public void clearEmptiesTheCacheAndClearByPatternMatchesWholeStringKeysOnly() {
        TimeoutCache<Object, String> cache = new TimeoutCache<Object, String>();
        cache.put("user1", "U");
        cache.put("olduser1", "O");
        cache.put(7, "N");

        // olduser1 survives because the pattern must match the whole key, and the Integer key 7 is
        // not matched at all.
        cache.clear("user.*");

        assertNull(cache.get("user1"));
        assertEquals("O", cache.get("olduser1"));
        assertEquals("N", cache.get(7));

        cache.clear();

        assertEquals(0, cache.getCacheSize());
    }

    @Test
    public void aNullStrategyEvictsTheLeastGotItemByLfu() {
        // Arguments are limit, default timeout, prune interval and strategy, the same order the
        // getters check in valuesBelowOneAreReadAsTheDefaults; null is expected to fall back to
        // LFU.
        TimeoutCache<String, String> cache = new TimeoutCache<String, String>(2, 0L, 60000L, null);
        cache.put("a", "A");
        cache.put("b", "B");
        // This get gives a one use and b none, so b is the least used when c goes over the limit
        // of 2.
        cache.get("a");

        cache.put("c", "C");

        assertEquals(2, cache.getCacheSize());
        assertNull(cache.get("b"));
        assertEquals("A", cache.get("a"));
    }

    @Test
    public void fifoEvictsTheOldestItemAndExpiredItemsInTheSamePass() throws InterruptedException {
        TimeoutCache<String, String> cache = TimeoutCache.builder().limitSize(3)
                .pruneTimeoutInterval(60000).pruneStrategy(TimeoutCache.PruneStrategy.FIFO).build();
        cache.put("a", "A");
        Thread.sleep(20);
        cache.put("b", "B");
        Thread.sleep(20);
        cache.put("x", "X", 100);
        // a now has a use, yet FIFO is still expected to evict it as the oldest, which tells FIFO
        // apart from LFU.
        cache.get("a");
        Thread.sleep(500);

        // This put makes four items against a limit of 3 while x has expired; the expected size of
        // 2 means one pass removed both x and a.
        cache.put("c", "C");

        assertEquals(2, cache.getCacheSize());
        assertNull(cache.get("a"));
        assertEquals("B", cache.get("b"));
        assertEquals("C", cache.get("c"));
    }

    @Test
    public void threadsPuttingDistinctKeysAtOnceKeepEveryKey() throws InterruptedException {
        final TimeoutCache<String, Integer> cache = new TimeoutCache<String, Integer>();
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads of 50000 distinct keys each give the 200000 checked after every join.
        for (int t = 0; t < 4; t++) {
            final int thread = t;
            threads.add(new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 50000; i++) {
                        cache.put("k" + thread + "-" + i, i);
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }

        assertEquals(200000, cache.getCacheSize());
    }

    @Test
    public void theTimerRemovesExpiredItemsByItselfAndKeepsLiveOnesAndLetsADroppedCacheGo() throws InterruptedException {
        // short gets the 100 ms default timeout, and no get touches it, so only pruning on the 100
        // ms interval can remove it.
        TimeoutCache<String, String> cache = TimeoutCache.builder().defaultTimeout(100L)
                .pruneTimeoutInterval(100L).build();
        cache.put("short", "S");
        cache.put("live", "L", 60000L);

        long deadline = System.currentTimeMillis() + 10000L;
        // The test polls for up to ten seconds rather than sleeping a fixed time, since the exact
        // moment the timer runs is not fixed.
        while (cache.getCacheSize() > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        assertEquals(1, cache.getCacheSize());
        assertEquals("L", cache.get("live"));
        WeakReference<Object> cacheRef = new WeakReference<Object>(cache);
        cache = null;
        assertTrue(collected(cacheRef));
    }

    @Test
    public void valuesBelowOneAreReadAsTheDefaults() {
        // A limit of 0 means no limit (all three puts stay), a negative default timeout reads as
        // 0, and a prune interval of 0 falls back to 30000 ms.
        TimeoutCache<String, String> none = new TimeoutCache<String, String>(0, -5L, 0L, null);
        assertEquals(0, none.getLimitSize());
        assertEquals(0L, none.getDefaultTimeoutMilli());
        assertEquals(30000L, none.getPruneTimeoutInterval());
        none.put("a", "A");
        none.put("b", "B");
        none.put("c", "C");
        assertEquals(3, none.getCacheSize());

        // When no prune interval is given, it takes the default timeout of 5000 ms.
        TimeoutCache<String, String> timed = new TimeoutCache<String, String>(-1, 5000L, -1L, null);
        assertEquals(5000L, timed.getPruneTimeoutInterval());
    }

    /**
     * Requests garbage collection up to 100 times, 50 ms apart (about five seconds at most), and
     * stops as soon as the referent is gone; System.gc is only a request, so it has to be
     * repeated.
     */
    private static boolean collected(WeakReference<Object> ref) throws InterruptedException {
        for (int i = 0; i < 100 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        return ref.get() == null;
    }
}
