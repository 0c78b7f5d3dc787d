/*
 * Counts each controller request in StatsD under a key built from its mapping. preHandle stores
 * the metric prefix and the request URI as request attributes, then increments the total counter.
 * postHandle increments the success counter. afterCompletion increments an error counter that
 * carries the code held in PROMETHEUS_ERROR_CODE. The three callbacks share state only through
 * these request attributes, and each one counts only when the stored URI equals the current
 * request URI. Handlers that are not HandlerMethod instances and the /error servlet path are not
 * counted, and preHandle returns true on every path.
 */
package com.welritec.prometheus.integration;

import static com.welritec.prometheus.integration.common.constant.Constants.*;

import com.welritec.prometheus.integration.util.StatsdReqUtil;
import com.timgroup.statsd.StatsDClient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class GrafanaInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(GrafanaInterceptor.class);

    @Autowired
    private StatsDClient statsDClient;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String eventIdKey = "";
        // Static resources and other handlers that are not HandlerMethod, and a null request, skip
        // counting and still return true.
        if (handler instanceof HandlerMethod && request != null) {

            if (request.getServletPath() != null && request.getServletPath().equals(ERROR_SERVLET_PATH)) {
                return true;
            }
            try {
                HandlerMethod handlerMethod = (HandlerMethod) handler;
                // The prefix and URI are stored only on the first pass, so a re-dispatch of the
                // same request keeps the key and URI chosen for the first handler.
                if (request.getAttribute(PROMETHEUS_EVENT_ID) == null) {
                    // 先从请求上下文获取监控metric前缀，如果没有则生成规则生成
                    eventIdKey = StatsdReqUtil.getEventIdKey(handlerMethod, request);
                    eventIdKey = StringUtils.isEmpty(eventIdKey) ? DEFAULT_EVENT_ID : eventIdKey;
                    request.setAttribute(PROMETHEUS_EVENT_ID,  eventIdKey);
                    request.setAttribute(PROMETHEUS_MONITOR_URI,  request.getRequestURI());
                }
                // A re-dispatch whose request URI differs from the stored one skips the total
                // increment, so the request is counted once, under the key of the URI it first
                // arrived with.
                if (request.getAttribute(PROMETHEUS_MONITOR_URI) != null && request.getAttribute(PROMETHEUS_MONITOR_URI).equals(request.getRequestURI())) {
                    log.info("getReqTotalKey:{}", request.getAttribute(PROMETHEUS_EVENT_ID));
                    // getReqTotalKey reads the prefix just stored in PROMETHEUS_EVENT_ID, so
                    // prefix order_list gives order_list_total.
                    statsDClient.increment(StatsdReqUtil.getReqTotalKey(request));
                }
            } catch (Exception e) {
                // Failures are swallowed so metrics never affect the request. The cause, or else the
                // exception itself, is logged with "error" rewritten to "exception".
                if (e != null) {
                    log.warn("preHandle exception:{}", (e.getCause() != null ? e.getCause() : e).toString().replace("error", "exception"));
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Spring calls this only after the handler returns normally, so a handler that throws gets no
     * success count. A request counts as a success only if no PROMETHEUS_ERROR_CODE attribute is
     * present at this point.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        log.info("postHandle ******** request uri:{},Attribute uri:{},global code={}", request.getRequestURI(), request.getAttribute(PROMETHEUS_MONITOR_URI), request.getAttribute(PROMETHEUS_ERROR_CODE));
        try {
            if (handler == null || !(handler instanceof HandlerMethod)) {
                return;
            }
            if (request.getServletPath() != null && request.getServletPath().equals(ERROR_SERVLET_PATH)) {
                return;
            }
            if (request.getAttribute(PROMETHEUS_MONITOR_URI) != null && request.getRequestURI() != null) {
                if (request.getAttribute(PROMETHEUS_MONITOR_URI).equals(request.getRequestURI())) {
                    //非error状态码才会执行demo_success+1
                    if (request.getAttribute(PROMETHEUS_ERROR_CODE) == null) {
                        log.info("postHandle success key= {}", StatsdReqUtil.getSuccessKey(request));
                        statsDClient.increment(StatsdReqUtil.getSuccessKey(request));
                    }
                } else {
                    // A mismatch means this dispatch is for a different URI than the one stored in
                    // preHandle, so nothing is counted and the two URIs are logged instead.
                    log.warn("postHandle Not increment success or fail,attributeuri:{},requestUri:{},eventId:{}", request.getAttribute(PROMETHEUS_MONITOR_URI), request.getRequestURI(),
                            request.getAttribute(PROMETHEUS_EVENT_ID));
                }
            }
        } catch (Exception e) {
            if (e != null) {
                log.warn("postHandle exception:{}", (e.getCause() != null ? e.getCause() : e).toString().replace("error", "exception"));
            }
        }
    }

    /**
     * Spring calls this after completion even when the handler threw, so failures marked by
     * PROMETHEUS_ERROR_CODE are counted here. A request without a code adds nothing in this
     * method.
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        log.info("afterCompletion attribute11111 uri:{},eventId:{}", request.getAttribute(PROMETHEUS_MONITOR_URI), request.getAttribute(PROMETHEUS_EVENT_ID));
        log.info("afterCompletion ******** request uri:{},Attribute uri:{},global key={}", request.getRequestURI(), request.getAttribute(PROMETHEUS_MONITOR_URI), request.getAttribute(PROMETHEUS_ERROR_CODE));
        try {
            if (handler == null || !(handler instanceof HandlerMethod)) {
                return;
            }
            if (request.getServletPath() != null && request.getServletPath().equals(ERROR_SERVLET_PATH)) {
                return;
            }
            if (request.getAttribute(PROMETHEUS_MONITOR_URI) != null && request.getRequestURI() != null) {
                if (request.getAttribute(PROMETHEUS_MONITOR_URI).equals(request.getRequestURI())) {
                    if (request.getAttribute(PROMETHEUS_ERROR_CODE) != null) {
                        log.info("afterCompletion fail key!");
                        // The code is turned into a string by concatenation, so code 500 with
                        // prefix order_list increments order_list_error_500.
                        statsDClient.increment(StatsdReqUtil.getErrorKeyAppendCode(request, request.getAttribute(PROMETHEUS_ERROR_CODE) + ""));
                        // 计数后清除 URI 及错误码属性
                        request.setAttribute(PROMETHEUS_MONITOR_URI, null);
                        // With both attributes cleared, a later callback on the same request finds
                        // no stored URI and skips counting, so each failure is counted once.
                        request.setAttribute(PROMETHEUS_ERROR_CODE, null);
                    }
                } else {
                    log.warn("afterCompletion Not increment ,attribute uri:{},requestUri:{},eventId:{}", request.getAttribute(PROMETHEUS_MONITOR_URI), request.getRequestURI(),
                            request.getAttribute(PROMETHEUS_EVENT_ID));
                }
            }
        } catch (Exception e) {
            if (e != null) {
                log.warn("afterCompletion exception:{}", (e.getCause() != null ? e.getCause() : e).toString().replace("error", "exception"));
            }
        }
    }
}
