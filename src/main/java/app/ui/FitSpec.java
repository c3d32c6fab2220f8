/*
 * Immutable value that holds a width, a height and a layout code; equality, hashing and the text
 * form all use the three fields.
 */
package app.ui;

public final class FitSpec {
    public final float width;
    public final float height;
    public final int layout;

    public FitSpec(float width, float height, int layout) {
        this.width = width;
        this.height = height;
        this.layout = layout;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof FitSpec) {
                FitSpec fitSpec = (FitSpec) obj;
                // Float.compare is used instead of ==, so NaN equals NaN and 0.0 differs from
                // -0.0, which keeps equals consistent with Float.hashCode.
                if (Float.compare(this.width, fitSpec.width) == 0 && Float.compare(this.height, fitSpec.height) == 0 && this.layout == fitSpec.layout) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The usual multiply-by-31 combination of the three field hashes, in field order.
        int hashCode = Float.hashCode(this.width);
        int result = (hashCode * 31) + Float.hashCode(this.height);
        return (result * 31) + Integer.hashCode(this.layout);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Fit(width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", layout=");
        sb.append(this.layout);
        sb.append(")");
        return sb.toString();
    }
}
