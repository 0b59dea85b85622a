/*
 * Gives Redis-backed repositories one RedisTemplate, built by hand after injection on the client
 * connection factory, with plain string keys and JSON-serialized values and hash values.
 * Subclasses call the protected wrappers for plain values, sorted sets, hashes, lists, sets,
 * expiry, counters, publishing and MULTI/EXEC transactions. The template is created in the
 * post-construct step, so no wrapper may be used before the bean is initialized.
 */
package org.bravedex.client.redis.repo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.springframework.data.redis.core.ZSetOperations.TypedTuple;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.CollectionUtils;

abstract class ClientAbstractRedisRepository<K, V extends Serializable> {

    private static final Logger log = LoggerFactory.getLogger(ClientAbstractRedisRepository.class);
    protected static final String PREFIX = "oms:";
    protected static final String COLON = ":";
    protected static final String ASTERISK = "*";
    /**
     * Set only by initMaster; stays null until the post-construct step, so wrappers called earlier
     * fail.
     */
    private RedisTemplate<K, V> redisTemplate;

    @Autowired
    @Qualifier("clientRedisConnectionFactory")
    private RedisConnectionFactory clientRedisConnectionFactory;

    @PostConstruct
    private void init() {
        initMaster();
    }

    private void initMaster() {
        redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(clientRedisConnectionFactory);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        // Needed because this template is not a Spring bean, so nothing else calls it. It fills in
        // the template's defaults and marks it initialized, which the template checks before
        // running commands.
        redisTemplate.afterPropertiesSet();
    }

    protected V get(final K key) {
        return redisTemplate.opsForValue().get(key);
    }

    protected Double zScore(final K key, final Object object) {
        return redisTemplate.opsForZSet().score(key, object);
    }

    protected Boolean zAdd(final K key, final V value, final double score) {
        return redisTemplate.opsForZSet().add(key, value, score);
    }

    protected Long zAddValues(final K key, Set<TypedTuple<V>> typedTupleSet) {
        return redisTemplate.opsForZSet().add(key, typedTupleSet);
    }

    protected Long zRemove(final K key, final Object... values) {
        return redisTemplate.opsForZSet().remove(key, values);
    }

    protected Long zCard(K key) {
        return redisTemplate.opsForZSet().zCard(key);
    }

    protected Set<V> zReverseRange(K key, long start, long end) {
        return redisTemplate.opsForZSet().reverseRange(key, start, end);
    }

    protected Set<TypedTuple<V>> zRangeWithScores(final K key, final long start, final long end) {
        return redisTemplate.opsForZSet().rangeWithScores(key, start, end);
    }

    protected Set<TypedTuple<V>> zReverseRangeWithScores(final K key, final long start, final long end) {
        return redisTemplate.opsForZSet().reverseRangeWithScores(key, start, end);
    }

    protected Set<V> zRange(final K key, final long start, final long end) {
        return redisTemplate.opsForZSet().range(key, start, end);
    }

    protected Long zRemoveRangeByRank(final K key, final long start, final long end) {
        return redisTemplate.opsForZSet().removeRange(key, start, end);
    }

    protected Cursor<TypedTuple<V>> zScan(final K key, final ScanOptions scanOptions) {
        return redisTemplate.opsForZSet().scan(key, scanOptions);
    }

    protected void evictCache(final K key) {
        // Same delete as remove; both drop the key whatever its type.
        redisTemplate.delete(key);
    }

    protected Set<K> getKeys(final K pattern) {
        // Runs Redis KEYS with the given pattern, e.g. PREFIX + ASTERISK for every key under oms:.
        return redisTemplate.keys(pattern);
    }

    protected List<V> getValues(final Collection<K> keys) {
        return redisTemplate.opsForValue().multiGet(keys);
    }

    protected void set(final K key, final V value) {
        redisTemplate.opsForValue().set(key, value);
    }

    protected void set(final K key, final V value, final Integer time) {
        // time is a number of seconds, the same unit setExpiry uses.
        redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
    }

    protected void addAllToMap(final K key, final Map<K, V> map) {
        redisTemplate.opsForHash().putAll(key, map);
    }

