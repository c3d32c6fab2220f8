/*
 * Immutable snapshot of a map scene: a required camera spot, optional amber, green and dim spots,
 * an optional arc with its progress, two scales and two flags. It has value semantics. equals,
 * hashCode and toString each cover all eleven fields in the same order, so frames with equal
 * fields hash alike.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class MapFrame {
    public final MapSpot amber;
    public final double amberScale;
    public final double arcProgress;
    public final MapSpot arcFrom;
    public final MapSpot arcTo;
    public final MapSpot camera;
    public final MapSpot dim;
    public final MapSpot green;
    public final double greenScale;
    public final boolean moving;
    public final boolean traffic;

    public MapFrame(MapSpot cameraSpot, MapSpot amberSpot, double amberScale, MapSpot greenSpot, double greenScale, MapSpot dimSpot, MapSpot arcFromSpot, MapSpot arcToSpot, double arcProgress, boolean traffic, boolean moving) {
        // Only camera is checked for null. Every other spot may be null, and hashCode counts a
        // null spot as 0.
        Intrinsics.checkNotNullParameter(cameraSpot, "camera");
        this.camera = cameraSpot;
        this.amber = amberSpot;
        this.amberScale = amberScale;
        this.green = greenSpot;
        this.greenScale = greenScale;
        this.dim = dimSpot;
        this.arcFrom = arcFromSpot;
        this.arcTo = arcToSpot;
        this.arcProgress = arcProgress;
        this.traffic = traffic;
        this.moving = moving;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof MapFrame) {
            MapFrame mapFrame = (MapFrame) other;
            // Doubles are compared with Double.compare, so two NaN values count as equal and 0.0
            // differs from -0.0. This matches Double.hashCode, which keeps equal frames hashing
            // alike.
            return Intrinsics.areEqual(this.camera, mapFrame.camera) && Intrinsics.areEqual(this.amber, mapFrame.amber) && Double.compare(this.amberScale, mapFrame.amberScale) == 0 && Intrinsics.areEqual(this.green, mapFrame.green) && Double.compare(this.greenScale, mapFrame.greenScale) == 0 && Intrinsics.areEqual(this.dim, mapFrame.dim) && Intrinsics.areEqual(this.arcFrom, mapFrame.arcFrom) && Intrinsics.areEqual(this.arcTo, mapFrame.arcTo) && Double.compare(this.arcProgress, mapFrame.arcProgress) == 0 && this.traffic == mapFrame.traffic && this.moving == mapFrame.moving;
        }
        return false;
    }

    public final int hashCode() {
        // At each step the running total is multiplied by 31 and the next field's hash is added,
        // in field order.
        int hashCode = this.camera.hashCode() * 31;
        MapSpot amber = this.amber;
        int hashCode2 = (hashCode + (amber == null ? 0 : amber.hashCode())) * 31;
        int hashCode3 = (Double.hashCode(this.amberScale) + hashCode2) * 31;
        MapSpot green = this.green;
        int hashCode4 = (hashCode3 + (green == null ? 0 : green.hashCode())) * 31;
        int hashCode5 = (Double.hashCode(this.greenScale) + hashCode4) * 31;
        MapSpot dim = this.dim;
        int hashCode6 = (hashCode5 + (dim == null ? 0 : dim.hashCode())) * 31;
        MapSpot arcFrom = this.arcFrom;
        int hashCode7 = (hashCode6 + (arcFrom == null ? 0 : arcFrom.hashCode())) * 31;
        MapSpot arcTo = this.arcTo;
        // This expression finishes the chain with arcTo, arcProgress, traffic and moving. moving
        // is added last, with no multiply after it.
        return Boolean.hashCode(this.moving) + ((Boolean.hashCode(this.traffic) + ((Double.hashCode(this.arcProgress) + ((hashCode7 + (arcTo != null ? arcTo.hashCode() : 0)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "MapFrame(camera=" + this.camera + ", amber=" + this.amber + ", amberScale=" + this.amberScale + ", green=" + this.green + ", greenScale=" + this.greenScale + ", dim=" + this.dim + ", arcFrom=" + this.arcFrom + ", arcTo=" + this.arcTo + ", arcProgress=" + this.arcProgress + ", traffic=" + this.traffic + ", moving=" + this.moving + ")";
    }
}
