/*
 * Turns a LuminanceSource into a BitMatrix with one global threshold. A 32-bucket histogram is
 * built from the middle of four sample rows. The code then finds the tallest peak and a second
 * peak far from it, and puts the threshold at the deepest valley between them. Pixels darker than
 * the threshold become set bits. The luminances row buffer and the buckets histogram are fields
 * reused across calls.
 */
package imaging;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

public class GlobalBinarizer {
    /**
     * Shared zero-length buffer, so the first call always allocates a row buffer of the source
     * width.
     */
    public static final byte[] EMPTY = new byte[0];
    public final LuminanceSource source;
    public byte[] luminances;
    public final int[] buckets;

    public GlobalBinarizer(LuminanceSource source) {
        this.source = source;
        this.luminances = EMPTY;
        this.buckets = new int[32];
    }

    public BitMatrix getBlackMatrix() throws NotFoundException {
        LuminanceSource src = this.source;
        int width = src.getWidth();
        int height = src.getHeight();
        BitMatrix matrix = new BitMatrix(width, height);
        // The row buffer only grows; a narrower later source reuses the larger array.
        if (this.luminances.length < width) {
            this.luminances = new byte[width];
        }
        int k = 0;
        int[] histogram;
        while (true) {
            histogram = this.buckets;
            if (k >= histogram.length) {
                break;
            }
            histogram[k] = 0;
            k++;
        }
        // Samples rows at 1/5, 2/5, 3/5 and 4/5 of the height, and only columns from width/5 up to
        // 4*width/5. For width 100 that is x = 20..79.
        for (int i = 1; i < 5; i++) {
            byte[] row = src.getRow((height * i) / 5, this.luminances);
            int right = (width * 4) / 5;
            for (int x = width / 5; x < right; x++) {
                int pixel = row[x] & 255;
                // Shifting by 3 maps 256 levels onto 32 buckets; pixel 200 lands in bucket 25.
                int bucket = pixel >> 3;
                histogram[bucket] = histogram[bucket] + 1;
            }
        }
        int length = histogram.length;
        int maxBucket1 = 0;
        int maxCount = 0;
        int maxBucketCount = 0;
        // Strict comparison means that among equally tall buckets the darkest one becomes the
        // first peak.
        for (int bucket = 0; bucket < length; bucket++) {
            if (histogram[bucket] > maxCount) {
                maxBucket1 = bucket;
                maxCount = histogram[bucket];
            }
            if (histogram[bucket] > maxBucketCount) {
                maxBucketCount = histogram[bucket];
            }
        }
        int secondPeakScore = 0;
        int maxBucket2 = 0;
        for (int bucket = 0; bucket < length; bucket++) {
            int distanceToBiggest = bucket - maxBucket1;
            // Count times squared distance favors peaks far from the first one: 10 pixels four
            // buckets away score 160, beating 50 pixels one bucket away at 50.
            int scoreAtThisDistance = histogram[bucket] * distanceToBiggest * distanceToBiggest;
            if (scoreAtThisDistance > secondPeakScore) {
                maxBucket2 = bucket;
                secondPeakScore = scoreAtThisDistance;
            }
        }
        // After the swap maxBucket1 is the brighter peak and maxBucket2 the darker one.
        if (maxBucket1 <= maxBucket2) {
            int temp = maxBucket1;
            maxBucket1 = maxBucket2;
            maxBucket2 = temp;
        }
        // length/16 is 2, so peaks two or fewer buckets apart count as too little contrast and the
        // image is rejected.
        if (maxBucket1 - maxBucket2 <= length / 16) {
            throw NotFoundException.getNotFoundInstance();
        }
        int bestValley = maxBucket1 - 1;
        int bestValleyScore = -1;
        for (int bucket = bestValley; bucket > maxBucket2; bucket--) {
            int fromBucket = bucket - maxBucket2;
            // A candidate scores higher the farther it is from the darker peak (squared), the
            // farther from the brighter peak, and the emptier its bucket is compared with the
            // tallest one.
            int score = (maxBucket1 - bucket) * (fromBucket * fromBucket) * (maxBucketCount - histogram[bucket]);
            if (score > bestValleyScore) {
                bestValley = bucket;
                bestValleyScore = score;
            }
        }
        // Converts the bucket back to a luminance, e.g. valley 12 gives 96; only pixels strictly
        // below it are set.
        int threshold = bestValley << 3;
        byte[] luminanceMatrix = src.getMatrix();
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                if ((luminanceMatrix[offset + x] & 255) < threshold) {
                    matrix.set(x, y);
                }
            }
        }
        return matrix;
    }

}
