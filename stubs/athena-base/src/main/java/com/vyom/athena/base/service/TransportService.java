// Stand-in for the athena base library, which can't be had here: JSON over HTTP through Spring's RestTemplate.
package com.vyom.athena.base.service;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.vyom.athena.base.exception.TransportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class TransportService {

    private static final Logger log = LoggerFactory.getLogger(TransportService.class);

    // JSON both ways; a request DTO without fields is sent as {}
    private final RestTemplate restTemplate = new RestTemplate(Collections.singletonList(
            new MappingJackson2HttpMessageConverter(Jackson2ObjectMapperBuilder.json()
                    .featuresToDisable(SerializationFeature.FAIL_ON_EMPTY_BEANS).build())));

    private final Map<String, String> services = new ConcurrentHashMap<>();

    public void registerService(String url, String initials) {
        log.info("Registering service {} at {}", initials, url);
        services.put(initials, url);
    }

    public <T> T executeGet(String url, Map<String, String> params, Map<String, String> headers, Class<T> type,
                            String initials) throws TransportException {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        if (params != null) {
            params.forEach(builder::queryParam);
        }
        return execute(builder.build().encode().toUri(), HttpMethod.GET, null, headers, type, initials);
    }

    public <T> T executePost(String url, Object body, Map<String, String> headers, Class<T> type, String initials)
            throws TransportException {
        return execute(URI.create(url), HttpMethod.POST, body, headers, type, initials);
    }

    public <T> T executePut(String url, Object body, Map<String, String> headers, Class<T> type, String initials)
            throws TransportException {
        return execute(URI.create(url), HttpMethod.PUT, body, headers, type, initials);
    }

    private <T> T execute(URI url, HttpMethod method, Object body, Map<String, String> headers, Class<T> type,
                          String initials) throws TransportException {
        if (!services.containsKey(initials)) {
            throw new TransportException("Service " + initials + " is not registered");
        }
        HttpHeaders httpHeaders = new HttpHeaders();
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (value != null) {
                    httpHeaders.add(name, value);
                }
            });
        }
        try {
            return restTemplate.exchange(url, method, new HttpEntity<>(body, httpHeaders), type)
                    .getBody();
        } catch (RestClientException e) {
            throw new TransportException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }
}
