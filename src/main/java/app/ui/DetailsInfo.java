/*
 * Immutable value holding system, language, connection, location and ad-blocking settings, with
 * value-based equals, hashCode and toString. equals and hashCode dereference connection and
 * blockAds directly, so those two must not be null; the other three strings may be.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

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
            // smartRoute is fixed at TRUE, so it never tells two instances apart; equality rests
            // on the five fields.
            Boolean smartRoute = Boolean.TRUE;
            if (!Intrinsics.areEqual(this.system, details.system) || !Intrinsics.areEqual(this.language, details.language) || !this.connection.equals(details.connection) || !Intrinsics.areEqual(this.location, details.location) || !smartRoute.equals(smartRoute) || !this.blockAds.equals(details.blockAds)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String system = this.system;
        // Standard 31-multiplier combination over the fields in declaration order, starting from a
        // fixed seed. Null strings contribute 0, and the constant TRUE hash is mixed in where
        // smartRoute sits.
        int withSystem = (1418186902 * 31 + (system == null ? 0 : system.hashCode())) * 31;
        String language = this.language;
        int withLanguage = (withSystem + (language == null ? 0 : language.hashCode())) * 31;
        int withConnection = (this.connection.hashCode() + withLanguage) * 31;
        String location = this.location;
        int withLocation = (withConnection + (location != null ? location.hashCode() : 0)) * 31;
        int withSmartRoute = (Boolean.TRUE.hashCode() + withLocation) * 31;
        return this.blockAds.hashCode() + withSmartRoute;
    }

    @Override
    public final String toString() {
        // The app version and smartRoute appear in the text as constants, not as fields.
        return "Details(appVersion=0.1.61, system=" + this.system + ", language=" + this.language + ", connection=" + this.connection + ", location=" + this.location + ", smartRoute=" + Boolean.TRUE + ", blockAds=" + this.blockAds + ")";
    }
}
