/*
 * Builds the pooled Jedis Redis connection factory that the client repositories inject by the
 * qualifier clientRedisConnectionFactory. It takes the host, port, database index and pool sizes
 * from the spring.redis.oms properties.
 */
package org.bravedex.client.redis.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisPoolConfig;

@Configuration public class ClientRedisConfig {

    @Value("${spring.redis.oms.host}") private String host;

    @Value("${spring.redis.oms.port}") private int port;

    @Value("${spring.redis.oms.pool.max-active}") private int maxActive;

    @Value("${spring.redis.oms.pool.min-idle}") private int minIdle;

    @Value("${spring.redis.oms.pool.max-idle}") private int maxIdle;

    @Value("${spring.redis.oms.database}") private int db;

    @Bean(name = "clientRedisConnectionFactory") RedisConnectionFactory redisConnectionFactory() {

        // max-active becomes the pool's total connection cap, while min-idle and max-idle bound
        // how many unused connections the pool keeps open.
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMinIdle(minIdle);
        config.setMaxIdle(maxIdle);
        config.setMaxTotal(maxActive);

        JedisConnectionFactory factory = new JedisConnectionFactory(config);

        factory.setHostName(host);
        factory.setDatabase(db);
        factory.setPort(port);
        factory.setUsePool(true);
        return factory;
    }

}
