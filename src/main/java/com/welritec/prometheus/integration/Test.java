/*
 * Runs the brace-stripping and slash-to-underscore steps of StatsdReqUtil.getEventIdKey on one
 * fixed path and logs each stage.
 */
package com.welritec.prometheus.integration;

import static com.welritec.prometheus.integration.common.constant.Constants.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test {
    private static final Logger log = LoggerFactory.getLogger(Test.class);

    public static void main(String[] args) {
        // Traced: removing braces gives /v1/handele/aa/p, slashes become _v1_handele_aa_p, and
        // trimming yields v1_handele_aa_p.
        String onePath = "/v1/handele/{{aa}}/{p}";
        if (onePath.indexOf(LEFT_BRACE) != -1 && onePath.indexOf(RIGHT_BRACE) != -1) {
            log.info("before replace '{','}':{}", onePath);
            onePath = onePath.replace(LEFT_BRACE, BLANK);
            onePath = onePath.replace(RIGHT_BRACE, BLANK);
            log.info("after replace '{','}':{}", onePath);
        }
        onePath = onePath.replace(SLASH, UNDERSCORE);
        // The loops remove runs of underscores left by leading or trailing slashes.
        while (onePath.startsWith(UNDERSCORE)) {
            onePath = onePath.substring(1);
        }
        while (onePath.endsWith(UNDERSCORE)) {
            onePath = onePath.substring(0, onePath.length() - 1);
        }
        log.info("at last,onePath={}", onePath);
    }
}
