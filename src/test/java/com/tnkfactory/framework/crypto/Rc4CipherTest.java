/*
 * Checks Rc4Cipher against fixed ciphertexts. Encrypting a range in place must match feeding the
 * same bytes one at a time through a fresh cipher with the same key. Running a second fresh cipher
 * over the ciphertext must restore the plaintext, because RC4 XORs the data with a keystream that
 * depends only on the key.
 */
package com.tnkfactory.framework.crypto;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class Rc4CipherTest {
    private static StreamCipher cipher(String key) {
        // scheduleKey() returns the cipher, so the helper hands back one that is ready to use.
        return new Rc4Cipher(key.getBytes(US_ASCII)).scheduleKey();
    }

    @Test
    public void encryptsTheKnownVectorByRangeAndByByte() {
        byte[] data = "Plaintext".getBytes(US_ASCII);
        cipher("Key").transformBytes(data, 0, data.length);
        // 9 bytes make 18 hex digits; the padding keeps a leading zero nibble.
        assertEquals("bbf316e8d940af0ad3", String.format("%018x", new BigInteger(1, data)));
        byte[] plain = "Plaintext".getBytes(US_ASCII);
        StreamCipher byByte = cipher("Key");
        for (int i = 0; i < plain.length; i++) {
            // transformByte returns an int, so each result is cast back to a byte.
            plain[i] = (byte) byByte.transformByte(plain[i]);
        }
        assertArrayEquals(data, plain);
    }

    @Test
    public void aFreshCipherWithTheSameKeyDecrypts() {
        byte[] data = "Attack at dawn".getBytes(US_ASCII);
        cipher("Secret").transformBytes(data, 0, data.length);
        assertEquals("45a01f645fc35b383552544b9bf5", String.format("%028x", new BigInteger(1, data)));
        cipher("Secret").transformBytes(data, 0, data.length);
        assertArrayEquals("Attack at dawn".getBytes(US_ASCII), data);
    }
}
