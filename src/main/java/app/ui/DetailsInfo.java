package app.ui;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder for a details report. smartRoute is not stored and is always TRUE.
 */
public final class DetailsInfo {
    public final String system;
    public final String language;
    public final String connection;
    public final String location;
    public final Boolean blockAds;

    public DetailsInfo(String system, String language, String connection, String location, Boolean blockAds) {
        this.system = system;
        this.language = language;
        this.connection = connection;
        this.location = location;
        this.blockAds = blockAds;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof DetailsInfo)) {
                return false;
            }
            DetailsInfo details = (DetailsInfo) obj;
            Boolean smartRoute = Boolean.TRUE;
            // connection and blockAds are dereferenced directly, so they must be non-null. The
            // other fields may be null.
            if (!Intrinsics.areEqual(this.system, details.system) || !Intrinsics.areEqual(this.language, details.language) || !this.connection.equals(details.connection) || !Intrinsics.areEqual(this.location, details.location) || !smartRoute.equals(smartRoute) || !this.blockAds.equals(details.blockAds)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String str = this.system;
        // Starts from a fixed seed and folds the fields in equals order, so equal objects hash
        // alike.
        int iHashCode = (1418186902 * 31 + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.language;
        int iHashCode2 = (iHashCode + (str2 == null ? 0 : str2.hashCode())) * 31;
        int iHashCode3 = (this.connection.hashCode() + iHashCode2) * 31;
        String str3 = this.location;
        int iHashCode4 = (iHashCode3 + (str3 != null ? str3.hashCode() : 0)) * 31;
        int iHashCode5 = (Boolean.TRUE.hashCode() + iHashCode4) * 31;
        return this.blockAds.hashCode() + iHashCode5;
    }

    @Override
    public final String toString() {
        // The version text and smartRoute are fixed in the output, not taken from fields.
        return "Details(appVersion=0.1.61, system=" + this.system + ", language=" + this.language + ", connection=" + this.connection + ", location=" + this.location + ", smartRoute=" + Boolean.TRUE + ", blockAds=" + this.blockAds + ")";
    }
}
