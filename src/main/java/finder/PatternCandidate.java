package finder;

/**
 * One estimate of a finder pattern's centre: position, module size, and how many scans confirmed
 * it. Immutable; PatternFinder merges a new sighting by building a new one.
 */
public final class PatternCandidate {
    public final float x;
    public final float y;
    public final float moduleSize;
    public final int count;

    public PatternCandidate(float x, float y, float moduleSize, int count) {
        this.x = x;
        this.y = y;
        this.moduleSize = moduleSize;
        this.count = count;
    }
}
