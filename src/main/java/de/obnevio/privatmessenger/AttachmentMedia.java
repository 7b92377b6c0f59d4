/*
 * Prepares chat image attachments: it reads streams up to a byte limit, checks image bounds before
 * decoding, downsamples, and re-encodes as JPEG at falling quality until the result fits the
 * gallery limit. Camera photos may be read at a larger limit, but normalizeCapturedPhoto must
 * still bring them under the gallery limit, after applying their EXIF rotation. Each decode first
 * reads only the dimensions, so oversized images are rejected before any pixel memory is
 * allocated. It also formats sizes for display and adds up the bytes under a directory.
 */
package de.obnevio.privatmessenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class AttachmentMedia {
    /**
     * The gallery limit is the size cap for every JPEG this class produces. The camera limit only
     * bounds raw reads in readLimited.
     */
    static final long GALLERY_LIMIT = 9 * 1024 * 1024;
    static final long CAMERA_LIMIT = 24 * 1024 * 1024;

    private AttachmentMedia() {
    }

    /**
     * Uses German decimal commas, for example 2,048 bytes gives "2 KB" and 1,572,864 bytes gives
     * "1,5 MB".
     */
    static String formatSize(long sizeBytes) {
        if (sizeBytes < 1024) {
            return sizeBytes + " Byte";
        }
        if (sizeBytes < 1024 * 1024) {
            return String.format(Locale.GERMANY, "%.0f KB", sizeBytes / 1024f);
        }
        return String.format(Locale.GERMANY, "%.1f MB", sizeBytes / (1024f * 1024f));
    }

    static boolean isSupportedChatImageMime(String mime) {
        return "image/jpeg".equalsIgnoreCase(mime)
            || "image/png".equalsIgnoreCase(mime)
            || "image/webp".equalsIgnoreCase(mime);
    }

    /**
     * Adds up file lengths recursively. A null or missing root gives 0, and an unreadable
     * directory counts as 0.
     */
    static long directorySize(File root) {
        if (root == null || !root.exists()) {
            return 0;
        }
        if (root.isFile()) {
            return root.length();
        }
        long total = 0;
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                total += directorySize(child);
            }
        }
        return total;
    }

    /**
     * Doubles the factor until both integer-divided sides fit, for example 6000×4000 against 2560
     * gives 6000 → 3000 → 1500 and returns 4. It always returns a power of two.
     */
    static int sampleSize(int width, int height, float maxWidth, float maxHeight) {
        int sampleSize = 1;
        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    static byte[] convertToJpeg(byte[] source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        // Rejects undecodable data, reported as zero or negative bounds, and images above 40
        // million pixels before the full decode.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
            throw new IOException("Dieses Bildformat oder diese Bildgröße wird nicht unterstützt");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, 2560f, 2560f);
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, decode);
        if (bitmap == null) {
            throw new IOException("Bild konnte nicht in JPEG umgewandelt werden");
        }
        try {
            // Tries qualities 88, 80, 72, 64, 56 and 48 and returns the first encoding that fits
            // the gallery limit.
            for (int quality = 88; quality >= 48; quality -= 8) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                if (output.size() <= GALLERY_LIMIT) {
                    return output.toByteArray();
                }
            }
            throw new IOException("Bild lässt sich nicht auf maximal 9 MiB verkleinern");
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Returns null rather than throwing when the bounds are unreadable or exceed 100 million
     * pixels.
     */
    static Bitmap decodeForViewer(byte[] data, int targetWidth, int targetHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
            return null;
        }
        // Clamps the targets to at least 1. The 1.5 factor lets the decoded image stay somewhat
        // larger than the view before downsampling.
        int safeTargetWidth = Math.max(1, targetWidth);
        int safeTargetHeight = Math.max(1, targetHeight);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize(
            bounds.outWidth,
            bounds.outHeight,
            safeTargetWidth * 1.5f,
            safeTargetHeight * 1.5f
        );
        return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
    }

    /**
     * Reads the whole stream into memory but stops as soon as the next chunk would pass the limit.
     */
    static byte[] readLimited(InputStream input, boolean camera) throws IOException {
        if (input == null) {
            throw new IOException("Bild konnte nicht geöffnet werden");
        }
        long maxBytes = camera ? CAMERA_LIMIT : GALLERY_LIMIT;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so the buffer never holds more than the limit.
            if (output.size() + read > maxBytes) {
                throw new IllegalArgumentException(camera
                    ? "Kamerafoto ist größer als 24 MiB und kann nicht verarbeitet werden."
                    : "Bild ist größer als 9 MiB");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Uses the same 40-million-pixel check and 2560 bound as convertToJpeg. The rotation comes
     * from the EXIF data of capturedFile, not from rawJpeg.
     */
    static byte[] normalizeCapturedPhoto(byte[] rawJpeg, File capturedFile) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(rawJpeg, 0, rawJpeg.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
            throw new IllegalArgumentException("Das aufgenommene Bildformat wird nicht unterstützt.");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (bounds.outWidth / decode.inSampleSize > 2560 || bounds.outHeight / decode.inSampleSize > 2560) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawJpeg, 0, rawJpeg.length, decode);
        if (bitmap == null) {
            throw new IllegalArgumentException("Das Foto konnte nicht verarbeitet werden.");
        }
        try {
            // Without API level 24 or a file, no rotation is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && capturedFile != null) {
                ExifInterface exif = new ExifInterface(capturedFile.getAbsolutePath());
                float angle = switch (exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )) {
                    case ExifInterface.ORIENTATION_ROTATE_90 -> 90f;
                    case ExifInterface.ORIENTATION_ROTATE_180 -> 180f;
                    case ExifInterface.ORIENTATION_ROTATE_270 -> 270f;
                    default -> 0f;
                };
                if (angle != 0f) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle);
                    Bitmap rotated = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true
                    );
                    // createBitmap may return the same instance, which must not be recycled while
                    // still in use.
                    if (rotated != bitmap) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int quality = 88; quality >= 56; quality -= 8) {
                // The one output buffer is cleared before each attempt at qualities 88 down to 56.
                output.reset();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    throw new IllegalArgumentException("Foto konnte nicht komprimiert werden.");
                }
                if (output.size() <= GALLERY_LIMIT) {
                    return output.toByteArray();
                }
            }
            throw new IllegalArgumentException("Foto konnte nicht auf 9 MiB verkleinert werden.");
        } finally {
            // Guards against recycling twice when the original bitmap was already replaced and
            // recycled.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
