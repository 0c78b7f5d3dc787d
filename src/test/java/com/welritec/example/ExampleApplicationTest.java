/*
 * Starts the example application with prefix example, points its StatsD client at a loopback UDP
 * socket, calls the order endpoints over HTTP and checks the counter lines that arrive. The socket
 * is bound during static initialisation so its port exists before Spring resolves statsd.port, and
 * every test shares it.
 */
package com.welritec.example;

import static com.welritec.prometheus.integration.common.constant.Constants.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welritec.prometheus.integration.util.StatsdReqUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.util.ServletRequestPathUtils;

/**
 * Runs the example application on a random port, with a UDP socket on loopback as the StatsD server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "statsd.prefix=example")
class ExampleApplicationTest {

    /**
     * A counter line is the prefix, a dot and the key, then :1|c for an increment of one; the
     * mapping /order/{id} gives the key order_id.
     */
    private static final String ID_TOTAL = "example.order_id_total:1|c";
    private static final String ID_SUCCESS = "example.order_id_success:1|c";

    private static final DatagramSocket statsd = bindStatsd();

    @Autowired
    private TestRestTemplate rest;

    private static DatagramSocket bindStatsd() {
        try {
            // Port 0 takes any free port. The timeout makes receive throw after ten seconds
            // instead of hanging when a counter never arrives.
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            socket.setSoTimeout(10000);
            return socket;
        } catch (IOException e) {
            // A static initialiser cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void statsdPort(DynamicPropertyRegistry registry) {
        // The supplier is read when Spring resolves statsd.port, and its value replaces the
        // default 8125.
        registry.add("statsd.port", statsd::getLocalPort);
    }

    /** Receives datagrams until all the expected ones have arrived and returns every one received. */
    private static List<String> receive(String... expected) throws IOException {
        List<String> received = new ArrayList<>();
        byte[] buffer = new byte[512];
        // Lines that arrive before the last expected one stay in the result. With nothing
        // expected, the list comes back empty at once.
        while (!received.containsAll(Arrays.asList(expected))) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            statsd.receive(packet);
            // Only the packet's length is copied out of the reused buffer, and a datagram longer
            // than 512 bytes would be cut short.
            received.add(new String(packet.getData(), 0, packet.getLength(), UTF_8));
        }
        return received;
    }

    @Test
    void successfulCallSendsTotalAndSuccess() throws IOException {
        assertEquals("order 7", rest.getForObject("/order/7", String.class));
        // containsExactly also checks that total came before success and that nothing else arrived
        // first.
        assertThat(receive(ID_TOTAL, ID_SUCCESS)).containsExactly(ID_TOTAL, ID_SUCCESS);
    }

    @Test
    void failedCallSendsTotalAndErrorCodeWithoutSuccess() throws IOException {
        assertEquals(500, rest.getForEntity("/order/fail", String.class).getStatusCodeValue());
        // The counters of this later call mark where reading stops, so the any-order match also
        // shows that no order_fail_success was sent.
        rest.getForObject("/order/7", String.class);
        String failTotal = "example.order_fail_total:1|c";
        String failError = "example.order_fail_error_500:1|c";
        assertThat(receive(failTotal, failError, ID_TOTAL, ID_SUCCESS)).containsExactlyInAnyOrder(failTotal, failError, ID_TOTAL, ID_SUCCESS);
    }

    @Test
    void unmappedPathSendsNothing() throws IOException {
        assertEquals(404, rest.getForEntity("/nothing/here", String.class).getStatusCodeValue());
        // This uses the same marker call, and the exact match shows that the 404 request sent
        // nothing of its own.
        rest.getForObject("/order/7", String.class);
        assertThat(receive(ID_TOTAL, ID_SUCCESS)).containsExactly(ID_TOTAL, ID_SUCCESS);
    }

    @Test
    void keyGettersResolveTheHandlerOfTheRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/order/7");
        // Caches the parsed path on the request, where the handler lookup behind the key getters
        // reads it.
        ServletRequestPathUtils.parseAndCache(request);
        assertEquals("order_id_total", StatsdReqUtil.getReqTotalKey(request));
        assertEquals("order_id_success", StatsdReqUtil.getSuccessKey(request));
        assertEquals("order_id_error", StatsdReqUtil.getErrorKey(request));
        assertEquals("order_id_error_404", StatsdReqUtil.getErrorKeyAppendCode(request, "404"));
        // A blank code adds no suffix.
        assertEquals("order_id_error", StatsdReqUtil.getErrorKeyAppendCode(request, " "));

        MockHttpServletRequest unmapped = new MockHttpServletRequest("GET", "/nothing/here");
        ServletRequestPathUtils.parseAndCache(unmapped);
        assertEquals(DEFAULT_EVENT_ID + "_total", StatsdReqUtil.getReqTotalKey(unmapped));
    }
}
