/*
 * Renders a square ARGB bitmap of side size holding a circular avatar: a decoded photo scaled to
 * cover the circle or, when there is no photo, white initials on a disc in the given colour;
 * coverRect supplies the destination rectangle that ownAvatar hands to drawBitmap.
 */
package de.obnevio.privatmessenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** Zeichnen von Avataren. */
final class AvatarDrawing {

    private AvatarDrawing() {}

    /**
     * Zielrechteck, damit ein rechteckiges Quellbild den
     * runden Avatar fuellt (Seitenverhaeltnis erhalten, Rest wird am Rand
     * abgeschnitten). Gibt links, oben, rechts, unten zurueck.
     */
    static float[] coverRect(int srcWidth, int srcHeight, int size) {
        // The larger scale factor makes the shorter side exactly size and lets the longer
        // overflow; e.g. 200x100 into 100 gives scale 1, rect -50,0,150,100, trimming 50 px per
        // side.
        float scale = Math.max(size / (float) srcWidth, size / (float) srcHeight);
        float width = srcWidth * scale;
        float height = srcHeight * scale;
        return new float[] {
            (size - width) / 2f, (size - height) / 2f, (size + width) / 2f, (size + height) / 2f
        };
    }

    /** Rundes Avatarbild: eigenes Foto oder, ohne Foto, Initialen auf Farbkreis. */
    static Bitmap ownAvatar(byte[] photo, String initials, int size, int color) {
        // decodeByteArray yields null for bytes it cannot decode, so an unreadable photo also
        // falls back to the initials.
        Bitmap source = photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path circle = new Path();
        circle.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
        canvas.save();
        // The clip keeps both photo and disc inside the circle, leaving the corners of the new
        // bitmap undrawn.
        canvas.clipPath(circle);
        if (source != null) {
            float[] rect = coverRect(source.getWidth(), source.getHeight(), size);
            canvas.drawBitmap(source, null, new RectF(rect[0], rect[1], rect[2], rect[3]), paint);
            source.recycle();
        } else {
            paint.setColor(color);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.48f);
            // With text size 0.48·size, a baseline at 0.68·size puts the glyphs roughly around the
            // centre.
            canvas.drawText(initials, size / 2f, size * 0.68f, paint);
        }
        canvas.restore();
        return result;
    }
}
