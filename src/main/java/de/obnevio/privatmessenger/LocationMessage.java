/*
 * Parses a location payload from JSON into immutable coordinates, accuracy and measurement time,
 * using NaN or 0 for anything missing or malformed. It then offers a range check, a geo URI and a
 * readable accuracy text built on that check.
 */
package de.obnevio.privatmessenger;

import java.util.Locale;

import org.json.JSONObject;

/** Validierte Nutzlast für einen einmaligen Standortanhang. */
final class LocationMessage {
    final double latitude;
    final double longitude;
    final double accuracyMeters;
    final long measuredAt;

    private LocationMessage(double latitude, double longitude, double accuracyMeters, long measuredAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyMeters = accuracyMeters;
        this.measuredAt = measuredAt;
    }

    /**
     * Never throws: a null or unparsable body becomes an empty object, so every field takes its
     * default and valid() is false.
     */
    static LocationMessage parse(String body) {
        JSONObject object;
        try {
            object = new JSONObject(body == null ? "" : body);
        } catch (Exception error) {
            object = new JSONObject();
        }
        return new LocationMessage(
                object.optDouble("latitude", Double.NaN),
                object.optDouble("longitude", Double.NaN),
                object.optDouble("accuracyMeters", Double.NaN),
                object.optLong("measuredAt", 0L)
        );
    }

    /**
     * Rejects NaN and infinities, latitudes outside ±90 and longitudes outside ±180.
     */
    boolean valid() {
        return Double.isFinite(latitude) && latitude >= -90.0 && latitude <= 90.0
                && Double.isFinite(longitude) && longitude >= -180.0 && longitude <= 180.0;
    }

    String geoUri() {
        if (!valid()) {
            return null;
        }
        // Locale.US forces a dot as decimal separator; for example, 52.5 and 13.4 become
        // "52.500000,13.400000", used for both the point and the query.
        String coordinates = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        return "geo:" + coordinates + "?q=" + coordinates;
    }

    /**
     * %.0f rounds to whole meters, so 7.6 gives 8 m; a NaN accuracy yields the fallback text.
     */
    String accuracyText(Locale locale) {
        return Double.isFinite(accuracyMeters)
                ? String.format(locale, "Genauigkeit etwa ± %.0f m", accuracyMeters)
                : "Einmaliger Standort";
    }
}
