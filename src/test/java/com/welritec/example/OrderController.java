/*
 * Example endpoints: /order/{id} succeeds and /order/fail throws. The exception handler turns the
 * failure into a 500 and stores that code on the request for the metrics key, which gives
 * order_fail_error_500.
 */
package com.welritec.example;

import static com.welritec.prometheus.integration.common.constant.Constants.*;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/order")
public class OrderController {

    @GetMapping("/{id}")
    public String get(@PathVariable String id) {
        return "order " + id;
    }

    /**
     * Spring prefers this literal path over /{id}, so /order/fail reaches this method.
     */
    @GetMapping("/fail")
    public String fail() {
        throw new IllegalStateException("failed");
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<String> onFailure(IllegalStateException e, HttpServletRequest request) {
        // Read later under PROMETHEUS_ERROR_CODE and appended to the error key.
        request.setAttribute(PROMETHEUS_ERROR_CODE, "500");
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
    }
}
