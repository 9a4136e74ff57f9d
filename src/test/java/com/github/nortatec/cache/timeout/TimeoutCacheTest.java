package com.github.nortatec.cache.timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimeoutCacheTest {

    @Test
    public void fifoEvictsTheOldestItemAndExpiredItemsInTheSamePass() throws InterruptedException {
        TimeoutCache<String, String> cache = TimeoutCache.builder().limitSize(3)
                .pruneTimeoutInterval(60000).pruneStrategy(TimeoutCache.PruneStrategy.FIFO).build();
        cache.put("a", "A");
        Thread.sleep(20);
        cache.put("b", "B");
        Thread.sleep(20);
        cache.put("x", "X", 100);
        cache.get("b");
        Thread.sleep(500);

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
}
