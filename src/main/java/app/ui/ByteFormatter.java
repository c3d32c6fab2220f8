package app.ui;

import kotlin.jvm.functions.Function1;

/**
 * joinToString transform for hash bytes. Kind 0 (the proof-key alias) and kind 6 (the network key)
 * do the same: each byte becomes two lowercase hex digits, so 0x0f gives "0f".
 */
public final class ByteFormatter implements Function1 {
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        return String.format("%02x", (Byte) obj);
    }
}
