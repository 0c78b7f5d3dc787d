/*
 * Runs Test.main with no arguments and checks the captured output for the name it derives.
 */
package com.welritec.prometheus.integration;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class TestMainTest {

    /**
     * Fully qualified because Test in this package means the class under test.
     */
    @org.junit.jupiter.api.Test
    void mainPrintsTheDerivedName(CapturedOutput output) {
        Test.main(new String[0]);
        assertThat(output).contains("at last,onePath=v1_handele_aa_p");
    }
}
