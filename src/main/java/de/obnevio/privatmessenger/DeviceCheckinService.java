/*
 * Keeps a PIN-guarded check-in period in one encrypted JSON record. Setting it up stores a salted
 * PBKDF2 verifier and a seven-day deadline, and each PIN-confirmed action moves the deadline
 * forward. Reads go through readConfig and writes go through records.put under the instance
 * monitor, while the static wipe entry points also take a shared lock object. Wrong PINs raise a
 * failure counter that leads to growing lockouts or, after expiry, to the compromised state. A
 * second record holds a one-shot notice flag that consumeExpiredNotice clears.
 */
package de.obnevio.privatmessenger;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Local seven-day PIN check-in with expiry and compromise state. */
public final class DeviceCheckinService {
 private static final String NAMESPACE="device-checkin", CONFIG="config";
 private static final String EXPIRED_NOTICE="expired-notice";
 /**
  * The period is fixed: requireDays rejects any value other than 7.
  */
 private static final int ITERATIONS=180_000, KEY_BITS=256, REQUIRED_CHECKIN_DAYS=7;
 private static final int MAX_FAILURES=3, EXPIRED_WIPE_FAILURES=10;
 /**
  * Lockout starts at 30 s, doubles with each further failure, and is capped at 30 min.
  */
 private static final long BASE_LOCK_MS=30_000L, MAX_LOCK_MS=1_800_000L;
 private static final long CLOCK_OBSERVATION_INTERVAL_MS=60_000L;
 /**
  * If the clock reads more than two minutes before lastObserved, the deadline counts as passed, so
  * setting the clock back cannot extend the period.
  */
 private static final long CLOCK_ROLLBACK_TOLERANCE_MS=120_000L;
 /**
  * Each static wipe method builds its own instance, so the instance monitor cannot serialize them;
  * this shared object does.
  */
 private static final Object LOCAL_DATA_LOCK = new Object();
 private final EncryptedRecordStore records;
 public DeviceCheckinService(Context c){records=new EncryptedRecordStore(c);migrateSevenDayPolicy();}
 private DeviceCheckinService(EncryptedRecordStore r){records=r;migrateSevenDayPolicy();}
 public synchronized boolean isConfigured(){return records.get(NAMESPACE,CONFIG)!=null;}
 public synchronized int configuredDays(){return readConfig().optInt("days",0);}
 public synchronized long deadlineMillis(){return readConfig().optLong("deadline",0L);}
 public synchronized long remainingMillis(){return Math.max(0,deadlineMillis()-System.currentTimeMillis());}
 /**
  * Without a record the empty config gives false, so an unconfigured device is never reported as
  * expired.
  */
 public synchronized boolean isExpired(){JSONObject c=readConfig();return c.length()>0&&(c.optBoolean("expired",false)||c.optBoolean("compromised",false)||isDeadlineReached());}
 /**
  * Returns false once the expired flag is set, so expiry handling triggers only once per period.
  */
 public boolean isDeadlineReached(){synchronized(this){JSONObject c=readConfig();return c.length()>0&&!c.optBoolean("expired",false)&&deadlinePassed(c);}}
 /**
  * Overwrites any existing record, resets every counter and flag, and drops a pending notice;
  * derive has already zeroed the PIN chars, and the verifier bytes are zeroed after storage.
  */
 public synchronized void configure(String pin,int days){requirePin(pin);requireDays(days);byte[] salt=new byte[16];new SecureRandom().nextBytes(salt);byte[] v=derive(pin.toCharArray(),salt);try{long now=System.currentTimeMillis();records.put(NAMESPACE,CONFIG,new JSONObject().put("salt",Base64.encodeToString(salt,Base64.NO_WRAP)).put("verifier",Base64.encodeToString(v,Base64.NO_WRAP)).put("days",days).put("deadline",deadlineAfter(days)).put("lastObserved",now).put("expired",false).put("wipeComplete",false).put("failures",0).put("lockedUntil",0L).put("compromised",false).put("compromiseReportPending",false).put("unlockFailures",0).toString().getBytes(StandardCharsets.UTF_8));records.delete(NAMESPACE,EXPIRED_NOTICE);}catch(JSONException e){throw new IllegalStateException("Schutzfrist konnte nicht eingerichtet werden",e);}finally{Arrays.fill(v,(byte)0);}}
 /**
  * verifyAndRecordFailure already saved the reset counters, and the second write extends the
  * deadline. For example, renewing at time T sets the deadline to T + 7 × 86,400,000 = T +
  * 604,800,000 ms.
  */
 public boolean renew(String pin){synchronized(this){JSONObject c=readConfig();if(c.length()==0||deadlinePassed(c)||c.optBoolean("expired",false)||c.optBoolean("compromised",false)||!verifyAndRecordFailure(pin,c))return false;try{long now=System.currentTimeMillis();c.put("deadline",deadlineAfter(REQUIRED_CHECKIN_DAYS)).put("days",REQUIRED_CHECKIN_DAYS).put("lastObserved",now).put("expired",false);c.put("wipeComplete",false);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));}catch(JSONException e){throw new IllegalStateException("Schutzfrist konnte nicht verlängert werden",e);}return true;}}
 /**
  * requireDays throws unless days is 7, so the stored value is always REQUIRED_CHECKIN_DAYS.
  */
 public boolean changeDays(String pin,int days){synchronized(this){requireDays(days);JSONObject c=readConfig();if(c.length()==0||deadlinePassed(c)||c.optBoolean("expired",false)||c.optBoolean("compromised",false)||!verifyAndRecordFailure(pin,c))return false;try{long now=System.currentTimeMillis();c.put("days",REQUIRED_CHECKIN_DAYS).put("deadline",deadlineAfter(REQUIRED_CHECKIN_DAYS)).put("lastObserved",now).put("expired",false);c.put("wipeComplete",false);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));}catch(JSONException e){throw new IllegalStateException("Schutzfrist konnte nicht geändert werden",e);}return true;}}
 /**
  * Deletes the whole record, after which isConfigured returns false and the worker exits early.
  */
 public boolean disable(String pin){synchronized(this){JSONObject c=readConfig();if(c.length()==0||deadlinePassed(c)||c.optBoolean("expired",false)||c.optBoolean("compromised",false)||!verifyAndRecordFailure(pin,c))return false;records.delete(NAMESPACE,CONFIG);}return true;}
 /**
  * Only works while expired and not compromised; wrong PINs here count toward unlockFailures, and
  * the tenth marks the device compromised.
  */
 public boolean unlockExpired(String pin){synchronized(this){JSONObject c=readConfig();if(c.length()==0||!c.optBoolean("expired",false)||c.optBoolean("compromised",false)||!verifyAndRecordFailure(pin,c))return false;try{long now=System.currentTimeMillis();c.put("deadline",deadlineAfter(REQUIRED_CHECKIN_DAYS)).put("days",REQUIRED_CHECKIN_DAYS).put("lastObserved",now).put("expired",false).put("unlockFailures",0);c.put("wipeComplete",false);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));}catch(JSONException e){throw new IllegalStateException("Geräteschutz konnte nicht entsperrt werden",e);}return true;}}

 /** Clears the compromised state once the PIN is confirmed again and starts a new period. */
 public synchronized boolean recoverAfterServerUnblock(String pin){JSONObject c=readConfig();if(!c.optBoolean("compromised",false)||!verifyAndRecordFailure(pin,c))return false;try{long now=System.currentTimeMillis();c.put("compromised",false).put("compromiseReportPending",false).put("expired",false).put("wipeComplete",true).put("unlockFailures",0).put("days",REQUIRED_CHECKIN_DAYS).put("deadline",deadlineAfter(REQUIRED_CHECKIN_DAYS)).put("lastObserved",now);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));return true;}catch(JSONException e){throw new IllegalStateException("Geräteschutz konnte nicht wiederhergestellt werden",e);}}

 /**
  * Returns 0 when no lock is set or the lock has already ended.
  */
 public synchronized long remainingLockMillis(){return Math.max(0,readConfig().optLong("lockedUntil",0L)-System.currentTimeMillis());}
 /**
  * Ten unlock attempts minus those used, never below zero.
  */
 public synchronized int remainingExpiredUnlockAttempts(){return Math.max(0,EXPIRED_WIPE_FAILURES-readConfig().optInt("unlockFailures",0));}
 public synchronized boolean isCompromised(){return readConfig().optBoolean("compromised",false);}
 public synchronized boolean isCompromiseReportPending(){return readConfig().optBoolean("compromiseReportPending",false);}
 /**
  * Does nothing unless compromised, so a report flag is never cleared outside a compromise.
  */
 public synchronized void markCompromiseReported(){JSONObject c=readConfig();if(!c.optBoolean("compromised",false))return;try{c.put("compromiseReportPending",false);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));}catch(JSONException e){throw new IllegalStateException("Sicherheitsmeldung konnte nicht gespeichert werden",e);}}
 private synchronized void migrateSevenDayPolicy(){}
 /**
  * Applies only to a configured record that is not yet expired. It zeroes every counter and the
  * lock so the expired unlock starts fresh, then writes the notice flag.
  */
 private synchronized void markExpiryStarted(){JSONObject c=readConfig();if(c.length()>0&&!c.optBoolean("expired",false))try{c.put("expired",true).put("wipeComplete",false).put("unlockFailures",0).put("failures",0).put("lockedUntil",0L);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));records.put(NAMESPACE,EXPIRED_NOTICE,new byte[]{1});}catch(JSONException e){throw new IllegalStateException("Geräteschutz konnte nicht abgeschlossen werden",e);}}
 /** Marks the store as expired and compromised with the wipe done, and leaves an expired notice. */
 public synchronized void markExpired(){JSONObject c=readConfig();if(c.length()>0)try{c.put("expired",true).put("compromised",true).put("wipeComplete",true).put("deadline",0L).put("compromiseReportPending",true);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));}catch(JSONException e){throw new IllegalStateException("Geräteschutz konnte nicht abgeschlossen werden",e);}records.put(NAMESPACE,EXPIRED_NOTICE,new byte[]{1});}
 /** Returns true once if an expired notice is pending, and removes it. */
 public boolean consumeExpiredNotice(){synchronized(this){if(records.get(NAMESPACE,EXPIRED_NOTICE)!=null){records.delete(NAMESPACE,EXPIRED_NOTICE);return true;}}return false;}

 /**
  * Deletes temporary voice recordings from the cache and camera photos and
  * videos from its camera folder.
  */
 public static void clearTemporaryAttachments(Context context){
  File cache=context.getCacheDir();
  // listFiles returns null when the folder is missing or cannot be read, hence the null checks
  // below.
  File[] voice=cache.listFiles((dir,name)->name.startsWith("ciphernote-voice-")&&name.endsWith(".m4a"));
  // Matching directories are skipped by isFile, and a failed delete is silently ignored.
  if(voice!=null)for(File f:voice)if(f.isFile())f.delete();
  File camera=new File(cache,"camera");
  File[] photos=camera.listFiles((dir,name)->name.startsWith("ciphernote-photo-")&&name.endsWith(".jpg"));
  if(photos!=null)for(File f:photos)if(f.isFile())f.delete();
  File[] videos=camera.listFiles((dir,name)->name.startsWith("ciphernote-video-")&&name.endsWith(".mp4"));
  if(videos!=null)for(File f:videos)if(f.isFile())f.delete();
 }

 /**
  * Under the local data lock, marks the expiry as started once the deadline
  * is reached and cancels all notifications.
  */
 public static synchronized boolean expireAndWipeLocalData(Context context){
  // Holding both the class monitor and LOCAL_DATA_LOCK serializes this with any code that locks
  // through localDataLock.
  synchronized(LOCAL_DATA_LOCK){
   DeviceCheckinService service=new DeviceCheckinService(context);
   // A second call after expiry returns false here, because isDeadlineReached ignores records
   // already marked expired.
   if(!service.isDeadlineReached())return false;
   service.markExpiryStarted();
   NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
   // Errors from cancelAll are swallowed so that the expiry, already saved, is still reported as
   // done.
   if(nm!=null)try{nm.cancelAll();}catch(RuntimeException ignored){}
   return true;
  }
 }

 /**
  * Once the store is compromised and not yet wiped, clears the local
  * conversation history and temporary attachments, marks the store expired
  * and cancels all notifications.
  */
 public static synchronized boolean wipeCompromisedData(Context context){
  synchronized(LOCAL_DATA_LOCK){
   DeviceCheckinService service=new DeviceCheckinService(context);
   if(!service.isCompromised())return false;
   JSONObject before=service.readConfig();
   // markExpired sets wipeComplete to true, so each compromise is wiped only once.
   if(before.optBoolean("wipeComplete",false))return false;
   // History and attachments are cleared before the state is saved; if clearing throws,
   // wipeComplete stays false and a later call tries again.
   SignalChatService.clearAllLocalConversationHistory(context);
   clearTemporaryAttachments(context);
   service.markExpired();
   NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
   if(nm!=null)try{nm.cancelAll();}catch(RuntimeException ignored){}
   return true;
  }
 }

 static Object localDataLock(){return LOCAL_DATA_LOCK;}
 static boolean isExpired(EncryptedRecordStore records){
  return new DeviceCheckinService(records).isExpired();
 }
 /**
  * During a lockout, or for a PIN that is not four digits, returns false without counting a
  * failure. A match resets the counters and saves them. A miss increments unlockFailures when
  * expired, otherwise failures. The tenth expired miss marks the device compromised. From the
  * third miss on, a lock of 30,000 << min(f-2, 6) ms is set, capped at 1,800,000: f=2 gives 30 s,
  * f=3 gives 60 s, and f=8 gives 1,920,000, capped to 30 min. Bad JSON or Base64 becomes
  * IllegalStateException.
  */
 private boolean verifyAndRecordFailure(String pin,JSONObject c){long now=System.currentTimeMillis();if(now<c.optLong("lockedUntil",0)||pin==null||!pin.matches("[0-9]{4}"))return false;byte[] d=null;try{byte[] s=Base64.decode(c.getString("salt"),Base64.NO_WRAP),ex=Base64.decode(c.getString("verifier"),Base64.NO_WRAP);d=derive(pin.toCharArray(),s);boolean ok=MessageDigest.isEqual(ex,d);if(ok){c.put("failures",0).put("lockedUntil",0L);if(c.optBoolean("expired",false))c.put("unlockFailures",0);records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));return true;}boolean expired=c.optBoolean("expired",false);int f=expired?c.optInt("unlockFailures",0):c.optInt("failures",0);c.put(expired?"unlockFailures":"failures",f+1);if(expired&&f+1>=EXPIRED_WIPE_FAILURES)c.put("compromised",true).put("compromiseReportPending",true).put("wipeComplete",false);else if(f+1>=MAX_FAILURES){long lock=Math.min(MAX_LOCK_MS,BASE_LOCK_MS<<Math.min(f-MAX_FAILURES+1,6));c.put("lockedUntil",System.currentTimeMillis()+lock);}records.put(NAMESPACE,CONFIG,c.toString().getBytes(StandardCharsets.UTF_8));return false;}catch(JSONException | IllegalArgumentException e){throw new IllegalStateException("Geräteschutzdaten sind beschädigt",e);}finally{if(d!=null)Arrays.fill(d,(byte)0);}}
 /**
  * A missing record yields an empty object, which callers treat as unconfigured through
  * length()==0.
  */
 private JSONObject readConfig(){byte[] b=records.get(NAMESPACE,CONFIG);if(b==null)return new JSONObject();try{return new JSONObject(new String(b,StandardCharsets.UTF_8));}catch(JSONException e){throw new IllegalStateException("Geräteschutzdaten sind beschädigt",e);}}
 /**
  * The long literal keeps the product in long arithmetic; seven days is 604,800,000 ms.
  */
 private static long deadlineAfter(int d){return System.currentTimeMillis()+d*86_400_000L;}
 /**
  * A deadline of 0 means none, as markExpired sets. For the rollback check, with
  * lastObserved=1,000,000 and now=879,999, 879,999+120,000 < 1,000,000, so the deadline counts as
  * passed.
  */
 private static boolean deadlinePassed(JSONObject c){long d=c.optLong("deadline",0),now=System.currentTimeMillis(),last=c.optLong("lastObserved",0);return (d>0&&now>=d)||(last>0&&now+CLOCK_ROLLBACK_TOLERANCE_MS<last);}
 /**
  * The regex needs exactly four ASCII digits, so null, spaces or five digits are all rejected.
  */
 private static void requirePin(String p){if(p==null||!p.matches("[0-9]{4}"))throw new IllegalArgumentException("Die PIN muss aus genau vier Ziffern bestehen.");}
 private static void requireDays(int d){if(d!=REQUIRED_CHECKIN_DAYS)throw new IllegalArgumentException("Die PIN muss alle sieben Tage bestätigt werden.");}
 /**
  * PBKDF2-HMAC-SHA1 with 256 bits gives 32 bytes. The finally block zeroes both the caller's char
  * array and the spec's copy of the password.
  */
 private static byte[] derive(char[] p,byte[] s){PBEKeySpec k=new PBEKeySpec(p,s,ITERATIONS,KEY_BITS);try{return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(k).getEncoded();}catch(GeneralSecurityException e){throw new IllegalStateException("PIN konnte nicht sicher geprüft werden",e);}finally{k.clearPassword();Arrays.fill(p,'\0');}}
}
