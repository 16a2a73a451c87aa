package com.tnkfactory.framework.crypto;

public class Rc4Cipher implements StreamCipher {

    private int[] sBox = new int[256];

    private byte[] key;
  
    private int i = 0;
    private int j = 0;
  
    public Rc4Cipher(byte[] key) {
        this.key = key;
    }

    private final int toUnsignedByte(byte b) {
        return b < 0 ?  b + 256 : b;
    }

    private final void swap(int[] array, int i, int j) {
        int k = array[i];
        array[i] = array[j];
        array[j] = k;
    }

    @Override
    public int transformByte(int value) {
        i = (i + 1) & 0xff;
        j = (j + sBox[i]) & 0xff;
        swap(sBox, i, j);
        int t = (sBox[i] + sBox[j]) & 0xff;
        return value ^ (byte) sBox[t];
    }

    @Override
    public int transformByteAlt(int value) {
        i = (i + 1) & 0xff;
        j = (j + sBox[i]) & 0xff;
        swap(sBox, i, j);
        int t = (sBox[i] + sBox[j]) & 0xff;
        return value ^ (byte) sBox[t];
    }

    /**
     * Resets the stream position and runs the key schedule over the key,
     * permuting the S-box.
     * 
     * @return this cipher
     */
    @Override
    public StreamCipher scheduleKey() {
        i = 0;
        j = 0;
    	
        if (key.length < 1 || key.length > 32) {
            throw new IllegalArgumentException(
                    "number of bytes must be between 1 and 32");
        }

        int loopindex = 0;
        int sum = 0;

        for (loopindex = 0; loopindex < sBox.length; loopindex++) {
            sBox[loopindex] = loopindex;
        }

        for (loopindex = 0, sum = 0; loopindex < sBox.length; loopindex++) {
            sum = (toUnsignedByte(key[loopindex % key.length]) + sBox[loopindex] + sum) % 256;
            swap(sBox, loopindex, sum);
        }

        return this;
    }

    /**
     * XORs a range of a byte array with the key stream, in place.
     * 
     * @param buffer
     *            - The byte array to transform.
     * @param offset
     *            - The index of the first byte to transform.
     * @param length
     *            - The number of bytes to transform.
     */
    @Override
    public void transformBytes(byte[] buffer, int offset, int length) {
        for (int outer = offset; outer < (offset + length); outer++) {
            i = (i + 1) & 0xff;
            j = (j + sBox[i]) & 0xff;

            swap(sBox, i, j);
            int t = (sBox[i] + sBox[j]) & 0xff;

            buffer[outer] ^= (byte) sBox[t];
        }
    }

}
