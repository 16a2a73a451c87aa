/*
 * Holds one MD5 working state for Md5Digest: the four hash words, the pending partial block, and a
 * running count that update keeps in bits.
 */
package com.tnkfactory.ad.digest;

class Md5State {
    final Md5Digest owner;
    boolean finalized;
    int[] hashState;
    byte[] buffer;
    long byteCount;

    Md5State(Md5Digest digest) {
        this.owner = digest;
        // Starts finalized; Md5Digest.reset clears this flag for finalState.
        this.finalized = true;
        this.hashState = new int[4];
        this.buffer = new byte[64];
        this.reset();
    }

    /**
     * Copies array contents into this object's own arrays, so later changes to either state do not
     * affect the other.
     */
    final void copyFrom(Md5State state) {
        System.arraycopy(state.buffer, 0, this.buffer, 0, this.buffer.length);
        System.arraycopy(state.hashState, 0, this.hashState, 0, this.hashState.length);
        this.finalized = state.finalized;
        this.byteCount = state.byteCount;
    }

    /**
     * The buffer is not cleared, because with the count at zero its old bytes are overwritten
     * before they are ever read.
     */
    final void reset() {
        this.hashState[0] = 1732584193;
        this.hashState[1] = -271733879;
        this.hashState[2] = -1732584194;
        this.hashState[3] = 271733878;
        this.byteCount = 0L;
    }
}
