/*
 * Turns a verification payload into a QR bitmap, reads QR text back from raw pixels or a photo
 * file, and compares the scanned text with the expected code. encodeMatrix feeds toPixels, which
 * feeds createBitmap; decodePhoto shrinks and decodes an image file and then calls decodePixels;
 * matches is the final check. All methods are static and keep no state.
 */
package de.obnevio.privatmessenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** ZXing matrix, decoding and constant-time comparison helpers. */
final class VerificationQr {
    private VerificationQr(){}
    /**
     * Requests a 512×512 matrix with a 3-module quiet zone and medium error correction, encoding
     * the payload as US-ASCII.
     */
    static BitMatrix encodeMatrix(String payload) throws WriterException {
        Map<EncodeHintType,Object> hints=new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET,"US-ASCII");
        hints.put(EncodeHintType.ERROR_CORRECTION,ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN,3);
        return new QRCodeWriter().encode(payload,BarcodeFormat.QR_CODE,512,512,hints);
    }
    /**
     * Produces row-major ARGB pixels, at index y*width+x, in the layout that Bitmap.setPixels and
     * RGBLuminanceSource expect.
     */
    static int[] toPixels(BitMatrix m){int[] p=new int[m.getWidth()*m.getHeight()];for(int y=0;y<m.getHeight();y++)for(int x=0;x<m.getWidth();x++)p[y*m.getWidth()+x]=m.get(x,y)?Color.BLACK:Color.WHITE;return p;}
    static Bitmap createBitmap(String payload) throws WriterException { BitMatrix m=encodeMatrix(payload);Bitmap b=Bitmap.createBitmap(m.getWidth(),m.getHeight(),Bitmap.Config.ARGB_8888);b.setPixels(toPixels(m),0,m.getWidth(),0,0,m.getWidth(),m.getHeight());return b; }
    /**
     * Tries HybridBinarizer first and then, after resetting the reader, GlobalHistogramBinarizer
     * on the same source. It returns null only when both fail, and decoding is restricted to QR
     * codes.
     */
    static String decodePixels(int[] pixels,int width,int height) { RGBLuminanceSource source=new RGBLuminanceSource(width,height,pixels);Map<DecodeHintType,Object> hints=new HashMap<>();hints.put(DecodeHintType.POSSIBLE_FORMATS,Collections.singletonList(BarcodeFormat.QR_CODE));hints.put(DecodeHintType.TRY_HARDER,Boolean.TRUE);MultiFormatReader reader=new MultiFormatReader();reader.setHints(hints);try{return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();}catch(Exception ignored){reader.reset();try{return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source))).getText();}catch(Exception ignored2){return null;}} }
    /**
     * A bounds-only decode reads the size first, and the sample factor doubles until the longest
     * side is at most 2400px. For example, 6000px gives 4, which decodes to 1500px. The bitmap is
     * recycled once its pixels are copied, and out-of-memory errors yield null like any other
     * failure.
     */
    static String decodePhoto(File photo) { try{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(photo.getAbsolutePath(),bounds);int sample=1,largest=Math.max(bounds.outWidth,bounds.outHeight);while(largest/sample>2400)sample*=2;BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=sample;Bitmap bitmap=BitmapFactory.decodeFile(photo.getAbsolutePath(),options);if(bitmap==null)return null;int width=bitmap.getWidth(),height=bitmap.getHeight();int[] pixels=new int[width*height];bitmap.getPixels(pixels,0,width,0,0,width,height);bitmap.recycle();return decodePixels(pixels,width,height);}catch(Exception|OutOfMemoryError ignored){return null;} }
    /**
     * Null on either side gives false. Only the scanned text is trimmed, and the two byte arrays
     * are compared with MessageDigest.isEqual.
     */
    static boolean matches(String scanned,String expected) { if(scanned==null||expected==null)return false;return MessageDigest.isEqual(scanned.trim().getBytes(StandardCharsets.US_ASCII),expected.getBytes(StandardCharsets.US_ASCII)); }
}
