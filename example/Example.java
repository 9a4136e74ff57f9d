/*
 * Builds a string cache that holds at most three items, with a one-minute default timeout and FIFO
 * pruning, then prints the result of each public call in turn: a plain get, a get before and after
 * an item's own timeout, an eviction once the limit is passed, a single remove, and a clear by key
 * pattern.
 */
package example;

import com.github.nortatec.cache.timeout.TimeoutCache;

/**
 * A user's program: builds a cache and shows each job of its public API.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        TimeoutCache<String, String> cache = TimeoutCache.builder().limitSize(3).defaultTimeout(60000L)
                .pruneStrategy(TimeoutCache.PruneStrategy.FIFO).build();

        cache.put("user1", "Alice");
        System.out.println("get user1 -> " + cache.get("user1"));

        cache.put("session", "token", 200L);
        System.out.println("get session -> " + cache.get("session"));
        // 500 ms is well past the 200 ms timeout given to session, so the next get runs after that
        // item has run out.
        Thread.sleep(500L);
        System.out.println("get session after its 200 ms timeout -> " + cache.get("session"));

        // These short sleeps put user2 and order1 at later times than user1, so user1 is plainly
        // the oldest when order2 goes over the limit.
        Thread.sleep(10L);
        cache.put("user2", "Bob");
        Thread.sleep(10L);
        cache.put("order1", "Book");
        System.out.println("size at the limit of " + cache.getLimitSize() + " -> " + cache.getCacheSize());
        cache.put("order2", "Pen");
        System.out.println("after put order2, FIFO evicted the oldest: get user1 -> " + cache.get("user1")
                + ", size -> " + cache.getCacheSize());

        cache.remove("order1");
        System.out.println("after remove order1: get order1 -> " + cache.get("order1"));

        cache.clear("user.*");
        System.out.println("after clear(\"user.*\"): get user2 -> " + cache.get("user2")
                + ", get order2 -> " + cache.get("order2"));
    }
}
