/*
 * Pins the rules the device check depends on: PayloadCrypto's key and ciphertext format,
 * MdmHelper's single-line DES3 token round trip, its version comparison, and how postData reports
 * an answer whose Result is not OK.
 */
package com.norronia.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ciphers and the rules the device check rests on. */
@RunWith(RobolectricTestRunner.class)
public class CryptoRulesTest {

    @Test
    public void payloadCryptoRoundTripsAndRefusesAnotherKey() throws Exception {
        String key = PayloadCrypto.generateKey();
        String sealed = PayloadCrypto.encrypt("{\"DvcId\":\"기기 1\"}", key);
        // Key and ciphertext together may use only letters, digits, underscore and hyphen, with no
        // padding or line breaks, so both can be placed in JSON or URLs as they are.
        assertTrue((key + sealed).matches("[A-Za-z0-9_-]+"));
        assertEquals("{\"DvcId\":\"기기 1\"}", PayloadCrypto.decrypt(sealed, key));
        // Sealing the same text twice with one key must give different output, so encryption is
        // not deterministic.
        assertNotEquals(sealed, PayloadCrypto.encrypt("{\"DvcId\":\"기기 1\"}", key));
        try {
            // A wrong key must end in GeneralSecurityException rather than in returned text.
            PayloadCrypto.decrypt(sealed, PayloadCrypto.generateKey());
            throw new AssertionError("decrypted with another key");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void des3CipherRoundTripsWithoutLineBreaks() {
        String token = MdmHelper.encryptString("kim.minsu|Passw0rd!|en|357000000000001|2026-12-15_101010|com.norronia.mdm|");
        // The token must come out as one line, with no Base64 line wrapping kept.
        assertFalse(token.contains("\n"));
        assertEquals("kim.minsu|Passw0rd!|en|357000000000001|2026-12-15_101010|com.norronia.mdm|", MdmHelper.decryptString(token));
    }

    @Test
    public void compareVersionPadsEachPartToTheWiderWidth() {
        // The call is true when the first version is not newer. For example, 9 against 10 pads to
        // 09 and 10, giving true; 1.10.0 against 1.9.0 compares 10 with 09 and gives false; equal
        // versions give true.
        assertTrue(MdmHelper.compareVersion("9", "10"));
        assertFalse(MdmHelper.compareVersion("11", "10"));
        assertTrue(MdmHelper.compareVersion("1.0.0", "1.0.0"));
        assertFalse(MdmHelper.compareVersion("1.10.0", "1.9.0"));
        assertTrue(MdmHelper.compareVersion("1.9.0", "1.10.0"));
    }

    @Test
    public void answerThatIsNotOkBecomesAConnectionFailure() throws Exception {
        // Port 0 lets the system pick a free port; the answer is encrypted like a normal one, so
        // only its Result of NG should lead to the F:CONN: prefix.
        HttpServer server = MdmTestSupport.serverAnswering(0, "{\"Result\":\"NG\",\"Response\":\"\"}", null);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mdm/";
            assertTrue(MdmHelper.postData(url, server.getAddress().getPort(), "REGCHK", "{DvcId:\"1\"}").startsWith("F:CONN:"));
        } finally {
            server.stop(0);
        }
    }
}
