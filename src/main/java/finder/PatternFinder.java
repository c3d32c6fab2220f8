/*
 * Finds square finder-pattern centres in a BitMatrix, where true means a dark pixel, by looking
 * for dark-light-dark-light-dark runs in a 1:1:3:1:1 ratio. Row scanning is expected to supply
 * candidate runs to handlePossibleCenter. That method checks the run again vertically, then
 * horizontally, then diagonally through the estimated centre. On success it either averages the
 * result into a nearby candidate of similar module size or adds a new candidate.
 * hasConfirmedCenters reports whether enough candidates were seen more than once, with consistent
 * module sizes. stateCounts is scratch storage that every check resets and reuses.
 */
package finder;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.zxing.common.BitMatrix;

public final class PatternFinder {
    public boolean found;
    public final BitMatrix image;
    public final ArrayList candidates = new ArrayList();
    /**
     * This scratch array is cleared and refilled by each of the three cross-checks in turn.
     */
    public final int[] stateCounts = new int[5];

    public PatternFinder(BitMatrix image) {
        this.image = image;
    }

    /**
     * length is the index just past the last run. For example, counts {1,1,3,1,1} ending at 10
     * give 10 - 1 - 1 - 1.5 = 6.5, the middle of the centre run covering pixels 5 to 7.
     */
    public static float centerFromEnd(int[] counts, int length) {
        return (float) (length - counts[4] - counts[3]) - counts[2] / 2.0f;
    }

    /**
     * All five runs must be non-empty, and the total must be at least 7 pixels, so that one unit
     * is at least a pixel.
     */
    public static boolean isFinderRatio(int[] counts) {
        int total = 0;
        for (int k = 0; k < 5; k++) {
            int i = counts[k];
            if (i == 0) {
                return false;
            }
            total += i;
        }
        // Each outer run must lie within half a unit of unitSize, and the centre run within 1.5
        // units of three units. For example, a total of 14 gives a unit of 2, so each outer count
        // must be exactly 2 and the centre must be above 3 and below 9.
        if (total < 7) {
            return false;
        }
        float unitSize = total / 7.0f;
        float maxVar = unitSize / 2.0f;
        return Math.abs(unitSize - counts[0]) < maxVar && Math.abs(unitSize - counts[1]) < maxVar && Math.abs((3.0f * unitSize) - counts[2]) < 3.0f * maxVar && Math.abs(unitSize - counts[3]) < maxVar && Math.abs(unitSize - counts[4]) < maxVar;
    }

    /**
     * Returns the squared Euclidean distance without taking a square root.
     */
    public static double distanceSquared(PatternCandidate centerA, PatternCandidate centerB) {
        double dx = centerA.x - centerB.x;
        double dy = centerA.y - centerB.y;
        return dy * dy + dx * dx;
    }

