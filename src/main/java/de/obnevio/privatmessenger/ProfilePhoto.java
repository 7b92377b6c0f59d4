/*
 * Turns a picked image stream into a bounded JPEG for the profile. normalize reads at most the
 * input limit, decodes through the supplied function, and scales so the longer edge is at most
 * MAX_EDGE using scaledSize. It then compresses and rejects results over the output limit.
 */
package de.obnevio.privatmessenger;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

/** Size limits and scaling for local profile photos. */
final class ProfilePhoto {
    /**
     * 9 × 1,048,576 bytes, the 9 MiB named in the error message.
     */
    static final int MAX_INPUT=9_437_184;
    static final int MAX_OUTPUT=2_097_152;
    static final int MAX_EDGE=512;

    private ProfilePhoto(){}

    static int[] scaledSize(int width,int height){
        // A 2048×1024 image gives ratio 0.25 and 512×256; images already within MAX_EDGE keep
        // ratio 1 and are never enlarged.
        float ratio=Math.min(1f,(float)MAX_EDGE/Math.max(width,height));
        // Math.max keeps each side at least one pixel: 5000×1 becomes 512×1 instead of 512×0.
        return new int[]{Math.max(1,Math.round(width*ratio)),Math.max(1,Math.round(height*ratio))};
    }

    /** @param decode turns the raw image bytes into a bitmap, or returns null if it cannot. */
    static byte[] normalize(InputStream input,Function<byte[],Bitmap> decode)throws Exception{
        if(input==null)throw new IOException("Profilbild konnte nicht geöffnet werden");
        ByteArrayOutputStream raw=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int read;
        while((read=input.read(buffer))!=-1){
            // The limit is checked before each write, so input of exactly MAX_INPUT bytes is still
            // accepted.
            if(raw.size()+read>MAX_INPUT)throw new IllegalArgumentException("Bild ist größer als 9 MiB");
            raw.write(buffer,0,read);
        }
        Bitmap source=decode.apply(raw.toByteArray());
        if(source==null)throw new IllegalArgumentException("Dieses Bildformat wird nicht unterstützt");
        int[] size=scaledSize(source.getWidth(),source.getHeight());
        Bitmap scaled=Bitmap.createScaledBitmap(source,size[0],size[1],true);
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        // Quality 84 JPEG; the result is checked against MAX_OUTPUT only after compression.
        scaled.compress(Bitmap.CompressFormat.JPEG,84,output);
        // Scaling to the same size can return the source bitmap itself, so scaled is recycled only
        // when it is a different object.
        source.recycle();if(scaled!=source)scaled.recycle();
        if(output.size()>MAX_OUTPUT)throw new IllegalArgumentException("Profilbild konnte nicht auf 2 MiB verkleinert werden");
        return output.toByteArray();
    }
}
