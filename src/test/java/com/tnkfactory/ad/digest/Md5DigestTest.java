/*
 * Tests Md5Digest against a table of known input/digest pairs in three ways. The whole input is
 * fed at once; the input is split at every possible point with a digest() call in between; and a
 * long buffer is fed from an offset in two pieces and compared with the JDK's MD5. It also checks
 * that reset() returns the digest to the empty-input state.
 */
package com.tnkfactory.ad.digest;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class Md5DigestTest {
    // The test suite of RFC 1321, appendix A.5.
    private static final String[][] RFC_1321 = {
        {"", "d41d8cd98f00b204e9800998ecf8427e"},
        {"a", "0cc175b9c0f1b6a831c399e269772661"},
        {"abc", "900150983cd24fb0d6963f7d28e17f72"},
        {"message digest", "f96b697d7cb7938d525a2f31aaf161d0"},
        {"abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b"},
        {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f"},
        {"12345678901234567890123456789012345678901234567890123456789012345678901234567890", "57edf4a22be3c955ac49da2e2107b67a"},
    };

    private static String hex(byte[] digest) {
        // BigInteger(1, …) reads the 16 bytes as a positive number, and %032x pads the result back
        // to 32 hex digits. For "a", whose digest starts with byte 0x0c, the output keeps its
        // leading "0c".
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void wholeUpdatesGiveTheRfc1321Digests() {
        for (String[] vector : RFC_1321) {
            Md5Digest md5 = new Md5Digest();
            md5.update(vector[0].getBytes(US_ASCII));
            assertEquals(vector[0], vector[1], hex(md5.digest()));
        }
    }

    @Test
    public void splitUpdatesGiveTheSameDigestsAndDigestLetsMoreDataFollow() {
        for (String[] vector : RFC_1321) {
            byte[] bytes = vector[0].getBytes(US_ASCII);
            // Cuts run from 0 to length inclusive, which covers an empty first part and an empty
            // second part; the empty string gets only cut 0.
            for (int cut = 0; cut <= bytes.length; cut++) {
                Md5Digest md5 = new Md5Digest();
                md5.update(bytes, 0, cut);
                // The intermediate result is discarded. The final assertion can pass only if
                // digest() leaves the running state intact for the bytes that follow.
                md5.digest();
                md5.update(bytes, cut, bytes.length - cut);
                assertEquals(vector[0] + " cut at " + cut, vector[1], hex(md5.digest()));
            }
        }
    }

    @Test
    public void longInputFedInPiecesFromAnOffsetMatchesTheJdk() throws Exception {
        byte[] bytes = new byte[1003];
        for (int i = 0; i < bytes.length; i++) {
            // The value is truncated to its low 8 bits, so for example i = 9 gives 286 and stores
            // 30.
            bytes[i] = (byte) (i * 31 + 7);
        }
        Md5Digest md5 = new Md5Digest();
        md5.update(bytes, 3, 200);
        // 3 + 200 = 203 and 200 + 800 = 1000, so the two pieces cover bytes 3 through 1002, the
        // same range as jdk.update(bytes, 3, 1000).
        md5.update(bytes, 203, 800);
        MessageDigest jdk = MessageDigest.getInstance("MD5");
        jdk.update(bytes, 3, 1000);
        assertArrayEquals(jdk.digest(), md5.digest());
        md5.reset();
        assertEquals(RFC_1321[0][1], hex(md5.digest()));
    }
}
