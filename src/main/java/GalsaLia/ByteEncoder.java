package GalsaLia;

import java.io.ByteArrayOutputStream;

/**
 * Writes values bit by bit, most significant bit first.
 */
class ByteEncoder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int pending = 0;
    private int pendingBits = 0;

    void writeInt(int value) {
        // Most significant bit first, so writeInt(1) writes 31 zero bits and then a 1.
        for (int bit = 31; bit >= 0; bit--) {
            this.writeBit((value >>> bit) & 1);
        }
    }

    private void writeBit(int bit) {
        // Bits collect in pending until there are eight; the full byte is then written and the
        // count starts again.
        this.pending = (this.pending << 1) | bit;
        if (++this.pendingBits == 8) {
            this.out.write(this.pending);
            this.pending = 0;
            this.pendingBits = 0;
        }
    }

    /**
     * Pads the pending bits with zeros up to a boundary of 2^log2Bits bits.
     */
    void flushBits(int log2Bits) {
        // Counts the written bits, pending ones included. flushBits(3) pads to a byte boundary and
        // flushBits(5) to a 32-bit boundary.
        int boundary = 1 << log2Bits;
        while ((this.out.size() * 8 + this.pendingBits) % boundary != 0) {
            this.writeBit(0);
        }
    }

    /**
     * Writes out any bits still pending, padded to a whole byte.
     */
    void close() {
        this.flushBits(3);
    }

    byte[] toByteArray() {
        return this.out.toByteArray();
    }
}
