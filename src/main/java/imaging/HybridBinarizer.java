/*
 * Local-threshold binarizer layered on the global one. For images at least 40 pixels in each
 * direction, it first computes a black point for every 8x8 block. It then thresholds each block
 * against the mean black point of the 5x5 blocks around it. Smaller images use the inherited
 * global histogram method. Either result is cached in matrix, so repeated calls return the same
 * object.
 */
package imaging;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Array;

public final class HybridBinarizer extends GlobalBinarizer {
    /**
     * Null until the first getBlackMatrix call, then the cached result.
     */
    public BitMatrix matrix;

    public HybridBinarizer(LuminanceSource source) {
        super(source);
    }

    @Override
    public final BitMatrix getBlackMatrix() throws NotFoundException {
        int blackPoint;
        BitMatrix matrix2 = this.matrix;
        if (matrix2 != null) {
            return matrix2;
        }
        LuminanceSource source = this.source;
        int width = source.getWidth();
        int height = source.getHeight();
        // 40 pixels give 5 blocks, the least that fits the 5x5 averaging window below.
        if (width < 40 || height < 40) {
            this.matrix = super.getBlackMatrix();
        } else {
            byte[] luminances = source.getMatrix();
            // Rounds the block count up: width 45 gives 5 full blocks plus one partial, so 6.
            int subBlocksWidth = width >> 3;
            if ((width & 7) != 0) {
                subBlocksWidth++;
            }
            int subBlocksHeight = height >> 3;
            if ((height & 7) != 0) {
                subBlocksHeight++;
            }
            int maxYOffset = height - 8;
            int maxXOffset = width - 8;
            int[][] blackPoints = (int[][]) Array.newInstance(Integer.TYPE, subBlocksHeight, subBlocksWidth);
            for (int subBlockY = 0; subBlockY < subBlocksHeight; subBlockY++) {
                int yOffset = subBlockY << 3;
                // The last block is pulled back to overlap its neighbor so it stays inside the
                // image; for height 45, block 5 starts at 37 rather than 40.
                if (yOffset > maxYOffset) {
                    yOffset = maxYOffset;
                }
                for (int subBlockX = 0; subBlockX < subBlocksWidth; subBlockX++) {
                    int xOffset = subBlockX << 3;
                    if (xOffset > maxXOffset) {
                        xOffset = maxXOffset;
                    }
                    int left = (yOffset * width) + xOffset;
                    int sum = 0;
                    int min = 255;
                    int max = 0;
                    for (int yy = 0; yy < 8; yy++) {
                        for (int xx = 0; xx < 8; xx++) {
                            int pixel = luminances[left + xx] & 255;
                            sum += pixel;
                            if (pixel < min) {
                                min = pixel;
                            }
                            if (pixel > max) {
                                max = pixel;
                            }
                        }
                        // Once the range passes 24 the block will use its average, so the
                        // remaining rows are only summed, skipping min/max tracking. The extra
                        // left += width after this loop is harmless because yy has already reached
                        // 8.
                        if (max - min > 24) {
                            while (true) {
                                yy++;
                                left += width;
                                if (yy >= 8) {
                                    break;
                                }
                                for (int xx2 = 0; xx2 < 8; xx2++) {
                                    sum += luminances[left + xx2] & 255;
                                }
                            }
                        }
                        left += width;
                    }
                    // Shifting by 6 divides the sum by the 64 pixels in a block.
                    int average = sum >> 6;
                    if (max - min <= 24) {
                        blackPoint = min / 2;
                        if (subBlockY > 0 && subBlockX > 0) {
                            // A flat block normally gets half its minimum. If it has blocks above
                            // and to the left, the weighted neighbor average is used instead
                            // whenever the minimum is below it, with the left neighbor counted
                            // twice. Example: left 100, up 80, up-left 60 give (200+80+60)/4 = 85,
                            // which replaces a minimum of 70.
                            int averageNeighborBlackPoint = (((blackPoints[subBlockY][subBlockX - 1] * 2) + blackPoints[subBlockY - 1][subBlockX]) + blackPoints[subBlockY - 1][subBlockX - 1]) / 4;
                            if (min < averageNeighborBlackPoint) {
                                blackPoint = averageNeighborBlackPoint;
                            }
                        }
                    } else {
                        blackPoint = average;
                    }
                    blackPoints[subBlockY][subBlockX] = blackPoint;
                }
            }
            BitMatrix newMatrix = new BitMatrix(width, height);
            for (int subBlockY2 = 0; subBlockY2 < subBlocksHeight; subBlockY2++) {
                int yOffset2 = subBlockY2 << 3;
                if (yOffset2 > maxYOffset) {
                    yOffset2 = maxYOffset;
                }
                // The window center is clamped to 2..blocks-3 so all 25 blocks exist. With 6 block
                // rows, row 0 uses center 2 and row 5 uses min(5,3) = 3.
                int top = subBlockY2 < 2 ? 2 : Math.min(subBlockY2, subBlocksHeight - 3);
                for (int subBlockX2 = 0; subBlockX2 < subBlocksWidth; subBlockX2++) {
                    int xOffset2 = subBlockX2 << 3;
                    if (xOffset2 > maxXOffset) {
                        xOffset2 = maxXOffset;
                    }
                    int left2 = subBlockX2 < 2 ? 2 : Math.min(subBlockX2, subBlocksWidth - 3);
                    int sum2 = 0;
                    for (int z = -2; z <= 2; z++) {
                        int[] blackRow = blackPoints[top + z];
                        sum2 += blackRow[left2 - 2] + blackRow[left2 - 1] + blackRow[left2] + blackRow[left2 + 1] + blackRow[left2 + 2];
                    }
                    int average2 = sum2 / 25;
                    int yOffset3 = (yOffset2 * width) + xOffset2;
                    for (int yy2 = 0; yy2 < 8; yy2++) {
                        for (int xx3 = 0; xx3 < 8; xx3++) {
                            // Pixels at or below the local threshold are set. Blocks that overlap
                            // at the edges only ever set bits, so a pixel dark by either block's
                            // threshold stays set.
                            if ((luminances[yOffset3 + xx3] & 255) <= average2) {
                                newMatrix.set(xOffset2 + xx3, yOffset2 + yy2);
                            }
                        }
                        yOffset3 += width;
                    }
                }
            }
            this.matrix = newMatrix;
        }
        return this.matrix;
    }
}
