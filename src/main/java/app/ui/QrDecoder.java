/*
 * Decodes QR code text from a ZXing luminance source. It tries the image and its inverted copy
 * with one or two binarizer factories and returns the first text found, or null. The decode hints
 * and the recovery-code pattern are shared static values.
 */
package app.ui;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public abstract class QrDecoder {
	/**
	 * Restricts decoding to QR codes and sets TRY_HARDER, which makes ZXing search more thoroughly
	 * at some cost in speed. The same map is passed to every decode call.
	 */
	public static final Object hints = MapsKt.mapOf(new Pair[]{new Pair(DecodeHintType.POSSIBLE_FORMATS, CollectionsKt.listOf(BarcodeFormat.QR_CODE)), new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE)});

	/** A recovery code as RecoveryTokenVerifier reads it; the scanner keeps the first match. */
	public static final kotlin.text.Regex codePattern = new kotlin.text.Regex("rantau-recovery-1:[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

	// Tries the source and its inverted copy with each binarizer factory; returns the first decoded text.
	public static String decodeText(LuminanceSource source, boolean rotated) {
		// The inverted copy lets light-on-dark codes decode, and the original is always tried
		// first.
		List sourceList = ArraysKt.asList(new LuminanceSource[]{source, source.invert()});
		// With rotated set, two binarizer factories are tried; otherwise only
		// DecoderFactory.INSTANCE.
		List binarizers = rotated ?
				ArraysKt.asList(new FunctionReferenceImpl[]{HybridBinarizerFactory.INSTANCE, GlobalHistogramFactory.INSTANCE}) :
				CollectionsKt.listOf(DecoderFactory.INSTANCE);
		// With rotated set, the original is tried with both factories and then the inverted copy
		// with both, for at most four attempts; otherwise there are at most two.
		Iterator sourceIt = sourceList.iterator();
		while (sourceIt.hasNext()) {
			LuminanceSource candidate = (LuminanceSource) sourceIt.next();
			Iterator binarizerIt = binarizers.iterator();
			while (binarizerIt.hasNext()) {
				Function1 factory = (Function1) binarizerIt.next();
				// A ReaderException means this source and factory pair did not decode, so the next
				// pair is tried. Other exceptions propagate.
				try {
					QRCodeReader reader = new QRCodeReader();
					Intrinsics.checkNotNull(candidate);
					GlobalHistogramBinarizer binarizer = (GlobalHistogramBinarizer) factory.invoke(candidate);
					String text = reader.decode(new com.google.zxing.BinaryBitmap(binarizer), (Map) hints).getText();
					return text;
				} catch (ReaderException notDecoded) {
				}
			}
		}
		return null;
	}
}
