/*
 * Builds StatsD metric names from a request's Spring MVC mapping. getEventIdKey joins the
 * controller's class-level @RequestMapping path with the method's mapping path, strips braces and
 * turns slashes into underscores to form a prefix. The get*Key methods then append _total,
 * _success or _error, with an optional code. getKey caches the prefix in the PROMETHEUS_EVENT_ID
 * request attribute, and resolves the handler through the RequestMappingHandlerMapping bean only
 * when that attribute is absent. Exceptions fall back to DEFAULT_EVENT_ID, and getKey also uses it
 * in place of a blank prefix.
 */
package com.welritec.prometheus.integration.util;

import static com.welritec.prometheus.integration.common.constant.Constants.*;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class StatsdReqUtil {
    private static final Logger log = LoggerFactory.getLogger(StatsdReqUtil.class);

    // 返回映射注解上的value[]或者path[]里面的第一个路径（一般只有一个） 比如@GetMapping（{"/xxx","yyy"}），返回的就是/xxx
    private static String selectPath(String[] values, String[] paths) {
        // Returns "" when both arrays are null or empty, and the caller treats that as no path at
        // this level.
        String selectOne = "";
        // 首先取注解里的value[]，如果value[]为空或则没写，则获取path[]
        // 假设：@GetMapping("/xxx")
        if (values != null && values.length > 0) {
            // @GetMapping("/xxx")，则selectOne=values[0]="/xxx"
            selectOne = values[0];
        } else if (paths != null && paths.length > 0) {
            selectOne = paths[0];
        }
        return selectOne;
    }

    // 根据 controller 及方法上的映射路径生成监控 metric 前缀
    public static String getEventIdKey(HandlerMethod handlerMethod, HttpServletRequest request) {
        // Only the case where both arguments are null is caught here. A single null argument is
        // dereferenced below and ends in the catch, which also returns DEFAULT_EVENT_ID.
        if (handlerMethod == null && request == null) {
            log.warn("getEventIdKey para is null!!!!");
            return DEFAULT_EVENT_ID;
        }

        try {
            // 获取 request Method
            String methStr = request.getMethod().toUpperCase();
            Class<?> controllerClass = handlerMethod.getBeanType();
            RequestMapping controllerMapping = controllerClass.getAnnotation(RequestMapping.class);
            // A controller without a class-level @RequestMapping adds no leading path.
            String parentPath = controllerMapping != null ? selectPath(controllerMapping.value(), controllerMapping.path()) : BLANK;
            log.info("controllerMapping parentPath:{},methStr={}", parentPath, methStr);
            String methodPath = BLANK;
            Method method = handlerMethod.getMethod();
            // Only the annotation that matches the HTTP method is read; HEAD is served by GET
            // mappings. Other methods rely on the @RequestMapping fallback below.
            switch (methStr) {
                // 首先判断方法上面是否有@GetMapping("")这种修饰 且 request Method是GET，如果有，则获取GetMapping上的value[]值或者path[]里面的路径（一般只有一个） 比如@GetMapping（{"/xxx","yyy"}），返回的就是/xxx
                case "HEAD":
                case "GET":
                    if (method.isAnnotationPresent(GetMapping.class)) {
                        GetMapping getMappingAnnotation = method.getAnnotation(GetMapping.class);
                        methodPath = selectPath(getMappingAnnotation.value(), getMappingAnnotation.path());
                    }
                    break;
                case "POST":
                    if (method.isAnnotationPresent(PostMapping.class)) {
                        PostMapping postMappingAnnotation = method.getAnnotation(PostMapping.class);
                        methodPath = selectPath(postMappingAnnotation.value(), postMappingAnnotation.path());
                    }
                    break;
                case "DELETE":
                    if (method.isAnnotationPresent(DeleteMapping.class)) {
                        DeleteMapping deleteMappingAnnotation = method.getAnnotation(DeleteMapping.class);
                        methodPath = selectPath(deleteMappingAnnotation.value(), deleteMappingAnnotation.path());
                    }
                    break;
                case "PUT":
                    if (method.isAnnotationPresent(PutMapping.class)) {
                        PutMapping putMappingAnnotation = method.getAnnotation(PutMapping.class);
                        methodPath = selectPath(putMappingAnnotation.value(), putMappingAnnotation.path());
                    }
                    break;
                case "PATCH":
                    if (method.isAnnotationPresent(PatchMapping.class)) {
                        PatchMapping patchMappingAnnotation = method.getAnnotation(PatchMapping.class);
                        methodPath = selectPath(patchMappingAnnotation.value(), patchMappingAnnotation.path());
                    }
                    break;
                default:
                    break;
            }
            log.info("1111 methodPath={},methodPath is blank:{}", methodPath, StringUtils.isBlank(methodPath));
            // The method's generic @RequestMapping is read only when the verb-specific annotation
            // gave nothing, as for a POST to a method that has only @RequestMapping("/save").
            if (StringUtils.isBlank(methodPath) && method.isAnnotationPresent(RequestMapping.class)) {
                RequestMapping requestMappingAnnotation = method.getAnnotation(RequestMapping.class);
                methodPath = selectPath(requestMappingAnnotation.value(), requestMappingAnnotation.path());
                log.info("2222 methodPath={}", methodPath);
            }
            // The paths are joined with a slash where neither has one: "order" + "list" gives
            // "order/list", as Spring maps it.
            String onePath = new StringBuffer().append(parentPath).append(parentPath.endsWith(SLASH) || methodPath.startsWith(SLASH) ? BLANK : SLASH).append(methodPath).toString();
            log.info("RequestMapping parentPath:{},methodPath:{}", parentPath, methodPath);

            // Braces are stripped only when both kinds appear. Full trace: class /order with
            // @GetMapping("/{id}/detail") joins to /order/{id}/detail, becomes /order/id/detail,
            // then _order_id_detail, then order_id_detail.
            if (onePath.indexOf(LEFT_BRACE) != -1 && onePath.indexOf(RIGHT_BRACE) != -1) {
                onePath = onePath.replace(LEFT_BRACE, BLANK);
                onePath = onePath.replace(RIGHT_BRACE, BLANK);
            }
            onePath = onePath.replace(SLASH, UNDERSCORE);
            // These loops remove every leading and trailing underscore. When both paths are empty,
            // the joined "/" ends as "", which getKey and the interceptor replace with
            // DEFAULT_EVENT_ID.
            while (onePath.startsWith(UNDERSCORE)) {
                onePath = onePath.substring(1);
            }
            while (onePath.endsWith(UNDERSCORE)) {
                onePath = onePath.substring(0, onePath.length() - 1);
            }
            log.info("at last,onePath={}", onePath);
            return onePath;
        } catch (Exception e) {
            // Only the message is logged; an exception without a message still returns
            // DEFAULT_EVENT_ID, with nothing written to the log.
            if (e != null && e.getMessage() != null) {
                log.warn("getEventIdKey exception:{}", e.getMessage().replace("error", "exception"));
            }
            return DEFAULT_EVENT_ID;
        }
    }


    /**
     * Returns the cached prefix if present. Otherwise it looks up the handler for this request,
     * computes the prefix and stores it, so later key methods on the same request reuse it.
     */
    private static String getKey(HttpServletRequest request) {
        String prefix = BLANK;
        try {
            // 先从请求上下文获取监控metric前缀，如果没有则生成规则生成
            if (request.getAttribute(PROMETHEUS_EVENT_ID) != null) {
                return (String) request.getAttribute(PROMETHEUS_EVENT_ID);
            }
            // A null execution chain, or a handler that is not a HandlerMethod, throws here;
            // prefix then stays blank and DEFAULT_EVENT_ID is returned.
            RequestMappingHandlerMapping requestMappingHandlerMapping = PrometheusIntegrationSpringContextUtil.getBean(RequestMappingHandlerMapping.class);
            HandlerExecutionChain handlerExecutionChain = requestMappingHandlerMapping.getHandler(request);
            HandlerMethod handler = (HandlerMethod) handlerExecutionChain.getHandler();
            prefix = getEventIdKey(handler, request);
            request.setAttribute(PROMETHEUS_EVENT_ID,  prefix);
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                log.warn("getKey exception:{}", e.getMessage().replace("error", "exception"));
            }
        }
        return StringUtils.isBlank(prefix) ? DEFAULT_EVENT_ID : prefix;
    }

    /**
     * Each key method builds on getKey, so the first one called on a request may do the handler
     * lookup and later ones read the cached attribute. For prefix order_list they give
     * order_list_success, order_list_total and order_list_error.
     */
    public static String getSuccessKey(HttpServletRequest request) {
        String prefix = getKey(request);
        return prefix + SUFFIX_SUCCESS;
    }

    public static String getReqTotalKey(HttpServletRequest request) {
        String prefix = getKey(request);
        return prefix + SUFFIX_TOTAL;
    }

    public static String getErrorKey(HttpServletRequest request) {
        String prefix = getKey(request);
        return prefix + SUFFIX_ERROR;
    }

    public static String getErrorKeyAppendCode(HttpServletRequest request, String errorCode) {
        String prefix = getKey(request);
        // A blank code such as "" or spaces falls back to the plain error key; code 404 with
        // prefix order_list gives order_list_error_404.
        if (StringUtils.isNotBlank(errorCode))
            return prefix + SUFFIX_ERROR + UNDERSCORE + errorCode;
        else
            return prefix + SUFFIX_ERROR;
    }
}
