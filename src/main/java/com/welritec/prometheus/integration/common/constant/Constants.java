/*
 * Shared string constants: the request attribute names the interceptor and key builder use to pass
 * state within one request, the fallback metric prefix, the metric-name suffixes, and the
 * characters used to turn a mapping path into a prefix.
 */
package com.welritec.prometheus.integration.common.constant;

/**
 * service service常量.
 *
 */
public class Constants {

    /**
     * 定义属性key值
     */
    public static final String PROMETHEUS_EVENT_ID  = "prometheusEventId";

    public static final String DEFAULT_EVENT_ID = "monitorEventId";

    public static final String PROMETHEUS_MONITOR_URI = "prometheusMonitorURI";
    /**
     * 定义 /
     */
    public static final String SLASH = "/";

    /**
     * 定义 _
     */
    public static final String UNDERSCORE = "_";

    /**
     * 定义 后缀
     */
    public static final String SUFFIX_TOTAL = "_total";

    public static final String SUFFIX_SUCCESS = "_success";

    public static final String SUFFIX_ERROR = "_error";

    /**
     * 定义 {
     */
    public static final String LEFT_BRACE = "{";

    /**
     * 定义 }
     */
    public static final String RIGHT_BRACE = "}";

    /**
     * 定义 ""
     */
    public static final String BLANK = "";

    /**
     * Any non-null value marks the request as failed, and that value is appended to its error
     * metric name.
     */
    public static final String PROMETHEUS_ERROR_CODE = "prometheusErrorCode";

    /**
     * 定义 /error
     */
    public static final String ERROR_SERVLET_PATH = "/error";
}