    protected void addToMap(final K key, final Object hash, final V value) {
        redisTemplate.opsForHash().put(key, hash, value);
    }

    protected V getFromMap(final K key, final Object hash) {
        Object obj = redisTemplate.opsForHash().get(key, hash);
        if (obj == null) {
            return null;
        }

        // Unchecked cast: a stored value of another type only fails later, where the caller uses
        // it as V.
        return (V) obj;
    }

    protected List<V> getAllFromMap(final K key, final Collection<Object> hashKeys) {
        List<V> list = new ArrayList<>();
        List<Object> objetclist = redisTemplate.opsForHash().multiGet(key, hashKeys);

        // Absent hash keys come back as nulls and are dropped, so the result can be shorter than
        // hashKeys and its positions need not match them.
        if (!CollectionUtils.isEmpty(objetclist))
            list = objetclist.stream().filter(Objects::nonNull).map(p -> (V) p).collect(Collectors.toList());

        return list;
    }

    protected Map<Object, Object> getMap(final K key) {
        return redisTemplate.opsForHash().entries(key);
    }

    protected List<V> getList(final K key) {
        return redisTemplate.opsForList().range(key, 0, -1);
    }

    protected List<V> getList(final K key, long window) {
        // Negative indices count from the tail: window 3 on a 10-element list reads indices 7 to
        // 9, the last three. Window 0 gives range 0 to -1, which is the whole list.
        return redisTemplate.opsForList().range(key, -window, -1);
    }

    protected List<V> getList(final K key, long from, long to) {
        // to is exclusive: from 2, to 5 reads indices 2, 3 and 4.
        return redisTemplate.opsForList().range(key, from, to - 1);
    }

    // A maxSize of -1 leaves the list unbounded
    protected void insertList(final K key, final V value, final Long maxSize) {
        redisTemplate.opsForList().rightPush(key, value);
        // Pops at most one element from the head. With maxSize 3 and three elements, the push
        // makes four and the oldest is dropped; a list already longer than maxSize keeps its
        // length.
        if (-1 != maxSize && maxSize < redisTemplate.opsForList().size(key)) {
            redisTemplate.opsForList().leftPop(key);
        }
    }

    protected void insertAllToRight(final K key, final Collection<V> values) {
        redisTemplate.opsForList().rightPushAll(key, values);
    }

    protected void insertElementInListToRight(final K key, final V value) {
        redisTemplate.opsForList().rightPush(key, value);
    }

    protected void insertElementInListToLeft(final K key, final V value) {
        redisTemplate.opsForList().leftPush(key, value);
    }

    protected void setList(final K key, final List<V> value) {
        // Deleting first makes the call a replace rather than an append; the delete and the push
        // are separate commands.
        redisTemplate.opsForList().getOperations().delete(key);
        redisTemplate.opsForList().rightPushAll(key, value);
    }

    protected Set<V> getSet(final K key) {
        return redisTemplate.opsForSet().members(key);
    }

    protected void deleteFromSet(final K key, final V value) {
        redisTemplate.opsForSet().remove(key, value);
    }

    protected void setExpiry(final K key, final Integer time) {
        redisTemplate.expire(key, time, TimeUnit.SECONDS);

    }

    protected void multi() {
        // Binding the connection to the current thread sends MULTI, the queued commands and EXEC
        // over one connection. multi and exec must be called as a pair on the same thread.
        RedisConnectionUtils.bindConnection(clientRedisConnectionFactory);
        redisTemplate.multi();
    }

    protected void exec() {
        try {
            redisTemplate.exec();
        } finally {
            // Unbinds in finally so the thread does not keep the connection even when EXEC throws.
            RedisConnectionUtils.unbindConnection(clientRedisConnectionFactory);
        }
    }

    protected Long incrementLong(final K k) {
        // Follows Redis INCR: an absent key starts at 0, so the first call returns 1.
        return redisTemplate.opsForValue().increment(k, 1L);
    }

    protected void publishOnTopic(final String topic, final String message) {
        redisTemplate.convertAndSend(topic, message);
    }

    protected void remove(final K k) {
        redisTemplate.delete(k);
    }
}
