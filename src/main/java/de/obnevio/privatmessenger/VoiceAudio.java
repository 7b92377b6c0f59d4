/*
 * Holds the voice-note rules and the helpers built on them: recording limits, the persisted
 * playback-speed choice, payload flags read from JSON, time formatting, recorder setup and
 * teardown, and an in-memory playback source. configureRecorder and readRecording share the same
 * time and size caps. The speed helpers all index the parallel SPEEDS and SPEED_LABELS arrays, and
 * loadSpeedIndex keeps a stored index in range. MemoryDataSource serves recorded bytes to a media
 * player without a file.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/** Voice-note policy and a bounded in-memory MediaDataSource. */
final class VoiceAudio {
    /**
     * The recorder stops on its own at 240 seconds or 8 MiB, and readRecording enforces the same
     * byte cap.
     */
    static final long MIN_RECORDING_MS = 500; static final int MAX_RECORDING_MS = 240_000; static final int MAX_RECORDING_BYTES = 8 * 1024 * 1024;
    static final String SPEED_PREFERENCES="voice-playback-settings", SPEED_KEY="speed-index";
    static final String[] SPEED_LABELS={"1×","1,5×","2×"}; static final float[] SPEEDS={1f,1.5f,2f};
    private VoiceAudio(){}
    /**
     * Clamps the stored index to the array range, so a stored 5 becomes 2 and -1 becomes 0.
     */
    static int loadSpeedIndex(Context context){int index=context.getSharedPreferences(SPEED_PREFERENCES,Context.MODE_PRIVATE).getInt(SPEED_KEY,0);return Math.max(0,Math.min(SPEEDS.length-1,index));}
    static void saveSpeedIndex(Context context,int index){context.getSharedPreferences(SPEED_PREFERENCES,Context.MODE_PRIVATE).edit().putInt(SPEED_KEY,index).apply();}
    static String speedLabel(int index){return SPEED_LABELS[index];} static float speed(int index){return SPEEDS[index];}
    /**
     * Wraps around, so index 2 gives the label at index 0.
     */
    static String nextSpeedLabel(int index){return SPEED_LABELS[(index+1)%SPEED_LABELS.length];}

    /**
     * A missing field or unparsable JSON gives 0.
     */
    static long duration(String payload) { try { return new JSONObject(payload).optLong("durationMs",0); } catch (Exception ignored) { return 0; } }
    /**
     * Caps the measured length at the recording maximum, so 250000 gives 240000.
     */
    static int sentDuration(long measured) { return (int) Math.min(MAX_RECORDING_MS, measured); }

    /**
     * Files under 128 bytes or over the cap are rejected before reading. The running size is
     * checked again while reading in case the file grows in the meantime.
     */
    static byte[] readRecording(File file) throws IOException { if (!file.isFile() || file.length() < 128 || file.length() > MAX_RECORDING_BYTES) throw new IOException("Aufnahme ist leer oder überschreitet 8 MiB"); try (InputStream input=new FileInputStream(file); ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] buffer=new byte[8192]; int read; while((read=input.read(buffer))!=-1){ if(output.size()+read>MAX_RECORDING_BYTES) throw new IOException("Aufnahme überschreitet 8 MiB"); output.write(buffer,0,read);} return output.toByteArray(); } }

    static boolean isViewOnce(String payload) { try { return payload != null && new JSONObject(payload).optBoolean("viewOnce"); } catch (Exception ignored) { return false; } }
    static boolean viewOnceConsumed(String payload) { try { return payload != null && new JSONObject(payload).optBoolean("viewOnceConsumed"); } catch (Exception ignored) { return false; } }
    static String initialTimeLabel(long duration,boolean viewOnce){return "0:00 / "+formatTime(duration)+(viewOnce?" · nur einmal abspielbar":"");}
    /**
     * Integer division drops partial seconds, so 125999 ms gives "2:05"; negative input shows
     * "0:00".
     */
    static String formatTime(long millis) { long seconds=Math.max(0, millis/1000); return String.format(Locale.ROOT,"%d:%02d",seconds/60,seconds%60); }

    static void configureRecorder(MediaRecorder recorder, File output, boolean allowProcessedSource) throws IOException { recorder.setAudioSource(allowProcessedSource ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioSamplingRate(24_000); recorder.setAudioChannels(1); recorder.setAudioEncodingBitRate(32_000); recorder.setMaxDuration(MAX_RECORDING_MS); recorder.setMaxFileSize(MAX_RECORDING_BYTES); recorder.setOutputFile(output.getAbsolutePath()); }
    /**
     * Returns false for null. Without stop, the result is true; with stop, it is true only if stop
     * succeeds. reset and release are attempted in every case, each with its own error handling,
     * so a failed stop still frees the recorder.
     */
    static boolean releaseRecorder(MediaRecorder recorder,boolean stop) { if (recorder==null) return false; boolean saved=!stop; if(stop){try{recorder.stop();saved=true;}catch(RuntimeException ignored){}} try{recorder.reset();}catch(RuntimeException ignored){} try{recorder.release();}catch(RuntimeException ignored){} return saved; }
    /**
     * Deletes only regular files matching the voice-recording name pattern; a null listing, which
     * happens if the directory cannot be read, is skipped.
     */
    static void cleanStaleRecordings(File directory) { File[] files=directory.listFiles((dir,name)->name.startsWith("ciphernote-voice-")&&name.endsWith(".m4a")); if(files!=null)for(File file:files)if(file.isFile())file.delete(); }
    static boolean isTooShort(long duration){return duration<MIN_RECORDING_MS;}

    static final class MemoryDataSource extends MediaDataSource { private final byte[] data; MemoryDataSource(byte[] data) { this.data = data; }
        /**
         * Returns -1 at or past the end; otherwise it copies as many bytes as remain, up to size.
         * For example, 1000 bytes at position 900 with size 200 gives 100.
         */
        @Override public int readAt(long position, byte[] buffer, int offset, int size) throws IOException { if (position < 0 || offset < 0 || size < 0 || offset+size > buffer.length) throw new IOException("Ungültiger Audiopufferzugriff"); if (position >= data.length) return -1; int count=(int)Math.min(size, data.length-position); System.arraycopy(data,(int)position,buffer,offset,count); return count; }
        @Override public long getSize() { return data.length; } @Override public void close() {} }
}
