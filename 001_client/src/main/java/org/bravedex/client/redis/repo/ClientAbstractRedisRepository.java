/*
 * Wraps one RedisTemplate in protected helpers for Redis strings, sorted sets, hashes, lists,
 * sets, expiry, transactions and pub/sub. Subclasses only build keys and choose value types. The
 * template is built once after injection from the client connection factory, and every helper
 * shares it. Keys and hash keys are written as plain strings and values as JSON.
 */
package org.bravedex.client.redis.repo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.CollectionUtils;

abstract class ClientAbstractRedisRepository<K, V extends Serializable> {

    private static final Logger log = LoggerFactory.getLogger(ClientAbstractRedisRepository.class);

    /**
     * These are key fragments for subclasses to build keys with; ASTERISK is the wildcard for
     * patterns passed to getKeys.
     */
    protected static final String PREFIX = "oms:";
    protected static final String COLON = ":";

    protected static final String ASTERISK = "*";

    private RedisTemplate<K, V> redisTemplate;

    @Autowired
    @Qualifier("clientRedisConnectionFactory")
    private RedisConnectionFactory clientRedisConnectionFactory;

    /**
     * This runs after field injection, so the connection factory is already set when the template
     * is built; a helper called before this would find a null template.
     */
    @PostConstruct private void init() {
        initMaster();
    }

    private void initMaster() {
        this.redisTemplate = new RedisTemplate<>();

        this.redisTemplate.setConnectionFactory(clientRedisConnectionFactory);

        this.redisTemplate.setKeySerializer(new StringRedisSerializer());
        this.redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        this.redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        this.redisTemplate.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        // afterPropertiesSet completes the template's setup with the serializers set above and
        // must come last.
        this.redisTemplate.afterPropertiesSet();
    }

    protected V get(K key) {
        return redisTemplate.opsForValue().get(key);
    }

    protected Double zScore(K key, Object object) {
        return redisTemplate.opsForZSet().score(key, object);
    }

    protected Boolean zAdd(K key, V value, double score) {
        return redisTemplate.opsForZSet().add(key, value, score);
    }

    protected Long zAddValues(K key, Set<ZSetOperations.TypedTuple<V>> typedTupleSet) {
        return redisTemplate.opsForZSet().add(key, typedTupleSet);
    }

    protected Long zRemove(K key, Object... values) {
        return redisTemplate.opsForZSet().remove(key, values);
    }

    protected Long zCard(K key) {
        return redisTemplate.opsForZSet().zCard(key);
    }

    protected Set<V> zReverseRange(K key, long start, long end) {
        return redisTemplate.opsForZSet().reverseRange(key, start, end);
    }

    protected Set<ZSetOperations.TypedTuple<V>> zRangeWithScores(K key, final long start, final long end) {
        return redisTemplate.opsForZSet().rangeWithScores(key, start, end);
    }

    protected Set<ZSetOperations.TypedTuple<V>> zReverseRangeWithScores(K key, final long start, final long end) {
        return redisTemplate.opsForZSet().reverseRangeWithScores(key, start, end);
    }

    protected Set<V> zRange(K key, long start, long end) {
        return redisTemplate.opsForZSet().range(key, start, end);
    }

    protected Long zRemoveRangeByRank(K key, long start, long end) {
        return redisTemplate.opsForZSet().removeRange(key, start, end);
    }

    protected Cursor<ZSetOperations.TypedTuple<V>> zScan(K key, ScanOptions scanOptions) {
        return redisTemplate.opsForZSet().scan(key, scanOptions);
    }

    protected void evictCache(K key) {
        redisTemplate.delete(key);
    }

    /**
     * Uses the Redis KEYS command with a glob pattern, so for example PREFIX plus ASTERISK matches
     * every key that starts with oms:.
     */
    protected Set<K> getKeys(K pattern) {
        return redisTemplate.keys(pattern);
    }

    /**
     * Values come back in the order of the given keys, with null for each key that does not exist.
     */
    protected List<V> getValues(Collection<K> keys) {
        return redisTemplate.opsForValue().multiGet(keys);
    }

    protected void set(K key, V value) {
        redisTemplate.opsForValue().set(key, value);
    }

    protected void set(K key, V value, Integer time) {
        redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
    }

