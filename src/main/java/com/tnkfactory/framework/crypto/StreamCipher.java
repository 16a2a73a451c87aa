package com.tnkfactory.framework.crypto;

/** A cipher that XORs data with a key stream. */
public interface StreamCipher {
    int transformByte(int value);

    int transformByteAlt(int value);

    StreamCipher scheduleKey();

    void transformBytes(byte[] buffer, int offset, int length);
}
