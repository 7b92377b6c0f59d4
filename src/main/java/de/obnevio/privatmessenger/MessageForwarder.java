/*
 * Forwards a stored message to another contact through the chat service. Text and stickers are
 * sent again from their body. Images, voice notes and files are reloaded from local attachment
 * storage by attachmentId and sent with details read from the JSON body.
 */
package de.obnevio.privatmessenger;

import org.json.JSONObject;

/** Forwards a message by re-sending its text or the locally stored attachment bytes. */
final class MessageForwarder {
    private MessageForwarder() {}

    static void forward(SignalChatService service,SignalChatService.ChatMessage message,SignalChatService.Contact target)throws Exception{
        if("text".equals(message.kind)){service.sendText(target,message.body);return;}
        if("sticker".equals(message.kind)){service.sendSticker(target,message.body);return;}
        // For attachment kinds the body is parsed as JSON metadata; a body that is not JSON throws
        // before any data is loaded.
        JSONObject metadata=new JSONObject(message.body);
        // Any kind other than text, sticker, image or audio is handled as a generic file.
        byte[] data="image".equals(message.kind)?service.image(message.attachmentId):("audio".equals(message.kind)?service.audio(message.attachmentId):service.file(message.attachmentId));
        if(data==null)throw new IllegalStateException("Der Anhang ist nicht mehr auf diesem Gerät.");
        // Images require a mimeType and voice notes a durationMs (getString/getInt throw if
        // absent), while files fall back to octet-stream and a default name.
        if("image".equals(message.kind))service.sendImage(target,data,metadata.getString("mimeType"),metadata.optString("fileName","Bild"));
        else if("audio".equals(message.kind))service.sendVoiceNote(target,data,metadata.getInt("durationMs"));
        else service.sendFile(target,data,metadata.optString("mimeType","application/octet-stream"),metadata.optString("fileName","Datei"));
    }
}
