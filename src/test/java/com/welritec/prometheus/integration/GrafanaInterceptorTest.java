/*
 * Builds the interceptor without Spring, puts a mocked StatsD client into its private statsDClient
 * field and makes the client's increment throw. It then runs preHandle, postHandle and
 * afterCompletion in request order. From captured console output it checks that each phase logs
 * the exception instead of letting it escape, and that preHandle still returns true so the request
 * would go on.
 */
package com.welritec.prometheus.integration;

import static com.welritec.prometheus.integration.common.constant.Constants.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.timgroup.statsd.StatsDClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.method.HandlerMethod;

@ExtendWith(OutputCaptureExtension.class)
class GrafanaInterceptorTest {

    /**
     * Gives the HandlerMethod a GetMapping so that a key can be derived from /order.
     */
    static class OrderController {
        @GetMapping("/order")
        public void handle() {
        }
    }

    @Test
    void aFailingClientIsLoggedInEveryPhase(CapturedOutput output) throws Exception {
        StatsDClient client = mock(StatsDClient.class);
        // anyString matches any non-null key, so every increment call fails.
        doThrow(new IllegalStateException("statsd down")).when(client).increment(anyString());
        GrafanaInterceptor interceptor = new GrafanaInterceptor();
        ReflectionTestUtils.setField(interceptor, "statsDClient", client);
        HandlerMethod handler = new HandlerMethod(new OrderController(), OrderController.class.getMethod("handle"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/order");
        MockHttpServletResponse response = new MockHttpServletResponse();

        assertThat(interceptor.preHandle(request, response, handler)).isTrue();
        interceptor.postHandle(request, response, handler, null);
        // Set before afterCompletion, as an exception handler would set it during a failed
        // request.
        request.setAttribute(PROMETHEUS_ERROR_CODE, "500");
        interceptor.afterCompletion(request, response, handler, null);

        assertThat(output).contains("preHandle exception:java.lang.IllegalStateException: statsd down",
                "postHandle exception:java.lang.IllegalStateException: statsd down",
                "afterCompletion exception:java.lang.IllegalStateException: statsd down");
    }
}
