/*
 * Stand-in for the WebRTC library's MediaConstraints: a list of mandatory key/value pairs; the
 * peer connection reads OfferToReceiveAudio from it to choose the audio direction.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public final class MediaConstraints {
    public static final class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public MediaConstraints() {
    }

    /** The value of the last mandatory pair with this key, or null. */
    String find(String key) {
        String found = null;
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) found = pair.value;
        }
        return found;
    }
}
