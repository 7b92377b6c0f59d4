/*
 * Builds the chat bubble for a shared location message by parsing the body into a LocationMessage.
 * It stacks a schematic picture, a title row, an accuracy and time line, a one-time notice and a
 * button that opens the coordinates through an app chooser. Sizes, colors and styled text come
 * from MainActivity helpers. When the coordinates are invalid, the button is disabled and
 * relabeled and gets no click handler.
 */
package de.obnevio.privatmessenger;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Zeichnet geteilte Standorte und öffnet sie in einer vorhandenen Karten-App. */
final class LocationBubble {
    private LocationBubble() {
        // Zustandslose Helferklasse für Präsentation.
    }

    /**
     * Appends " · " and the formatted time only when measuredAt is positive, so the parser's
     * default of 0 yields just the accuracy text. For example, accuracy 12 with a valid time gives
     * "Genauigkeit etwa ± 12 m · " followed by the time.
     */
    static String detail(LocationMessage location, Locale locale, DateFormat timeFormat) {
        String accuracy = location.accuracyText(locale);
        return location.measuredAt > 0L
                ? accuracy + " · " + timeFormat.format(new Date(location.measuredAt))
                : accuracy;
    }

    /**
     * Always returns a complete bubble, even for an unparsable body, because LocationMessage.parse
     * falls back to NaN coordinates instead of failing.
     */
    static View create(MainActivity activity, SignalChatService.ChatMessage message) {
        LocationMessage location = LocationMessage.parse(message.body);
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(activity.dp(13), activity.dp(11), activity.dp(13), activity.dp(11));
        // Outgoing messages use the outgoing bubble color, and all others use the surface color.
        shell.setBackground(activity.rounded(
                message.outgoing ? MainActivity.OUTGOING_BUBBLE : MainActivity.SURFACE,
                activity.dp(16)
        ));

        ImageView map = new ImageView(activity);
        map.setImageResource(R.drawable.location_preview_schematic);
        map.setScaleType(ImageView.ScaleType.CENTER_CROP);
        map.setContentDescription("Schematische Standortillustration, keine echte Karte");
        shell.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(82)));
        TextView schematicHint = activity.text("Schematische Vorschau · keine echte Karte",
                10, MainActivity.MUTED, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = activity.dp(3);
        shell.addView(schematicHint, hintParams);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView pin = new ImageView(activity);
        pin.setImageResource(R.drawable.ic_location_pin);
        pin.setContentDescription("Standortmarkierung");
        header.addView(pin, new LinearLayout.LayoutParams(activity.dp(30), activity.dp(30)));
        TextView title = activity.text("Standort geteilt", 14, MainActivity.INK, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = activity.dp(7);
        header.addView(title, titleParams);
        shell.addView(header);

        // The time uses the device's 12- or 24-hour setting through
        // android.text.format.DateFormat.
        TextView detail = activity.text(detail(location, Locale.getDefault(),
                android.text.format.DateFormat.getTimeFormat(activity)), 12, MainActivity.MUTED, false);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = activity.dp(3);
        shell.addView(detail, detailParams);

        TextView oneTime = activity.text("Einmalig geteilt · keine Live-Ortung",
                11, MainActivity.MUTED, false);
        LinearLayout.LayoutParams oneTimeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        oneTimeParams.topMargin = activity.dp(4);
        shell.addView(oneTime, oneTimeParams);

        TextView open = activity.roundAction("In Karten-App öffnen",
                "Geteilten Standort in einer Karten-App öffnen", false);
        open.setTextSize(12);
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(38));
        openParams.topMargin = activity.dp(9);
        shell.addView(open, openParams);

        // Invalid coordinates leave the button disabled and without a listener, so geoUri, which
        // would return null, is never reached.
        boolean valid = location.valid();
        open.setEnabled(valid);
        if (!valid) {
            open.setText("Standortdaten nicht verfügbar");
            return shell;
        }
        open.setOnClickListener(ignored -> {
            Uri geoUri = Uri.parse(location.geoUri());
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, geoUri);
                // If starting the chooser throws ActivityNotFoundException, a long toast is shown
                // instead.
                activity.startActivity(Intent.createChooser(intent, "Standort öffnen mit"));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(activity, "Auf diesem Gerät ist keine Karten-App verfügbar.",
                        Toast.LENGTH_LONG).show();
            }
        });
        return shell;
    }
}
