package d;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

/** Stands in for ZXing's com.google.zxing.qrcode.QRCodeReader (minified d.a_2); a() is decode(). */
public class a_2 extends QRCodeReader {
    public Result a(BinaryBitmap image, Map hints) throws a.j_2 {
        try {
            return decode(image, hints);
        } catch (ReaderException notFound) {
            throw new a.j_2(notFound);
        }
    }
}
