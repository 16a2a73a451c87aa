/*
 * Computes an MD5 hash incrementally. update feeds bytes through a 64-byte buffer and runs the
 * compression on each full block, and digest pads a copy of the running state and returns the
 * 16-byte result. Two Md5State objects are kept: the running state that update changes, and
 * finalState, which digest builds from a copy so more data can still be added afterwards.
 * finalState's finalized flag caches the last result until the next update or reset. The words
 * array is one shared scratch buffer, so one instance is not fit for concurrent use.
 */
package com.tnkfactory.ad.digest;

public class Md5Digest {
    /**
     * Source of the padding that digest appends; only the first padLength bytes are used, which is
     * between 1 and 64.
     */
    private static final byte[] PADDING = {
        -128, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private Md5State state = new Md5State(this);
    private Md5State finalState = new Md5State(this);
    /**
     * Scratch block of sixteen 32-bit words, refilled by bytesToWords before each transform.
     */
    private int[] words;

    public Md5Digest() {
        this.words = new int[16];
        // reset also clears the finalized flag that Md5State's constructor sets. Without it, the
        // first digest would return the unpadded starting words instead of computing a result.
        this.reset();
    }

    /**
     * Each of the four step functions adds a bitwise mix of b, c and d, a message word and a
     * constant to a, rotates the sum left by s bits, then adds b; the functions differ only in the
     * mix.
     */
    private static int roundF(int a, int b, int c, int d, int x, int s, int t) {
        a += (b & c | ~b & d) + x + t;
        return (a << s | a >>> 32 - s) + b;
    }

    private static int roundG(int a, int b, int c, int d, int x, int s, int t) {
        a += (b & d | c & ~d) + x + t;
        return (a << s | a >>> 32 - s) + b;
    }

    private static int roundH(int a, int b, int c, int d, int x, int s, int t) {
        a += (b ^ c ^ d) + x + t;
        return (a << s | a >>> 32 - s) + b;
    }

    private static int roundI(int a, int b, int c, int d, int x, int s, int t) {
        a += (c ^ (b | ~d)) + x + t;
        return (a << s | a >>> 32 - s) + b;
    }

    private void update(Md5State target, byte[] input, int offset, int length) {
        // Any new data invalidates the cached digest. This line also runs when digest pads
        // finalState, and digest sets the flag back afterwards.
        this.finalState.finalized = false;
        // A length that runs past the end of the array is cut to what remains.
        if (offset + length > input.length) {
            length = input.length - offset;
        }

        // byteCount holds bits, so >>> 3 gives bytes and & 63 gives the number of bytes already
        // waiting in the buffer.
        int index = (int)(target.byteCount >>> 3) & 63;
        target.byteCount += (long)(length << 3);
        int partLength = 64 - index;
        int i = 0;
        // For example, with 10 bytes buffered and 100 new: 54 fill the buffer for one transform,
        // no further full block fits, and the last 46 go to buffer position 0, leaving 46 bytes
        // pending.
        if (length >= partLength) {
            System.arraycopy(input, offset, target.buffer, index, partLength);
            transform(target, this.bytesToWords(target.buffer, 64, 0));

            // Full 64-byte blocks are hashed straight from input without being copied to the
            // buffer.
            for(i = partLength; i + 63 < length; i += 64) {
                transform(target, this.bytesToWords(input, 64, i + offset));
            }

            index = 0;
        }

        // Leftover bytes wait in the buffer for the next update or digest.
        if (i < length) {
            for(int j = i; j < length; ++j) {
                target.buffer[index + j - i] = input[j + offset];
            }
        }

    }

    public void reset() {
        // Only the running state restarts; the cleared flag makes the next digest rebuild
        // finalState.
        this.state.reset();
        this.finalState.finalized = false;
    }

    /**
     * Runs 64 steps over one block in four groups of sixteen, each group with its own step
     * function and word order, then adds the results into the hash state. Int overflow keeps these
     * additions modulo 2^32.
     */
    private static void transform(Md5State target, int[] x) {
        int[] hash = target.hashState;
        int a = hash[0];
        int b = hash[1];
        int c = hash[2];
        int d = hash[3];
        a = roundF(a, b, c, d, x[0], 7, -680876936);
        d = roundF(d, a, b, c, x[1], 12, -389564586);
        c = roundF(c, d, a, b, x[2], 17, 606105819);
        b = roundF(b, c, d, a, x[3], 22, -1044525330);
        a = roundF(a, b, c, d, x[4], 7, -176418897);
        d = roundF(d, a, b, c, x[5], 12, 1200080426);
        c = roundF(c, d, a, b, x[6], 17, -1473231341);
        b = roundF(b, c, d, a, x[7], 22, -45705983);
        a = roundF(a, b, c, d, x[8], 7, 1770035416);
        d = roundF(d, a, b, c, x[9], 12, -1958414417);
        c = roundF(c, d, a, b, x[10], 17, -42063);
        b = roundF(b, c, d, a, x[11], 22, -1990404162);
        a = roundF(a, b, c, d, x[12], 7, 1804603682);
        d = roundF(d, a, b, c, x[13], 12, -40341101);
        c = roundF(c, d, a, b, x[14], 17, -1502002290);
        b = roundF(b, c, d, a, x[15], 22, 1236535329);
        a = roundG(a, b, c, d, x[1], 5, -165796510);
        d = roundG(d, a, b, c, x[6], 9, -1069501632);
        c = roundG(c, d, a, b, x[11], 14, 643717713);
        b = roundG(b, c, d, a, x[0], 20, -373897302);
        a = roundG(a, b, c, d, x[5], 5, -701558691);
        d = roundG(d, a, b, c, x[10], 9, 38016083);
        c = roundG(c, d, a, b, x[15], 14, -660478335);
        b = roundG(b, c, d, a, x[4], 20, -405537848);
        a = roundG(a, b, c, d, x[9], 5, 568446438);
        d = roundG(d, a, b, c, x[14], 9, -1019803690);
        c = roundG(c, d, a, b, x[3], 14, -187363961);
        b = roundG(b, c, d, a, x[8], 20, 1163531501);
        a = roundG(a, b, c, d, x[13], 5, -1444681467);
        d = roundG(d, a, b, c, x[2], 9, -51403784);
        c = roundG(c, d, a, b, x[7], 14, 1735328473);
        b = roundG(b, c, d, a, x[12], 20, -1926607734);
        a = roundH(a, b, c, d, x[5], 4, -378558);
        d = roundH(d, a, b, c, x[8], 11, -2022574463);
        c = roundH(c, d, a, b, x[11], 16, 1839030562);
        b = roundH(b, c, d, a, x[14], 23, -35309556);
        a = roundH(a, b, c, d, x[1], 4, -1530992060);
        d = roundH(d, a, b, c, x[4], 11, 1272893353);
        c = roundH(c, d, a, b, x[7], 16, -155497632);
        b = roundH(b, c, d, a, x[10], 23, -1094730640);
        a = roundH(a, b, c, d, x[13], 4, 681279174);
        d = roundH(d, a, b, c, x[0], 11, -358537222);
        c = roundH(c, d, a, b, x[3], 16, -722521979);
        b = roundH(b, c, d, a, x[6], 23, 76029189);
        a = roundH(a, b, c, d, x[9], 4, -640364487);
        d = roundH(d, a, b, c, x[12], 11, -421815835);
        c = roundH(c, d, a, b, x[15], 16, 530742520);
        b = roundH(b, c, d, a, x[2], 23, -995338651);
        a = roundI(a, b, c, d, x[0], 6, -198630844);
        d = roundI(d, a, b, c, x[7], 10, 1126891415);
        c = roundI(c, d, a, b, x[14], 15, -1416354905);
        b = roundI(b, c, d, a, x[5], 21, -57434055);
        a = roundI(a, b, c, d, x[12], 6, 1700485571);
        d = roundI(d, a, b, c, x[3], 10, -1894986606);
        c = roundI(c, d, a, b, x[10], 15, -1051523);
        b = roundI(b, c, d, a, x[1], 21, -2054922799);
        a = roundI(a, b, c, d, x[8], 6, 1873313359);
        d = roundI(d, a, b, c, x[15], 10, -30611744);
        c = roundI(c, d, a, b, x[6], 15, -1560198380);
        b = roundI(b, c, d, a, x[13], 21, 1309151649);
        a = roundI(a, b, c, d, x[4], 6, -145523070);
        d = roundI(d, a, b, c, x[11], 10, -1120210379);
        c = roundI(c, d, a, b, x[2], 15, 718787259);
        b = roundI(b, c, d, a, x[9], 21, -343485551);
        hash[0] += a;
        hash[1] += b;
        hash[2] += c;
        hash[3] += d;
    }

    private int[] bytesToWords(byte[] input, int length, int offset) {
        int j = 0;

        for(int i = 0; i < length; i += 4) {
            // Packs four bytes into each word little-endian, first byte lowest; length is always
            // 64 here.
            this.words[j] = input[i + offset] & 255 | (input[i + 1 + offset] & 255) << 8 | (input[i + 2 + offset] & 255) << 16 | (input[i + 3 + offset] & 255) << 24;
            ++j;
        }

        // Returns the shared array, which the next call overwrites, so transform must finish with
        // it first.
        return this.words;
    }

    public void update(byte[] input) {
        this.update(input, 0, input.length);
    }

    public void update(byte[] input, int offset, int length) {
        this.update(this.state, input, offset, length);
    }

    public byte[] digest() {
        if (!this.finalState.finalized) {
            // Working on a copy leaves the running state untouched, so update can continue after
            // digest.
            this.finalState.copyFrom(this.state);
            long bitCount = this.finalState.byteCount;
            int index = (int)(bitCount >>> 3 & 63L);
            int padLength;
            // Padding brings the byte position to 56 within a block, leaving 8 bytes for the
            // length. With 10 bytes seen it pads 46; with 60 seen it pads 60, reaching position 56
            // of the next block.
            if (index < 56) {
                padLength = 56 - index;
            } else {
                padLength = 120 - index;
            }

            this.update(this.finalState, PADDING, 0, padLength);
            // bitCount was read before padding, so the appended length is the message's bit count
            // without the padding.
            this.update(this.finalState, encodeLength(bitCount), 0, 8);
            this.finalState.finalized = true;
        }

        // Reads the four hash words out little-endian as 16 bytes, in a new array on each call.
        return wordsToBytes(this.finalState.hashState, 16);
    }

    private static byte[] encodeLength(long value) {
        // Writes the 64-bit count as eight bytes, lowest byte first.
        return new byte[]{(byte)((int)(value & 255L)), (byte)((int)(value >>> 8 & 255L)), (byte)((int)(value >>> 16 & 255L)), (byte)((int)(value >>> 24 & 255L)), (byte)((int)(value >>> 32 & 255L)), (byte)((int)(value >>> 40 & 255L)), (byte)((int)(value >>> 48 & 255L)), (byte)((int)(value >>> 56 & 255L))};
    }

    private static byte[] wordsToBytes(int[] input, int length) {
        byte[] output = new byte[length];
        int j = 0;

        for(int i = 0; i < length; i += 4) {
            int word = input[j];
            output[i] = (byte)(word & 255);
            output[i + 1] = (byte)(word >>> 8 & 255);
            output[i + 2] = (byte)(word >>> 16 & 255);
            output[i + 3] = (byte)(word >>> 24 & 255);
            ++j;
        }

        return output;
    }
}
