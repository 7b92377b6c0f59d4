/*
 * Stores the user's profile as one UTF-8 JSON record under the user-profile namespace of an
 * EncryptedRecordStore. The profile holds an alias, an emoji icon, an availability status, an
 * optional photo and a contact-preview sharing flag. save checks each value and throws on anything
 * unsupported. load is lenient: unknown icons and statuses fall back to defaults, and only
 * unparseable JSON or Base64 becomes an IllegalStateException. Settings is the snapshot that load
 * returns.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfileService {
    private static final String NAMESPACE = "user-profile";
    /**
     * The only icons that save accepts and load keeps. Matching uses exact string equality, so a
     * value must equal an entry character for character.
     */
    public static final String[] PROFILE_ICONS = {
            "🙂", "😎", "🤓", "🤠", "🥳", "😺", "🦊", "🐼", "🐱",
            "🐺", "🦉", "🐸", "🦋", "🐢", "🐙", "🌻", "🌵",
            "🌊", "🌿", "🌙", "⭐", "☀️", "🔥", "💎", "🎧",
            "🎨", "🚀", "🛡️", "🔐", "🧩", "⚡", "🍀",
            "🦄", "👾", "🎭", "🌈"
    };

    public static boolean isSupportedIcon(String value) {
        if (value == null) {
            return false;
        }
        for (String icon : PROFILE_ICONS) {
            if (icon.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private final EncryptedRecordStore records;
    public UserProfileService(Context context) {
        records = new EncryptedRecordStore(context);
    }

    /**
     * With no stored record, returns defaults: an empty alias, the 🙂 icon, status Verfügbar, no
     * photo and sharing enabled.
     */
    public Settings load() {
        byte[] value = records.get(NAMESPACE, "settings");
        if (value == null) {
            return new Settings(
                    "",
                    "🙂",
                    "Verfügbar",
                    null,
                    true
            );
        }
        try {
            JSONObject object = new JSONObject(
                    new String(value, StandardCharsets.UTF_8)
            );
            byte[] photo = object.has("photo")
                    ? Base64.decode(object.getString("photo"), Base64.DEFAULT)
                    : null;
            // Unless sharePreviewConfigured is true, sharing counts as enabled whatever
            // sharePreview says; once it is true, the stored sharePreview value decides.
            boolean share = !object.optBoolean("sharePreviewConfigured", false)
                    || object.optBoolean("sharePreview", true);
            String storedAlias = object.optString("alias", "");
            // A stored alias equal to the text null, in any letter case, is read as an empty
            // alias.
            String alias = "null".equalsIgnoreCase(storedAlias) ? "" : storedAlias;
            String storedIcon = object.optString("icon", "🙂");
            String icon = isSupportedIcon(storedIcon) ? storedIcon : "🙂";
            String storedStatus =
                    object.optString("status", "Verfügbar");
            // Only the three statuses that save accepts are kept; any other stored text becomes
            // Verfügbar.
            String status = (
                    "Verfügbar".equals(storedStatus)
                            || "Abwesend".equals(storedStatus)
                            || "Unsichtbar".equals(storedStatus)
            )
                    ? storedStatus
                    : "Verfügbar";
            return new Settings(
                    alias,
                    icon,
                    status,
                    photo,
                    share
            );
        } catch (JSONException | IllegalArgumentException exception) {
            // IllegalArgumentException is included because Base64.decode throws it for a malformed
            // photo string.
            throw new IllegalStateException(
                    "Das lokale Profil ist beschädigt",
                    exception
            );
        }
    }

    /**
     * Shorter form that always saves contact-preview sharing as enabled.
     */
    public void save(
            String alias,
            String icon,
            String status,
            byte[] photo
    ) {
        save(alias, icon, status, photo, true);
    }

    public void save(
            String alias,
            String icon,
            String status,
            byte[] photo,
            boolean shareContactPreview
    ) {
        // The 48-character limit applies after trimming and counts UTF-16 units, as String.length
        // does.
        String normalizedAlias = alias == null ? "" : alias.trim();
        if (normalizedAlias.length() > 48) {
            throw new IllegalArgumentException(
                    "Der Alias darf höchstens 48 Zeichen haben"
            );
        }
        if (!"Verfügbar".equals(status)
                && !"Abwesend".equals(status)
                && !"Unsichtbar".equals(status)) {
            throw new IllegalArgumentException(
                    "Ungültiger Status"
            );
        }
        if (!isSupportedIcon(icon)) {
            throw new IllegalArgumentException(
                    "Ungültiges Profil-Icon"
            );
        }
        // Oversized photos are rejected before anything is written, so an existing record stays
        // unchanged.
        if (photo != null && photo.length > ProfilePhoto.MAX_OUTPUT) {
            throw new IllegalArgumentException(
                    "Das Profilbild darf höchstens 2 MiB groß sein"
            );
        }
        try {
            JSONObject object = new JSONObject()
                    .put("alias", normalizedAlias)
                    .put("icon", icon)
                    .put("status", status)
                    .put(
                            "sharePreview",
                            shareContactPreview
                    )
                    .put(
                            "sharePreviewConfigured",
                            true
                    );
            // An empty photo array is not stored, so a later load returns null instead of an empty
            // array.
            if (photo != null && photo.length > 0) {
                object.put(
                        "photo",
                        Base64.encodeToString(photo, Base64.NO_WRAP)
                );
            }
            // The whole record is replaced, and sharePreviewConfigured is always written as true,
            // so later loads honour the saved sharePreview value.
            records.put(
                    NAMESPACE,
                    "settings",
                    object.toString().getBytes(StandardCharsets.UTF_8)
            );
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static final class Settings {
        public final String alias;
        public final String icon;
        public final String status;
        public final byte[] photo;
        public final boolean sharePreview;

        Settings(
                String alias,
                String icon,
                String status,
                byte[] photo,
                boolean sharePreview
        ) {
            this.alias = alias;
            this.icon = icon;
            this.status = status;
            // The photo array is cloned, so later changes to the caller's array do not alter this
            // snapshot.
            this.photo = photo == null ? null : photo.clone();
            this.sharePreview = sharePreview;
        }

        /**
         * Returns fallback when the alias is null, empty or only whitespace; otherwise returns the
         * trimmed alias.
         */
        public String displayName(String fallback) {
            return alias == null || alias.trim().isEmpty()
                    ? fallback
                    : alias.trim();
        }
    }
}
