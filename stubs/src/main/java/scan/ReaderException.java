package scan;

import com.google.zxing.NotFoundException;

/**
 * Stands in for ZXing's NotFoundException as imaging.* throws it: getInstance() is ZXing's
 * getNotFoundInstance(), which it carries as its cause.
 */
public class ReaderException extends Exception {
    private static final ReaderException INSTANCE = new ReaderException(NotFoundException.getNotFoundInstance());

    private ReaderException(NotFoundException cause) {
        super(cause);
    }

    public static ReaderException getInstance() {
        return INSTANCE;
    }
}
