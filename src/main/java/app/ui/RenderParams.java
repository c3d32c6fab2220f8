/*
 * Immutable bundle of nine rendering settings passed around as one value. The sizes and offsets
 * arrays are stored by reference, so a caller that changes them later also changes what this
 * object holds.
 */
package app.ui;

public final class RenderParams {
    public final float scale;
    public final int columns;
    public final int[] sizes;
    public final float[] offsets;
    public final int count;
    public final float spacing;
    public final float radius;
    public final int steps;
    public final float opacity;

    public RenderParams(float scale, int columns, int[] sizes, float[] offsets, int count, float spacing, float radius, int steps, float opacity) {
        this.scale = scale;
        this.columns = columns;
        this.sizes = sizes;
        this.offsets = offsets;
        this.count = count;
        this.spacing = spacing;
        this.radius = radius;
        this.steps = steps;
        this.opacity = opacity;
    }
}
