package de.obnevio.privatmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;

public final class SignalChatService {
	private boolean deferOutboxFlush;
	private long lastOutgoingSentAt;
	private final Context appContext;
	private final RelayApiClient relay;
	private final String accountId;
	private final String cipherNoteId;
	private final String accessToken;
	private final EncryptedRecordStore records;
	private volatile DurableSignalProtocolStore signalStore;
	private final UserProfileService userProfileService;

	private static final class InvalidPayloadException extends Exception {
		InvalidPayloadException(String message){super(message);}
	}

	/**
	 * Runs under the instance lock. A contact that already has a pending removal is not revoked
	 * again, but the call still returns true.
	 */
	public boolean revokeContactAndDeleteConversation(String account)throws Exception{
		synchronized(this){
			Contact contact=getContact(account);if(contact==null)throw new IllegalStateException("Kontakt wurde nicht gefunden");
			if(!contact.pendingRemoval){
				String commandId=UUID.randomUUID().toString();
				JSONObject control=new JSONObject().put("kind","receipt").put("cnControl","contact_revoke").put("controlCommandId",commandId);
				// A failed send is tolerated when the revoke command is already in the queue,
				// because the queued copy will still be delivered. Any other failure aborts before
				// local state changes.
				try{sendEncryptedContent(contact,control,"receipt","",null,commandId,null,null);}
				catch(Exception error){if(!hasQueuedControlCommand(commandId))throw error;}
				// The pending removal is saved only after the command was sent or queued, so a
				// failure above leaves the contact untouched.
				saveContact(contact.withPendingRemoval(commandId));
				// The pending removal is kept for one year.
				records.put("pending-contact-removals",account,new JSONObject().put("commandId",commandId)
					.put("expiresAt",System.currentTimeMillis()+31536000000L).toString().getBytes(StandardCharsets.UTF_8));
				clearConversation(account);
				records.delete("chat-retention-days",account);records.delete("profile-previews",account);records.delete("sent-profile-previews",account);
				removePendingInboxFrom(account);
			}
			return true;
		}
	}
	private void removePendingInboxFrom(String account){
		// One unreadable pending entry aborts the whole sweep with an exception, even if other
		// entries from this sender were already deleted.
		for(Map.Entry entry:records.list("pending-inbox").entrySet()){
			try{
				if(account.equals(new JSONObject(new String((byte[])entry.getValue(),StandardCharsets.UTF_8)).optString("senderId"))){
					records.delete("pending-inbox",(String)entry.getKey());
					// Also deletes the receive-failure placeholder message that belongs to the
					// dropped inbox entry.
					deleteChatMessage(receiveFailureId((String)entry.getKey()));
				}
			}catch(JSONException error){
				throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt",error);
			}
		}
	}
	private void deleteMessageRecord(String recordId,JSONObject message){
		String attachmentId=message.optString("attachmentId","");
		if(!attachmentId.isEmpty()){
			// The attachment store is chosen by kind. Any other kind keeps its attachment bytes
			// and only loses the message record.
			if("image".equals(message.optString("kind")))records.delete("chat-images",attachmentId);
			else if("audio".equals(message.optString("kind")))records.delete("chat-audio",attachmentId);
			else if("file".equals(message.optString("kind")))records.delete("chat-files",attachmentId);
		}
		deleteChatMessage(recordId);
	}
	public byte[] image(String attachmentId){return records.get("chat-images",attachmentId);} 
	public synchronized byte[] restoreAttachment(ChatMessage chatMessage) throws Exception {
		// Only received image and audio messages can be restored. Files and outgoing media are
		// rejected.
		if(chatMessage==null||chatMessage.outgoing||(!"image".equals(chatMessage.kind)&&!"audio".equals(chatMessage.kind))||
			chatMessage.attachmentId==null||chatMessage.attachmentId.isEmpty())throw new IllegalArgumentException("Dieser Anhang kann nicht erneut geladen werden.");
		// The stored record is read again so that a stale ChatMessage cannot name an attachment
		// the record no longer holds.
		JSONObject encrypted=readMessage(chatMessage.recordId);
		if(encrypted==null||encrypted.optBoolean("outgoing")||
			!chatMessage.attachmentId.equals(encrypted.optString("attachmentId","")))
			throw new SecurityException("Der Anhang gehört nicht mehr zu dieser Nachricht.");
		JSONObject media=new JSONObject(encrypted.optString("body","{}"));
		if(media.optBoolean("viewOnce"))throw new SecurityException("Einmalmedien können nicht erneut geladen werden.");
		byte[] sealed=relay.downloadAttachment(accessToken,chatMessage.attachmentId);
		// 28 bytes are the 12-byte nonce plus the 16-byte GCM tag. The upper bound is 40 MiB of
		// ciphertext plus those 28 bytes (41943040 + 28).
		if(sealed.length<28||sealed.length>41943068)throw new InvalidPayloadException("Anhang ist beschädigt");
		byte[] nonce=Arrays.copyOfRange(sealed,0,12),ciphertext=Arrays.copyOfRange(sealed,12,sealed.length);
		byte[] rawKey=Base64.decode(media.getString("key"),Base64.DEFAULT);
		if(rawKey.length!=32)throw new InvalidPayloadException("Ungültiger Anhangsschlüssel");
		Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(rawKey,"AES"),new GCMParameterSpec(128,nonce));
		// A tampered blob or a wrong key fails here on the tag check, before any size or format
		// check runs.
		byte[] plain=cipher.doFinal(ciphertext);
		// The limit is 9 MiB (9437184) for images and 8 MiB (8388608) for audio.
		int max="image".equals(chatMessage.kind)?9437184:8388608;
		// The decrypted length must equal the size declared in the message body. Plaintext is
		// zeroed before every rejection.
		if(plain.length<1||plain.length>max||media.optLong("size",-1)!=plain.length){
			Arrays.fill(plain,(byte)0);throw new InvalidPayloadException("Ungültige Anhangsgröße");
		}
		if("image".equals(chatMessage.kind)){
			BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;
			// Reads only the header, so no pixel memory is allocated for oversized images.
			BitmapFactory.decodeByteArray(plain,0,plain.length,options);
			String type=media.optString("mimeType","");
			// The limit is 40 million pixels, and the sniffed MIME type must match the declared
			// one and be JPEG, PNG or WebP.
			if(options.outWidth<1||options.outHeight<1||(long)options.outWidth*options.outHeight>40000000L||
				!type.equals(options.outMimeType)||
				(!"image/jpeg".equals(type)&&!"image/png".equals(type)&&!"image/webp".equals(type))){
				Arrays.fill(plain,(byte)0);throw new InvalidPayloadException("Ungültiges Bildformat oder Bildmaß");
			}
			records.put("chat-images",chatMessage.attachmentId,plain);
		}else{
			int duration=media.optInt("durationMs",0);
			// Voice messages must be audio/mp4, run 0.5 to 240 seconds and have at least 128
			// bytes.
			if(!"audio/mp4".equals(media.optString("mimeType"))||duration<500||duration>240000||plain.length<128){
				Arrays.fill(plain,(byte)0);throw new InvalidPayloadException("Ungültige Sprachnachricht");
			}
			records.put("chat-audio",chatMessage.attachmentId,plain);
		}
		return plain;
	}
	public synchronized byte[] consumeViewOnceImage(String recordId,String requestedAttachment)throws Exception{
		return consumeViewOnce(recordId,requestedAttachment,"image","chat-images","Einmalbild");
	}
	public synchronized byte[] consumeViewOnceAudio(String recordId,String requestedAttachment)throws Exception{
		return consumeViewOnce(recordId,requestedAttachment,"audio","chat-audio","Einmal-Sprachnachricht");
	}
	private byte[] consumeViewOnce(String recordId,String requestedAttachment,String kind,String store,String label)throws Exception{
		byte[] encoded=chatMessageBytes(recordId);
		if(encoded==null)throw new SecurityException(label+" ist nicht mehr verfügbar");
		JSONObject chatMessage=new JSONObject(new String(encoded,StandardCharsets.UTF_8));
		if(chatMessage.optBoolean("outgoing")||!kind.equals(chatMessage.optString("kind")))throw new SecurityException("Nachricht ist keine empfangene "+label);
		JSONObject body=new JSONObject(chatMessage.optString("body","{}"));
		// A view-once item is refused once it is marked consumed, and also when the requested
		// attachment differs from the record's attachment.
		if(!body.optBoolean("viewOnce")||body.optBoolean("viewOnceConsumed")||!requestedAttachment.equals(chatMessage.optString("attachmentId","")))
			throw new SecurityException(label+" wurde bereits geöffnet oder ist ungültig");
		byte[] media=records.get(store,requestedAttachment);
		if(media==null)throw new SecurityException(label+" ist lokal nicht mehr verfügbar");
		String token=chatMessage.optString("viewOnceConsumeToken","");
		// Persist one idempotency key before contacting the relay. If the HTTP response
		// or later local transaction is lost, every retry reissues the same command.
		if(!isMessageId(token)){token=UUID.randomUUID().toString();chatMessage.put("viewOnceConsumeToken",token);putChatMessage(recordId,chatMessage);}
		relay.consumeViewOnceAttachment(accessToken,requestedAttachment,token);
		// The token is needed only until the relay confirms. It is dropped in the same write that
		// marks the item consumed.
		chatMessage.remove("viewOnceConsumeToken");
		body.put("viewOnceConsumed",true);chatMessage.put("body",body.toString());
		// The consumed flag and the deletion of the local copy commit together, so neither
		// survives without the other.
		records.beginTransaction();
		try{
			putChatMessage(recordId,chatMessage);
			records.delete(store,requestedAttachment);
			records.setTransactionSuccessful();
		}finally{records.endTransaction();}
		// The returned bytes were read before deletion and are the only remaining copy.
		return media;
	}
	public byte[] audio(String attachmentId){return records.get("chat-audio",attachmentId);}
	public byte[] file(String attachmentId){return records.get("chat-files",attachmentId);}
	private void sendContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId)throws Exception{
		sendContentWithAttachment(contact,envelope,kind,body,attachmentId,null,false);
	}
	private void sendContentWithAttachment(Contact contact,JSONObject envelope,String kind,String body,
		String attachmentId,byte[] sealedAttachment,boolean viewOnce)throws Exception{
		// This lock is shared with the check-in service, so the expiry check and the send cannot
		// interleave with an expiry.
		synchronized(DeviceCheckinService.localDataLock()){
			if(DeviceCheckinService.isExpired(records))
				throw new IllegalStateException("Die Sicherheitsfrist ist abgelaufen. CipherNote ist gesperrt.");
			sendContentWhileHistoryAvailable(contact,envelope,kind,body,attachmentId,sealedAttachment,viewOnce);}
	}
	private void sendContentWhileHistoryAvailable(Contact contact,JSONObject envelope,String kind,String body,
		String attachmentId,byte[] sealedAttachment,boolean viewOnce)throws Exception{
		requireContactCanSend(contact);
		UserProfileService.Settings profile=userProfileService.load();
		// A profile preview rides along only once per contact, and never on control messages.
		if(!isControlMessage(kind)&&profile.sharePreview&&
			records.get("sent-profile-previews",contact.accountId)==null)envelope.put("profilePreview",profilePreviewJson(profile));
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,sealedAttachment,viewOnce,
			sealedAttachment==null?0:conversationRetentionDurationMs(contact.accountId));
		// The marker is written only after queueing succeeds, so a failed send offers the preview
		// again next time.
		if(envelope.has("profilePreview"))records.put("sent-profile-previews",contact.accountId,new byte[]{1});
	}
	private JSONObject profilePreviewJson(UserProfileService.Settings profile)throws Exception{
		JSONObject preview=new JSONObject().put("cipherNoteId",cipherNoteId)
			.put("alias",profile.alias==null?"":profile.alias.trim()).put("icon",profile.icon==null?"🙂":profile.icon);
		if(profile.photo!=null&&profile.photo.length>0){
			byte[] thumbnail=createProfileThumbnail(profile.photo);
			if(thumbnail!=null)preview.put("photo",Base64.encodeToString(thumbnail,Base64.NO_WRAP));
		}
		return preview;
	}
	private static byte[] createProfileThumbnail(byte[] image){
		// Input is capped at 2 MiB (2097152) and the header at 4 million pixels before the full
		// decode.
		if(image==null||image.length>2_097_152)return null;
		BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
		BitmapFactory.decodeByteArray(image,0,image.length,bounds);
		if(bounds.outWidth<1||bounds.outHeight<1||(long)bounds.outWidth*bounds.outHeight>4_000_000L)return null;
		Bitmap source=BitmapFactory.decodeByteArray(image,0,image.length);if(source==null)return null;
		Bitmap scaled=null;
		try(ByteArrayOutputStream output=new ByteArrayOutputStream()){
			// Fits the image into 96x96 and also enlarges small ones. For example, 400x300 gives a
			// scale of 0.24 and a 96x72 thumbnail, and 48x48 becomes 96x96.
			float scale=Math.min(96f/source.getWidth(),96f/source.getHeight());
			scaled=Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*scale)),
				Math.max(1,Math.round(source.getHeight()*scale)),true);
			scaled.compress(Bitmap.CompressFormat.JPEG,62,output);
			// Retries once at lower quality if the result exceeds 28 KiB. If it is still too
			// large, no thumbnail is sent.
			if(output.size()>28*1024){output.reset();scaled.compress(Bitmap.CompressFormat.JPEG,45,output);}
			return output.size()<=28*1024?output.toByteArray():null;
		}catch(Exception ignored){return null;}
		finally{if(scaled!=null&&scaled!=source)scaled.recycle();source.recycle();}
	}
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId)throws Exception{
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,UUID.randomUUID().toString(),null,null,null,false,0);
	}
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId,
		byte[] sealedAttachment,boolean viewOnce,long relayAttachmentTtlMs)throws Exception{
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,UUID.randomUUID().toString(),null,null,
			sealedAttachment,viewOnce,relayAttachmentTtlMs);
	}
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId,
		String clientMessageId,String receiptFor,String receiptStatus)throws Exception{
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,clientMessageId,receiptFor,receiptStatus,
			null,false,0);
	}
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,
		String attachmentId,String clientMessageId,String receiptFor,String receiptStatus,byte[] sealedAttachment,
		boolean viewOnce,long relayAttachmentTtlMs)throws Exception{
		// Keeps send timestamps strictly increasing even within one millisecond or when the clock
		// steps back. Two sends at time 1000 get 1000 and 1001.
		long createdAt=Math.max(System.currentTimeMillis(),lastOutgoingSentAt+1);
		lastOutgoingSentAt=createdAt;
		// Control messages carry no retention, so their relay lifetime is 0 unless the revoke rule
		// below applies.
		int retentionDays=isMessageKind(kind)?conversationRetentionDays(contact.accountId):0;
		long localRetention=retentionDurationMs(retentionDays);
		String cnControl=envelope.optString("cnControl","");
		boolean protectedCommand="contact_revoke".equals(cnControl)||"contact_revoke_ack".equals(cnControl);
		// Revocation commands and their acknowledgements get a one-year relay lifetime.
		long relayMessageTtlMs=protectedCommand?31536000000L:localRetention;
		if(!isControlMessage(kind)){
			envelope.put("_cnReceiptId",clientMessageId);
		}
		if(isMessageKind(kind))envelope.put("sentAt",createdAt).put("selfDestructDays",retentionDays);
		SignalProtocolAddress source=new SignalProtocolAddress(accountId,1);
		SignalProtocolAddress target=new SignalProtocolAddress(contact.accountId,1);
		// These defaults apply when a session already exists. Then no bundle is processed and
		// device 1 is addressed.
		JSONObject bundle=null,signedPrekey=null,kyber=null;ECPublicKey oneTimePrekey=null;int oneTimeId=-1,registrationId=0,deviceId=1;
		// Without a session, fetch and verify the peer's prekey bundle before the transaction starts.
		if(!signalStore.containsSession(target)){
			bundle=relay.fetchPrekeyBundle(accessToken,contact.cipherNoteId);
			byte[] identityKeyBytes=Base64.decode(bundle.getString("identityPublicKey"),Base64.DEFAULT);
			// Constant-time comparison. On mismatch the contact is flagged and the send stops
			// before any session is built.
			if(!MessageDigest.isEqual(identityKeyBytes,contact.identityKey)){
				markContactIdentityChanged(contact.accountId);
				throw new SecurityException("Identitätsschlüssel hat sich geändert; Sicherheitscode erneut prüfen");
			}
			IdentityKey identity=new IdentityKey(identityKeyBytes);
			signedPrekey=bundle.getJSONObject("signedPreKey");
			ECPublicKey signedPublic=new ECPublicKey(Base64.decode(signedPrekey.getString("publicKey"),Base64.DEFAULT));
			byte[] signature=Base64.decode(signedPrekey.getString("signature"),Base64.DEFAULT);
			// Both prekeys must be signed by the contact's verified identity key before the bundle
			// is used.
			if(!identity.getPublicKey().verifySignature(signedPublic.serialize(),signature))
				throw new SecurityException("Signatur des EC-Prekeys ist ungültig");
			kyber=bundle.getJSONObject("kyberPreKey");
			KEMPublicKey kyberPublic=new KEMPublicKey(Base64.decode(kyber.getString("publicKey"),Base64.DEFAULT));
			byte[] kyberSignature=Base64.decode(kyber.getString("signature"),Base64.DEFAULT);
			if(!identity.getPublicKey().verifySignature(kyberPublic.serialize(),kyberSignature))
				throw new SecurityException("Signatur des Kyber-Prekeys ist ungültig");
			deviceId=bundle.getInt("deviceId");
			if(deviceId!=1)throw new SecurityException("Dieses CipherNote-Konto unterstützt derzeit nur ein Gerät");
			target=new SignalProtocolAddress(contact.accountId,deviceId);
			JSONObject one=bundle.optJSONObject("oneTimePreKey");
			if(one!=null){oneTimeId=one.getInt("keyId");oneTimePrekey=new ECPublicKey(Base64.decode(one.getString("publicKey"),Base64.DEFAULT));}
			registrationId=bundle.getInt("registrationId");
		}
		// Network work is already done at this point. The session setup, encryption and outbox
		// entry commit or roll back as one unit.
		records.beginTransaction();
		try{
			if(bundle!=null){
				IdentityKey identity=new IdentityKey(Base64.decode(bundle.getString("identityPublicKey"),Base64.DEFAULT));
				PreKeyBundle signalBundle=new PreKeyBundle(registrationId,deviceId,oneTimeId,oneTimePrekey,
					signedPrekey.getInt("keyId"),new ECPublicKey(Base64.decode(signedPrekey.getString("publicKey"),Base64.DEFAULT)),
					Base64.decode(signedPrekey.getString("signature"),Base64.DEFAULT),identity,kyber.getInt("keyId"),
					new KEMPublicKey(Base64.decode(kyber.getString("publicKey"),Base64.DEFAULT)),Base64.decode(kyber.getString("signature"),Base64.DEFAULT));
				new SessionBuilder(signalStore,target).process(signalBundle);
			}
			byte[] plaintext=envelope.toString().getBytes(StandardCharsets.UTF_8);
			CiphertextMessage message=new SessionCipher(signalStore,target).encrypt(plaintext);
			byte[] serialized=message.serialize();
			// The frame is a 1-byte message type, a 4-byte int 1 and the serialized message. A
			// 100-byte message gives a 105-byte buffer.
			ByteBuffer buffer=ByteBuffer.allocate(serialized.length+5);
			buffer.put((byte)message.getType()).putInt(1).put(serialized);
			// Messages without a relay lifetime stay queued for up to seven days.
			JSONObject pending=new JSONObject().put("clientMessageId",clientMessageId).put("peerId",contact.accountId)
				.put("recipientId",contact.accountId).put("ciphertext",Base64.encodeToString(buffer.array(),Base64.NO_WRAP))
				.put("kind",kind).put("body",body).put("createdAt",createdAt)
				.put("queueExpiresAt",createdAt+(relayMessageTtlMs>0?relayMessageTtlMs:604800000L))
				.put("relayExpiresInMs",relayMessageTtlMs);
			if(relayMessageTtlMs>0)pending.put("messageExpiresAt",createdAt+relayMessageTtlMs);
			if(isMessageKind(kind))pending.put("retentionDays",retentionDays);
			if(attachmentId!=null)pending.put("attachmentId",attachmentId);
			if(sealedAttachment!=null){
				// Throwing here rolls back the session change and the outbox entry together.
				if(attachmentId==null||sealedAttachment.length<1)throw new IllegalArgumentException("Dateianhangsdaten fehlen");
				pending.put("pendingAttachmentUpload",true).put("attachmentViewOnce",viewOnce).put("attachmentExpiresInMs",relayAttachmentTtlMs);
				records.put("pending-attachment-uploads",attachmentId,sealedAttachment);
			}
			if(receiptFor!=null)pending.put("receiptForMessageId",receiptFor).put("receiptStatus",receiptStatus);
			if(envelope.has("replyTo"))pending.put("replyTo",envelope.getJSONObject("replyTo"));
			if(envelope.has("cnControl"))pending.put("cnControl",envelope.optString("cnControl"));
			if(envelope.has("controlCommandId"))pending.put("controlCommandId",envelope.optString("controlCommandId"));
			// The outbox entry and the local outgoing copy are written in one transaction, so a
			// queued message always has a visible record.
			records.put("outbox",clientMessageId,pending.toString().getBytes(StandardCharsets.UTF_8));
			persistOutgoingMessage(pending,"queued");records.setTransactionSuccessful();
		}catch(Throwable error){records.endTransaction();reloadSignalStore();throw error;}
		records.endTransaction();
		// The flush runs only after commit. Its failures never reach the caller: retryable ones
		// schedule a background retry, and others are dropped while the message stays in the
		// outbox.
		if(!deferOutboxFlush){
			try{flushOutbox();}catch(Exception error){if(isRetryableOutboxFailure(error))CipherNotePush.scheduleOutboxRetry(appContext);}
		}
	}
}
