package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MediaUrlPolicyTest {
    @Test
    void httpUrlsAreTrimmedAndParse() {
        assertTrue(MediaUrlPolicy.isHttpUrl(" HTTPS://example.com/a.mp4 "));
        assertTrue(MediaUrlPolicy.isHttpUrl("http://192.168.1.5/a.mp4"));
        for (String refused : new String[] {
            null, " ", "ftp://example.com/a.mp4", "javascript:alert(1)", "example.com/a.mp4",
            "http://exa mple.com/a.mp4"
        }) {
            assertFalse(MediaUrlPolicy.isHttpUrl(refused), refused);
        }
    }

    @Test
    void publicUrlsRefuseLocalAndPrivateHostsAndUserinfo() {
        for (String refused : new String[] {
            "http://localhost/a", "http://LOCALHOST./a", "http://tv.localhost/a", "http://nas.local/a",
            "http://db.internal/a", "http://0.1.2.3/a", "http://10.0.0.8/a", "http://127.0.0.1:8080/a",
            "http://100.64.0.1/a", "http://169.254.1.1/a", "http://172.16.0.1/a", "http://172.31.255.255/a",
            "http://192.168.1.5/a.mp4", "http://198.18.0.1/a", "http://224.0.0.1/a",
            "http://[::1]/a", "http://[::]/a", "http://[fd12::1]/a", "http://[fe80::1]/a",
            "https://user:secret@example.com/a", "http:///a", "ftp://example.com/a"
        }) {
            assertFalse(MediaUrlPolicy.isPublicHttpUrl(refused), refused);
        }
        for (String allowed : new String[] {
            "https://example.com/a.mp4", " https://fd.example.com/a ", "http://172.32.0.1/a",
            "http://100.128.0.1/a", "http://8.8.8.8/a", "http://[2001:db8::1]/a",
            "https://www.youtube.com/watch?v=dQw4w9WgXcQ"
        }) {
            assertTrue(MediaUrlPolicy.isPublicHttpUrl(allowed), allowed);
        }
    }
}
