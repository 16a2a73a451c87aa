/*
 * Encrypts and decrypts short strings with AES in CFB8 mode, using the key from
 * AppUtil.getSignatureKey, and carries the result as hex text. encrypt draws a random 16-byte IV
 * and returns hex(IV) followed by hex(ciphertext); decrypt takes the first 32 hex characters back
 * as the IV. Text is converted with EUC-KR both ways, so only strings that encode in EUC-KR
 * round-trip. CFB8 needs no padding, so the ciphertext has exactly as many bytes as the plaintext.
 */
package app.util;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class CryptoUtil {

    /**
     * Reads the bytes as a positive BigInteger and zero-pads to two characters per byte, so
     * leading zero bytes survive: {0x00, 0x0f} gives "000f".
     */
    public static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }
    // 앞 32자리는 IV, 나머지는 암호문 (모두 16진수 문자열)
    public static String decrypt(Context context,String strCipher) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKey k = AppUtil.getSignatureKey(context);
        final Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
        // A string shorter than 32 characters makes substring throw; 32 hex characters are the
        // 16-byte AES block used as the IV.
        byte[] iv = hexToBytes(strCipher.substring(0, 32));
        c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
        // Must match the charset in encrypt, or non-ASCII text decodes wrongly.
        Charset charsetK = Charset.forName("EUC-KR");
        byte[] plainBytes = c.doFinal(hexToBytes(strCipher.substring(32)));
        String strPlain = new String(plainBytes, charsetK);
        return strPlain;
    }
    public static String encrypt(Context context,String strPlain) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey k = AppUtil.getSignatureKey(context);
        Charset charsetK = Charset.forName("EUC-KR");
        Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
        // AES blocks are 16 bytes, so the IV takes 32 hex characters, which is the length decrypt
        // expects.
        byte[] iv = new byte[c.getBlockSize()];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        c.doFinal(strPlain.getBytes(charsetK));
        byte[] encryptBytes = c.doFinal(strPlain.getBytes(charsetK));
        // Example: a 3-byte plaintext gives 32 + 6 = 38 hex characters.
        return toHex(iv) + toHex(encryptBytes);
    }

    /**
     * Turns each pair of hex characters into one byte, in either letter case; the byte cast wraps
     * values above 127, so "ff" becomes -1. An odd trailing character is ignored.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int x = i * 2;
            bytes[i] = (byte) Integer.parseInt(s.substring(x, x + 2), 16);
        }
        return bytes;
    }
}
