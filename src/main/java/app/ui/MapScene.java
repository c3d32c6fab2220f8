/*
 * Immutable description of what a map shows: a required camera spot, optional amber, green and dim
 * spots, an optional arc between two spots, and the traffic and connected flags. The constructor
 * reads a defaults bitmask, so a caller can leave optional fields at null or false whatever
 * arguments it passes. equals and hashCode cover every field, nulls included, so two scenes with
 * the same content compare and hash alike.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class MapScene {
    public final MapSpot camera;
    public final MapSpot amber;
    public final MapSpot green;
    public final MapSpot dim;
    public final MapSpot arcFrom;
    public final MapSpot arcTo;
    public final boolean traffic;
    public final boolean connected;

    // Each bit set in defaults leaves the matching argument at its default; connected is true unless bit 0x80 is set.
    public MapScene(MapSpot camera, MapSpot amber, MapSpot green, MapSpot dim, MapSpot arcFrom, MapSpot arcTo, boolean traffic, int defaults) {
        // Only camera is null-checked, and bit 0x1 is never read because camera has no default.
        Intrinsics.checkNotNullParameter(camera, "camera");
        this.camera = camera;
        // Example: defaults = 0x06 sets amber and green to null and keeps the other arguments;
        // defaults = 0x80 keeps every argument but makes connected false.
        this.amber = (defaults & 2) != 0 ? null : amber;
        this.green = (defaults & 4) != 0 ? null : green;
        this.dim = (defaults & 8) != 0 ? null : dim;
        this.arcFrom = (defaults & 0x10) != 0 ? null : arcFrom;
        this.arcTo = (defaults & 0x20) != 0 ? null : arcTo;
        this.traffic = (defaults & 0x40) != 0 ? false : traffic;
        this.connected = (defaults & 0x80) == 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MapScene) || !Intrinsics.areEqual(this.camera, ((MapScene) other).camera) || !Intrinsics.areEqual(this.amber, ((MapScene) other).amber) || !Intrinsics.areEqual(this.green, ((MapScene) other).green) || !Intrinsics.areEqual(this.dim, ((MapScene) other).dim) || !Intrinsics.areEqual(this.arcFrom, ((MapScene) other).arcFrom) || !Intrinsics.areEqual(this.arcTo, ((MapScene) other).arcTo) || this.traffic != ((MapScene) other).traffic || this.connected != ((MapScene) other).connected) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int withCamera = this.camera.hashCode() * 31;
        MapSpot amber = this.amber;
        int withAmber = (withCamera + (amber == null ? 0 : amber.hashCode())) * 31;
        MapSpot green = this.green;
        int withGreen = (withAmber + (green == null ? 0 : green.hashCode())) * 31;
        MapSpot dim = this.dim;
        int withDim = (withGreen + (dim == null ? 0 : dim.hashCode())) * 31;
        MapSpot arcFrom = this.arcFrom;
        int withArcFrom = (withDim + (arcFrom == null ? 0 : arcFrom.hashCode())) * 31;
        MapSpot arcTo = this.arcTo;
        // traffic and connected are folded in last, in the same order equals compares them.
        return (Boolean.hashCode(this.connected) + ((Boolean.hashCode(this.traffic) + ((withArcFrom + (arcTo == null ? 0 : arcTo.hashCode())) * 31)) * 31));
    }

    @Override
    public final String toString() {
        return "MapScene(camera=" + this.camera + ", amber=" + this.amber + ", green=" + this.green + ", dim=" + this.dim + ", arcFrom=" + this.arcFrom + ", arcTo=" + this.arcTo + ", traffic=" + this.traffic + ", connected=" + this.connected + ")";
    }
}
