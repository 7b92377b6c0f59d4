/*
 * Reads attachment metadata from a JSON message body and opens the attachment's bytes in an
 * external app. open fetches the bytes on the given executor and writes them to a randomly named
 * file in a cache subfolder. It then exposes that file through a FileProvider URI and switches to
 * the main Handler to launch a chooser with read permission. The file is deleted on every failure
 * and after a delay otherwise, and the byte array is zeroed once the write attempt ends.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/** Attachment metadata plus a temporary external-open flow. */
final class FileMessage {
    /**
     * Never null after parse: missing keys fall back to defaults, and the MIME type is
     * lower-cased.
     */
    final String fileName, mimeType; final long size;
    private FileMessage(String fileName, String mimeType, long size) { this.fileName = fileName; this.mimeType = mimeType; this.size = size; }
    /**
     * A null or malformed body yields an empty object, so the result is name "Datei", an empty
     * type and size 0; a negative size is clamped to 0.
     */
    static FileMessage parse(String body) { JSONObject value; try { value=new JSONObject(body==null?"":body); } catch (Exception ignored) { value=new JSONObject(); } return new FileMessage(value.optString("fileName","Datei"), value.optString("mimeType","").toLowerCase(Locale.ROOT), Math.max(0L, value.optLong("size",0L))); }
    /**
     * Either signal is enough; for example, a name ending in ".GIF" with an empty type counts.
     */
    boolean isGif() { return "image/gif".equals(mimeType) || fileName.toLowerCase(Locale.ROOT).endsWith(".gif"); }
    String mimeTypeForOpening() { return mimeType.isEmpty() ? "application/octet-stream" : mimeType; }
    /**
     * Only text after the last dot that is one to ten letters or digits counts: "Report.PDF" gives
     * ".pdf", "a.tar.gz" gives ".gz", and "notes." or "x.my file" give "". This suffix is the only
     * part of the sender's name that reaches the cache path.
     */
    String safeExtension() { int i = fileName.lastIndexOf('.'); if (i < 0 || i >= fileName.length()-1) return ""; String e=fileName.substring(i+1).toLowerCase(Locale.ROOT); return e.matches("[a-z0-9]{1,10}")?"."+e:""; }

    static void open(Activity activity, SignalChatService service, SignalChatService.ChatMessage message, Executor work, Handler main) {
        if (service == null) { Toast.makeText(activity, "Datei ist auf diesem Gerät nicht verfügbar.", Toast.LENGTH_LONG).show(); return; }
        FileMessage metadata = parse(message.body); String mime = metadata.mimeTypeForOpening();
        Toast.makeText(activity, "Datei wird vorbereitet …", Toast.LENGTH_SHORT).show();
        // Fetching and writing run on the executor; every toast and the chooser start are posted
        // back to main.
        work.execute(() -> {
            byte[] content = service.file(message.attachmentId);
            // An empty result is treated like a missing file, so nothing is written.
            if (content == null || content.length == 0) { main.post(() -> Toast.makeText(activity, "Datei ist auf diesem Gerät nicht verfügbar.", Toast.LENGTH_LONG).show()); return; }
            // The folder is created only when it is missing; if creation fails, the open is
            // abandoned with a toast.
            File directory = new File(activity.getCacheDir(), "received-files"); if (!directory.isDirectory() && !directory.mkdirs()) { main.post(() -> Toast.makeText(activity, "Datei konnte nicht zum Öffnen vorbereitet werden.", Toast.LENGTH_LONG).show()); return; }
            // The random UUID name keeps files that are open at the same time from colliding,
            // whatever their original names.
            File output = new File(directory, UUID.randomUUID() + metadata.safeExtension());
            // The temporary copy is removed again five minutes after handing it to the viewer.
            try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(content); Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", output); main.post(() -> { try { Intent intent=new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, mime); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(Intent.createChooser(intent, "Datei öffnen")); main.postDelayed(() -> { if (output.exists()) output.delete(); }, 300_000L); } catch (ActivityNotFoundException e) { output.delete(); Toast.makeText(activity, "Für diesen Dateityp ist keine passende App installiert.", Toast.LENGTH_LONG).show(); } catch (Exception e) { output.delete(); Toast.makeText(activity, "Datei konnte nicht geöffnet werden.", Toast.LENGTH_LONG).show(); } }); }
            catch (Exception e) { output.delete(); main.post(() -> Toast.makeText(activity, "Datei konnte nicht geöffnet werden.", Toast.LENGTH_LONG).show()); }
            finally { Arrays.fill(content, (byte) 0); }
        });
    }
}
