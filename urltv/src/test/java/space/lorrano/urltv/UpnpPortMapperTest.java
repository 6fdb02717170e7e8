/*
 * Runs UpnpPortMapper against a local UpnpGateway reached through the discovery system property,
 * checking that a mapping is added for this machine and removed on close, that a port another
 * device holds fails with UPnP code 718 and stays as it was, and that a silent address fails in
 * bounded time.
 */
package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.upnp.UpnpGateway;

class UpnpPortMapperTest {
    private UpnpGateway gateway;

    @BeforeEach
    void startGateway() throws IOException {
        gateway = new UpnpGateway(0, 0, "203.0.113.7");
        gateway.start();
        // Set before each test so open() discovers this gateway; stopGateway clears it so no later
        // test inherits the address.
        System.setProperty(UpnpPortMapper.DISCOVERY_PROPERTY, gateway.discoveryAddress());
    }

    @AfterEach
    void stopGateway() {
        System.clearProperty(UpnpPortMapper.DISCOVERY_PROPERTY);
        gateway.stop();
    }

    @Test
    void mapsTheSamePortToThisMachineUntilClosed() throws Exception {
        UpnpPortMapper.Mapping mapping = UpnpPortMapper.open(38591);
        assertEquals("203.0.113.7", mapping.externalAddress());
        UpnpGateway.PortMapping held = gateway.mapping("TCP", 38591);
        assertEquals("127.0.0.1", held.internalClient());
        assertEquals(38591, held.internalPort());
        assertTrue(mapping.renewable());

        mapping.close();
        assertNull(gateway.mapping("TCP", 38591));
        // A second close does not throw, but once closed, renew is refused.
        mapping.close();
        assertThrows(IllegalStateException.class, mapping::renew);
    }

    @Test
    void aPortAnotherDeviceHoldsFailsWithItsUpnpCode() {
        gateway.addMapping("TCP", 38592, "192.0.2.50", 38592, "other device", 0);
        IOException error = assertThrows(IOException.class, () -> UpnpPortMapper.open(38592));
        // (?s) lets the dots span line breaks, and \b keeps 718 from matching inside a longer
        // number.
        assertTrue(error.getMessage().matches("(?s).*\\b718\\b.*"), error.getMessage());
        assertEquals("192.0.2.50", gateway.mapping("TCP", 38592).internalClient());
    }

    @Test
    void noAnswerFailsWithinTheDiscoveryTime() throws IOException {
        // A bound UDP socket that never answers leaves discovery unanswered; the 10 s limit
        // requires open to give up and throw rather than hang.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty(UpnpPortMapper.DISCOVERY_PROPERTY, "127.0.0.1:" + silent.getLocalPort());
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IOException.class, () -> UpnpPortMapper.open(38593)));
        }
    }
}
