/*
 * Defines the StatsD client bean used to send counters. When unset, its three settings default to
 * an empty prefix, localhost and port 8125, and the client sends over UDP without blocking the
 * caller.
 */
package com.welritec.prometheus.integration.config;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the StatsD client that GrafanaInterceptor sends its counters with, pointed at the
 * settings statsd.prefix, statsd.host and statsd.port.
 */
@Configuration
public class StatsdConfig {

    private static final Logger log = LoggerFactory.getLogger(StatsdConfig.class);

    @Bean
    public StatsDClient statsDClient(@Value("${statsd.prefix:}") String prefix, @Value("${statsd.host:localhost}") String host,
            @Value("${statsd.port:8125}") int port) {
        // Logs the resolved settings once at startup, so a wrong host or port shows in the log.
        log.info("******StatsdConfig prefix:{},host:{},port:{}*****", prefix, host, port);
        return new NonBlockingStatsDClient(prefix, host, port);
    }
}