    protected void addAllToMap(K key, Map<K, V> map) {
        redisTemplate.opsForHash().putAll(key, map);
    }

    protected void addToMap(K key, Object hash, V value) {
        redisTemplate.opsForHash().put(key, hash, value);
    }

    protected V getFromMap(K key, Object hash) {
        Object obj = redisTemplate.opsForHash().get(key, hash);
        if (obj == null) {
            return null;
        }
        return (V) obj;
    }

    /**
     * multiGet returns null for missing fields, and these are filtered out. The result can
     * therefore be shorter than hashKeys, and its positions need not match. An empty reply gives
     * an empty list.
     */
    protected List<V> getAllFromMap(K key, Collection<Object> hashKeys) {
        List<V> list = new ArrayList<V>();
        List<Object> objetclist = redisTemplate.opsForHash().multiGet(key, hashKeys);
        if (!CollectionUtils.isEmpty(objetclist)) {
            list = objetclist.stream().filter(o -> o != null).map(p -> (V) p).collect(Collectors.toList());
        }
        return list;
    }

    protected Map<Object, Object> getMap(K key) {
        return redisTemplate.opsForHash().entries(key);
    }

    protected List<V> getList(K key) {
        return redisTemplate.opsForList().range(key, 0, -1);
    }

    /**
     * Returns the last window elements: a window of 3 asks for -3 to -1, the final three. A window
     * of 0 becomes 0 to -1, which returns the whole list.
     */
    protected List<V> getList(K key, long window) {
        return redisTemplate.opsForList().range(key, -1 * window, -1);
    }

    /**
     * to is exclusive, so from 2 and to 5 read indices 2 to 4. A to of 0 becomes -1, which reads
     * from from through the end of the list.
     */
    protected List<V> getList(K key, long from, long to) {
        return redisTemplate.opsForList().range(key, from, to - 1);
    }

    /**
     * Appends on the right. Unless maxSize is -1, it then drops the leftmost element once the list
     * is longer than maxSize. For example, with maxSize 3 and three items, the push makes four and
     * one left pop brings the list back to three. At most one element is removed per call.
     */
    protected void insertList(K key, V value, Long maxSize) {
        redisTemplate.opsForList().rightPush(key, value);
        if ((-1 != maxSize) && maxSize < redisTemplate.opsForList().size(key)) {
            redisTemplate.opsForList().leftPop(key);
        }
    }

    protected void insertAllToRight(K key, Collection<V> values) {
        redisTemplate.opsForList().rightPushAll(key, values);
    }

    protected void insertElementInListToRight(K key, V value) {
        redisTemplate.opsForList().rightPush(key, value);
    }

    protected void insertElementInListToLeft(K key, V value) {
        redisTemplate.opsForList().leftPush(key, value);
    }

    protected void setList(K key, List<V> value) {
        redisTemplate.opsForList().getOperations().delete(key);
        redisTemplate.opsForList().rightPushAll(key, value);
    }

    protected Set<V> getSet(K key) {
        return redisTemplate.opsForSet().members(key);
    }

    protected void deleteFromSet(K key, V value) {
        redisTemplate.opsForSet().remove(key, value);
    }

    protected void setExpiry(K key, Integer time) {
        redisTemplate.expire(key, time, TimeUnit.SECONDS);
    }

    /**
     * Binds a factory connection to the current thread so that MULTI, the queued commands and EXEC
     * all use the same connection; each call must be paired with exec on the same thread.
     */
    protected void multi() {
        RedisConnectionUtils.bindConnection(clientRedisConnectionFactory);
        redisTemplate.multi();
    }

    /**
     * Unbinding in finally releases the thread-bound connection even if EXEC throws.
     */
    protected void exec() {
        try {
            redisTemplate.exec();
        } finally {
            RedisConnectionUtils.unbindConnection(clientRedisConnectionFactory);
        }
    }

    /**
     * Adds 1 and returns the new value; Redis treats a missing key as 0, so the first call returns
     * 1.
     */
    protected Long incrementLong(K k) {
        return redisTemplate.opsForValue().increment(k, 1);
    }

    protected void publishOnTopic(String topic, String message) {
        redisTemplate.convertAndSend(topic, message);
    }

    protected void remove(K k) {
        redisTemplate.delete(k);
    }

}
