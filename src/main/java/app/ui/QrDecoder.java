package app.ui;

import a.BarcodeFormat;
import a.DecodeHintType;
import a.LuminanceSource;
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
	 * Decoding is limited to QR codes and uses the more thorough search.
	 */
	public static final Object hints = MapsKt.mapOf(new Pair[]{new Pair(DecodeHintType.POSSIBLE_FORMATS, CollectionsKt.listOf(BarcodeFormat.QR_CODE)), new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE)});

	/** A recovery code as RecoveryTokenVerifier reads it; the scanner keeps the first match. */
	public static final kotlin.text.Regex codePattern = new kotlin.text.Regex("rantau-recovery-1:[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

	// Tries the source and its derived variant with each binarizer factory; returns the first decoded text.
	public static String decodeText(LuminanceSource source, boolean rotated) {
		List sourceList = ArraysKt.asList(new LuminanceSource[]{source, source.c()});
		// With rotated set, two binarizer factories are tried; otherwise only
		// DecoderFactory.FACTORY.
		List binarizers = rotated ?
				ArraysKt.asList(new FunctionReferenceImpl[]{HybridBinarizerFactory.INSTANCE, GlobalHistogramFactory.INSTANCE}) :
				CollectionsKt.listOf(DecoderFactory.INSTANCE);
		Iterator sourceIt = sourceList.iterator();
		while (sourceIt.hasNext()) {
			LuminanceSource candidate = (LuminanceSource) sourceIt.next();
			Iterator binarizerIt = binarizers.iterator();
			while (binarizerIt.hasNext()) {
				Function1 factory = (Function1) binarizerIt.next();
				// Order is per source, then per factory. A failed attempt moves on to the next
				// pair.
				try {
					d.a_2 reader = new d.a_2();
					Intrinsics.checkNotNull(candidate);
					b.e_2 binarizer = (b.e_2) factory.invoke(candidate);
					String text = (String) reader.a(new com.google.zxing.BinaryBitmap(binarizer), (Map) hints).getText();
					return text;
				} catch (a.j_2 notDecoded) {
				}
			}
		}
		// Null when no pair decodes.
		return null;
	}
}
