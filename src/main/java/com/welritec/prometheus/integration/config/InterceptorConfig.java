/*
 * Registers GrafanaInterceptor with Spring MVC for every path, so each request dispatched to a
 * handler passes through its metric callbacks.
 */
package com.welritec.prometheus.integration.config;

import com.welritec.prometheus.integration.GrafanaInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class InterceptorConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(InterceptorConfig.class);

    @Autowired
    private GrafanaInterceptor grafanaInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        log.info("******InterceptorConfig*****");
        registry.addInterceptor(grafanaInterceptor).addPathPatterns("/**");
    }
}
