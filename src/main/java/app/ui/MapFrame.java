package app.ui;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value snapshot of one map state; equals, hashCode and toString cover all eleven fields.
 */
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

    /**
     * spot, spot2 and spot3 become dim, arcFrom and arcTo, in that order.
     */
    public MapFrame(MapSpot cameraSpot, MapSpot amberSpot, double amberScale, MapSpot greenSpot, double greenScale, MapSpot spot, MapSpot spot2, MapSpot spot3, double arcProgress, boolean traffic, boolean moving) {
        // Only camera is checked for null; every other spot may be null.
        Intrinsics.checkNotNullParameter(cameraSpot, "camera");
        this.camera = cameraSpot;
        this.amber = amberSpot;
        this.amberScale = amberScale;
        this.green = greenSpot;
        this.greenScale = greenScale;
        this.dim = spot;
        this.arcFrom = spot2;
        this.arcTo = spot3;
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
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
            // which keeps equals consistent with hashCode.
            return Intrinsics.areEqual(this.camera, mapFrame.camera) && Intrinsics.areEqual(this.amber, mapFrame.amber) && Double.compare(this.amberScale, mapFrame.amberScale) == 0 && Intrinsics.areEqual(this.green, mapFrame.green) && Double.compare(this.greenScale, mapFrame.greenScale) == 0 && Intrinsics.areEqual(this.dim, mapFrame.dim) && Intrinsics.areEqual(this.arcFrom, mapFrame.arcFrom) && Intrinsics.areEqual(this.arcTo, mapFrame.arcTo) && Double.compare(this.arcProgress, mapFrame.arcProgress) == 0 && this.traffic == mapFrame.traffic && this.moving == mapFrame.moving;
        }
        return false;
    }

    public final int hashCode() {
        // camera is never null after the constructor check, so it needs no null guard; a null spot
        // hashes as 0.
        int hashCode = this.camera.hashCode() * 31;
        MapSpot mapSpot = this.amber;
        int hashCode2 = (hashCode + (mapSpot == null ? 0 : mapSpot.hashCode())) * 31;
        int hashCode3 = (Double.hashCode(this.amberScale) + hashCode2) * 31;
        MapSpot mapSpot2 = this.green;
        int hashCode4 = (hashCode3 + (mapSpot2 == null ? 0 : mapSpot2.hashCode())) * 31;
        int hashCode5 = (Double.hashCode(this.greenScale) + hashCode4) * 31;
        MapSpot mapSpot3 = this.dim;
        int hashCode6 = (hashCode5 + (mapSpot3 == null ? 0 : mapSpot3.hashCode())) * 31;
        MapSpot mapSpot4 = this.arcFrom;
        int hashCode7 = (hashCode6 + (mapSpot4 == null ? 0 : mapSpot4.hashCode())) * 31;
        MapSpot mapSpot5 = this.arcTo;
        // Fields are folded in the same order equals compares them, each step multiplied by 31.
        return Boolean.hashCode(this.moving) + ((Boolean.hashCode(this.traffic) + ((Double.hashCode(this.arcProgress) + ((hashCode7 + (mapSpot5 != null ? mapSpot5.hashCode() : 0)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "MapFrame(camera=" + this.camera + ", amber=" + this.amber + ", amberScale=" + this.amberScale + ", green=" + this.green + ", greenScale=" + this.greenScale + ", dim=" + this.dim + ", arcFrom=" + this.arcFrom + ", arcTo=" + this.arcTo + ", arcProgress=" + this.arcProgress + ", traffic=" + this.traffic + ", moving=" + this.moving + ")";
    }
}
