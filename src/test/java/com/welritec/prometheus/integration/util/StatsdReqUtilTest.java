/*
 * Each case wraps a nested controller's handle method in a HandlerMethod and passes a request
 * whose HTTP method selects which mapping annotation is read. The class path and method path are
 * joined, slashes become underscores and braces are dropped, with no leading or trailing
 * underscore, so /order plus /get/{id}/ gives order_get_id.
 */
package com.welritec.prometheus.integration.util;

import static com.welritec.prometheus.integration.common.constant.Constants.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;

/**
 * Naming rules of StatsdReqUtil.getEventIdKey.
 */
class StatsdReqUtilTest {

    @RequestMapping("/order")
    static class OrderController {
        /**
         * Several verb annotations on one method let each HTTP method pick a different path from
         * the same handler.
         */
        @GetMapping("/get/{id}/")
        @PostMapping(path = "/post")
        @PutMapping("/put")
        @DeleteMapping("/delete")
        @PatchMapping("/patch")
        @RequestMapping("/any")
        public void handle() {
        }
    }

    static class NoClassMappingController {
        /**
         * A GetMapping with no path counts as blank, so the RequestMapping /{{a}}/b gives a_b.
         */
        @GetMapping
        @RequestMapping(path = "/{{a}}/b")
        public void handle() {
        }
    }

    @RequestMapping("order")
    static class NoSlashController {
        @GetMapping("list")
        public void handle() {
        }
    }

    private static String key(Object controller, String httpMethod) throws Exception {
        HandlerMethod handlerMethod = new HandlerMethod(controller, controller.getClass().getMethod("handle"));
        // The URI is always /, so results differ only by the HTTP method and the annotations.
        return StatsdReqUtil.getEventIdKey(handlerMethod, new MockHttpServletRequest(httpMethod, "/"));
    }

    @Test
    void theVerbAnnotationOfTheHttpMethodGivesThePath() throws Exception {
        assertEquals("order_get_id", key(new OrderController(), "GET"));
        assertEquals("order_post", key(new OrderController(), "POST"));
        assertEquals("order_put", key(new OrderController(), "PUT"));
        assertEquals("order_delete", key(new OrderController(), "DELETE"));
        assertEquals("order_patch", key(new OrderController(), "PATCH"));
        // HEAD uses the GetMapping path.
        assertEquals("order_get_id", key(new OrderController(), "HEAD"));
    }

    @Test
    void otherVerbsAndBlankPathsFallBackToTheMethodRequestMapping() throws Exception {
        // OPTIONS has no verb annotation, so the method's RequestMapping /any applies.
        assertEquals("order_any", key(new OrderController(), "OPTIONS"));
        assertEquals("a_b", key(new NoClassMappingController(), "GET"));
    }

    @Test
    void pathsWithoutSlashesAreJoinedWithOne() throws Exception {
        // order and list have no slashes but are still joined with one underscore.
        assertEquals("order_list", key(new NoSlashController(), "GET"));
    }

    @Test
    void bothArgumentsNullGiveTheDefault() {
        assertEquals(DEFAULT_EVENT_ID, StatsdReqUtil.getEventIdKey(null, null));
    }
}
