/*
 * Reads unsigned bit fields from a byte array, most significant bit first. It tracks the current
 * byte and how many of its bits are already consumed. readBits first takes what is left of a
 * partly read byte, then whole bytes, then the leading bits of the next byte.
 */
package imaging;

public final class BitSource {
    /**
     * bytePos indexes the current byte; bitPos counts bits already consumed from it and stays in
     * 0..7 between calls.
     */
    public int bytePos;
    public int bitPos;
    public final byte[] bytes;

    public BitSource(byte[] bytes) {
        this.bytes = bytes;
    }

    public final int bitsAvailable() {
        // For example, a 3-byte array with bytePos 1 and bitPos 3 gives (3-1)*8-3 = 13 bits left.
        return ((this.bytes.length - this.bytePos) * 8) - this.bitPos;
    }

    public final int readBits(int numBits) {
        // Counts outside 1..32 or above bitsAvailable() throw with the count as the message. A
        // 32-bit read can come back negative because its top bit lands in the int sign bit.
        if (numBits < 1 || numBits > 32 || numBits > bitsAvailable()) {
            throw new IllegalArgumentException(String.valueOf(numBits));
        }
        int result = 0;
        int bitsLeft = this.bitPos;
        byte[] data = this.bytes;
        if (bitsLeft > 0) {
            int bitsLeft2 = 8 - bitsLeft;
            int bitsToRead = numBits < bitsLeft2 ? numBits : bitsLeft2;
            int bitsToNotRead = bitsLeft2 - bitsToRead;
            int pos = this.bytePos;
            // Example with bitPos 3 and numBits 2: bitsLeft2 = 5, bitsToRead = 2, bitsToNotRead =
            // 3. The mask (255>>6)<<3 = 0b00011000 picks the two bits after the three consumed
            // ones, and the shift brings them down to bits 1..0.
            result = ((255 >> (8 - bitsToRead)) << bitsToNotRead & data[pos]) >> bitsToNotRead;
            numBits -= bitsToRead;
            this.bitPos += bitsToRead;
            // Reaching bitPos 8 means the byte is used up, so the position moves to the start of
            // the next byte before whole-byte reading.
            if (this.bitPos != 8) {
                if (numBits == 0) {
                    return result;
                }
            } else {
                this.bitPos = 0;
                this.bytePos = pos + 1;
                if (numBits == 0) {
                    return result;
                }
            }
        }
        if (numBits > 0) {
            while (numBits >= 8) {
                int pos = this.bytePos;
                // The & 255 undoes sign extension of the byte so that only its eight bits are
                // appended below the earlier result.
                result = (result << 8) | (data[pos] & 255);
                this.bytePos = pos + 1;
                numBits -= 8;
            }
            if (numBits > 0) {
                // Remaining bits come from the top of the next byte. For numBits 3 the mask is
                // (255>>5)<<5 = 0xE0, shifted down 5 and placed under the earlier result. bitPos
                // is 0 here, so it becomes numBits.
                int bitsToNotRead2 = 8 - numBits;
                int mask = (255 >> bitsToNotRead2) << bitsToNotRead2;
                int pos = this.bytePos;
                int result2 = ((mask & data[pos]) >> bitsToNotRead2) | (result << numBits);
                this.bitPos += numBits;
                return result2;
            }
        }
        return result;
    }
}
