package metadata;

/**
 * Stands in for the extra value ZXing keeps in DecoderResult.other (imaging.DecodeResult.extra).
 * No member of it is used.
 */
public final class ExtraInfo {
}
