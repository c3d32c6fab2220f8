package app.ui;

/**
 * Kind 0, on the UI thread: hands the text decoded from a picked picture (null when none was
 * found) to the open scanner, as an image decode, so a picture without a code shows the error.
 */
public final class ImageResultTask implements Runnable {
    public final ImageHolder holder;
    public final String text;
    public final int kind;

    public ImageResultTask(ImageHolder holder, String text, int kind) {
        this.holder = holder;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.holder.scanner.handleScan(this.text, true);
    }
}