    /**
     * row and column mark where the caller's horizontal run ends, and stateCount holds that run
     * and is only read. The method returns true only when all three cross-checks pass and the
     * centre is merged into a candidate or added as a new one.
     */
    public final boolean handlePossibleCenter(int row, int column, int[] stateCount) {
        float centerY;
        float refinedCenterX = Float.NaN;
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
        // centerX is the first x estimate. maxCount, the length of the horizontal centre run, caps
        // the outer runs in the vertical and horizontal checks.
        int centerX = (int) centerFromEnd(stateCount, column);
        int maxCount = stateCount[2];
        BitMatrix image = this.image;
        int maxI = image.getHeight();
        int maxJ = image.getWidth();
        // Vertical cross-check through the estimated center column
        int[] stateCount2 = this.stateCounts;
        Arrays.fill(stateCount2, 0);
        int i = row;
        // Walks up from row through the dark centre, the light ring, then the outer dark run.
        // Hitting the top edge in either of the first two runs, or exceeding maxCount, rejects the
        // centre.
        while (i >= 0 && image.get(centerX, i)) {
            stateCount2[2] = stateCount2[2] + 1;
            i--;
        }
        if (i < 0) {
            centerY = Float.NaN;
        } else {
            while (i >= 0 && !image.get(centerX, i) && stateCount2[1] <= maxCount) {
                stateCount2[1] = stateCount2[1] + 1;
                i--;
            }
            if (i < 0 || stateCount2[1] > maxCount) {
                centerY = Float.NaN;
            } else {
                while (i >= 0 && image.get(centerX, i) && stateCount2[0] <= maxCount) {
                    stateCount2[0] = stateCount2[0] + 1;
                    i--;
                }
                if (stateCount2[0] > maxCount) {
                    centerY = Float.NaN;
                } else {
                    // Then walks down from row + 1 the same way. Reaching the bottom during the
                    // centre or light run rejects the centre.
                    int i2 = row + 1;
                    while (i2 < maxI && image.get(centerX, i2)) {
                        stateCount2[2] = stateCount2[2] + 1;
                        i2++;
                    }
                    if (i2 == maxI) {
                        centerY = Float.NaN;
                    } else {
                        while (i2 < maxI && !image.get(centerX, i2) && stateCount2[3] < maxCount) {
                            stateCount2[3] = stateCount2[3] + 1;
                            i2++;
                        }
                        if (i2 == maxI || stateCount2[3] >= maxCount) {
                            centerY = Float.NaN;
                        } else {
                            while (i2 < maxI && image.get(centerX, i2)) {
                                if (stateCount2[4] >= maxCount) {
                                    break;
                                }
                                stateCount2[4] = stateCount2[4] + 1;
                                i2++;
                            }
                            // The vertical total must be within 40% of the horizontal total and
                            // also fit the ratio. For example, a horizontal total of 35 allows a
                            // difference of at most 13, because 14 × 5 is not less than 70.
                            if (stateCount2[4] < maxCount && Math.abs((((stateCount2[0] + stateCount2[1]) + stateCount2[2]) + stateCount2[3]) + stateCount2[4] - stateCountTotal) * 5 < 2 * stateCountTotal && isFinderRatio(stateCount2)) {
                                // i2 is now just past the lower dark run, so this gives the run's
                                // centre row.
                                centerY = centerFromEnd(stateCount2, i2);
                            } else {
                                centerY = Float.NaN;
                            }
                        }
                    }
                }
            }
        }
        if (Float.isNaN(centerY)) {
            return false;
        }
        // Horizontal cross-check through the refined center row
        int centerYInt = (int) centerY;
        int maxCount2 = stateCount[2];
        int[] stateCount3 = this.stateCounts;
        Arrays.fill(stateCount3, 0);
        int x = centerX;
        while (x >= 0 && image.get(x, centerYInt)) {
            stateCount3[2] = stateCount3[2] + 1;
            x--;
        }
        if (x >= 0) {
            while (x >= 0 && !image.get(x, centerYInt) && stateCount3[1] <= maxCount2) {
                stateCount3[1] = stateCount3[1] + 1;
                x--;
            }
            if (x >= 0 && stateCount3[1] <= maxCount2) {
                while (x >= 0 && image.get(x, centerYInt) && stateCount3[0] <= maxCount2) {
                    stateCount3[0] = stateCount3[0] + 1;
                    x--;
                }
                if (stateCount3[0] <= maxCount2) {
                    int x2 = centerX + 1;
                    while (x2 < maxJ && image.get(x2, centerYInt)) {
                        stateCount3[2] = stateCount3[2] + 1;
                        x2++;
                    }
                    if (x2 != maxJ) {
                        while (x2 < maxJ && !image.get(x2, centerYInt) && stateCount3[3] < maxCount2) {
                            stateCount3[3] = stateCount3[3] + 1;
                            x2++;
                        }
                        if (x2 != maxJ && stateCount3[3] < maxCount2) {
                            while (x2 < maxJ && image.get(x2, centerYInt)) {
                                if (stateCount3[4] >= maxCount2) {
                                    break;
                                }
                                stateCount3[4] = stateCount3[4] + 1;
                                x2++;
                            }
                            // This limit is tighter than the vertical one, since the difference
                            // must be under 20% of the horizontal total. A total of 35 allows a
                            // difference of at most 6.
                            if (stateCount3[4] < maxCount2 && Math.abs((((stateCount3[0] + stateCount3[1]) + stateCount3[2]) + stateCount3[3]) + stateCount3[4] - stateCountTotal) * 5 < stateCountTotal && isFinderRatio(stateCount3)) {
                                refinedCenterX = centerFromEnd(stateCount3, x2);
                            }
                        }
                    }
                }
            }
        }
        if (Float.isNaN(refinedCenterX)) {
            return false;
        }
        // Diagonal cross-check through the refined center
        int centerXInt = (int) refinedCenterX;
        int[] stateCount4 = this.stateCounts;
        Arrays.fill(stateCount4, 0);
        int offset = 0;
        while (centerYInt >= offset && centerXInt >= offset && image.get(centerXInt - offset, centerYInt - offset)) {
            stateCount4[2] = stateCount4[2] + 1;
            offset++;
        }
        if (stateCount4[2] == 0) {
            return false;
        }
        while (centerYInt >= offset && centerXInt >= offset && !image.get(centerXInt - offset, centerYInt - offset)) {
            stateCount4[1] = stateCount4[1] + 1;
            offset++;
        }
        if (stateCount4[1] == 0) {
            return false;
        }
        while (centerYInt >= offset && centerXInt >= offset && image.get(centerXInt - offset, centerYInt - offset)) {
            stateCount4[0] = stateCount4[0] + 1;
            offset++;
        }
        if (stateCount4[0] == 0) {
            return false;
        }
        int step = 1;
        while (centerYInt + step < maxI && centerXInt + step < maxJ && image.get(centerXInt + step, centerYInt + step)) {
            stateCount4[2] = stateCount4[2] + 1;
            step++;
        }
        while (centerYInt + step < maxI && centerXInt + step < maxJ && !image.get(centerXInt + step, centerYInt + step)) {
            stateCount4[3] = stateCount4[3] + 1;
            step++;
        }
        if (stateCount4[3] == 0) {
            return false;
        }
        while (centerYInt + step < maxI && centerXInt + step < maxJ && image.get(centerXInt + step, centerYInt + step)) {
            stateCount4[4] = stateCount4[4] + 1;
            step++;
        }
        if (stateCount4[4] == 0) {
            return false;
        }
        // This repeats isFinderRatio with maxVar = unit / 1.333, which is looser. For example, a
        // total of 14 gives a unit of 2 and maxVar of about 1.5, so each outer count may be 1 to 3
        // and the centre 2 to 10.
        int stateCountTotal2 = 0;
        for (int k = 0; k < 5; k++) {
            int stateCount5 = stateCount4[k];
            if (stateCount5 == 0) {
                return false;
            }
            stateCountTotal2 += stateCount5;
        }
        if (stateCountTotal2 < 7) {
            return false;
        }
        float unitSize = stateCountTotal2 / 7.0f;
        float maxVar = unitSize / 1.333f;
        if (Math.abs(unitSize - stateCount4[0]) < maxVar && Math.abs(unitSize - stateCount4[1]) < maxVar && Math.abs((3.0f * unitSize) - stateCount4[2]) < 3.0f * maxVar && Math.abs(unitSize - stateCount4[3]) < maxVar && Math.abs(unitSize - stateCount4[4]) < maxVar) {
            // The module size comes from the original horizontal total, not from the diagonal
            // counts.
            float newModuleSizeEstimate = stateCountTotal / 7.0f;
            // Merge with a nearby candidate of similar size, or record a new one
            for (int index = 0; index < this.candidates.size(); index++) {
                PatternCandidate center = (PatternCandidate) this.candidates.get(index);
                float otherModuleSize = center.moduleSize;
                float candidateX = center.x;
                float candidateY = center.y;
                // A candidate matches when both coordinates lie within one module of it, and the
                // sizes differ by at most 1 pixel or by no more than its own size. The first match
                // in list order wins.
                if (Math.abs(centerY - candidateY) <= newModuleSizeEstimate && Math.abs(refinedCenterX - candidateX) <= newModuleSizeEstimate) {
                    float sizeChange = Math.abs(newModuleSizeEstimate - otherModuleSize);
                    if (sizeChange <= 1.0f || sizeChange <= otherModuleSize) {
                        int oldCount = center.count;
                        int count = oldCount + 1;
                        float oldCountFloat = oldCount;
                        float countFloat = count;
                        // Position and size are running averages weighted by count, and the
                        // candidate is replaced rather than changed in place. For example, count 2
                        // at x 100 merged with 103 gives (200 + 103) / 3 = 101.
                        float combinedSize = (oldCountFloat * center.moduleSize + newModuleSizeEstimate) / countFloat;
                        this.candidates.set(index, new PatternCandidate((candidateX * oldCountFloat + refinedCenterX) / countFloat, (candidateY * oldCountFloat + centerY) / countFloat, combinedSize, count));
                        return true;
                    }
                }
            }
            this.candidates.add(new PatternCandidate(refinedCenterX, centerY, newModuleSizeEstimate, 1));
            return true;
        }
        return false;
    }

    /**
     * Returns false unless at least three candidates have been seen two or more times, and the
     * summed deviation of sizes from the average stays within 5% of the confirmed total.
     */
    public final boolean hasConfirmedCenters() {
        int startSize = this.candidates.size();
        float totalModuleSize = 0.0f;
        int confirmedCount = 0;
        for (int i = 0; i < this.candidates.size(); i++) {
            PatternCandidate center = (PatternCandidate) this.candidates.get(i);
            if (center.count >= 2) {
                confirmedCount++;
                totalModuleSize += center.moduleSize;
            }
        }
        if (confirmedCount < 3) {
            return false;
        }
        // Example: three candidates, all counted twice with size 4, give an average of 4 and a
        // deviation of 0, which is within 0.05 × 12 = 0.6, so the result is true.
        float average = totalModuleSize / startSize;
        float totalDeviation = 0.0f;
        for (int i = 0; i < this.candidates.size(); i++) {
            PatternCandidate center2 = (PatternCandidate) this.candidates.get(i);
            totalDeviation += Math.abs(center2.moduleSize - average);
        }
        return totalDeviation <= 0.05f * totalModuleSize;
    }
}
