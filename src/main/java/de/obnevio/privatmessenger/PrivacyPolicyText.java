/*
 * Holds the German privacy policy as fixed text for display. It is split into sections, each a
 * title plus body text, ordered from the controller's contact details through stored data,
 * retention, connection providers, on-device storage and legal basis to user rights. It holds no
 * logic and reads no state.
 */
package de.obnevio.privatmessenger;

/** Privacy policy sections as title/body pairs. */
final class PrivacyPolicyText {
    /**
     * The contact constant is concatenated into the first section's body, so changing it changes
     * the displayed policy text as well.
     */
    static final String SUPPORT_EMAIL="kontakt@messenger.example";

    private PrivacyPolicyText(){}

    /**
     * Each inner array is {title, body}. A new array is built on every call, so callers may change
     * the result without affecting later calls. Bodies mark line breaks with "\n" and list items
     * with "•", and rendering must keep both for the lists to read correctly. The policy is a
     * single German string per section, so adding a language or section means editing this table
     * directly.
     */
    static String[][] sections(){
        return new String[][]{
        {"Verantwortlich","Verantwortlich für die Datenverarbeitung ist der Betreiber von CipherNote (messenger.example). Kontakt: "+SUPPORT_EMAIL+"\nStand: 10.12.2026"},
        {"Grundsatz","Nachrichten, Bilder, Sprachaufnahmen, Videos, Dateien sowie dein Alias und Profilbild werden auf deinem Gerät Ende-zu-Ende verschlüsselt. Der Server kann diese Inhalte nicht lesen. Für die Nutzung brauchst du weder Telefonnummer noch E-Mail-Adresse. Die App enthält keine Werbung und kein Nutzungs-Tracking."},
        {"Daten auf dem Server","• Deine zufällige CipherNote-ID, eine interne Kontonummer, der Zeitpunkt der Registrierung, öffentliche Schlüssel und eine Prüfsumme deines Zugangsschlüssels.\n• Eine Prüfsumme deines Schlüssels für anonymes Senden. Den Schlüssel selbst erhalten nur deine Kontakte, verschlüsselt innerhalb ihrer Chats.\n• Für Benachrichtigungen eine Gerätekennung des Zustelldienstes.\n• Verschlüsselte Nachrichten bis zur Zustellung, zusammen mit Empfänger, Größe und Zeitpunkt. Zwischen Kontakten werden Nachrichten anonym gesendet: Der Absender steht dann nur verschlüsselt im Inhalt, und der Server speichert ihn nicht. Bei der ersten Nachricht an einen neuen Kontakt, bei Aufträgen zum Entfernen eines Kontakts und gegenüber älteren App-Versionen wird der Absender weiterhin gespeichert.\n• Verschlüsselte Anhänge bis zur Zustellung, zusammen mit Absender, Empfänger, Größe und Zeitpunkt.\n• Wenn du jemanden meldest: wer wen gemeldet hat und der gewählte Grund, ohne Nachrichteninhalte.\n• Tageszahlen zur Auslastung ohne Bezug zu einzelnen Konten."},
        {"Speicherdauer","Zugestellte Nachrichten werden aus der Warteschlange entfernt. Nicht abgeholte Nachrichten sowie Anhänge werden in der Regel nach 7 Tagen gelöscht, bei entsprechend gewählter Löschfrist spätestens nach 30 Tagen. Ein Auftrag, einen Chat auch beim Gegenüber zu löschen, kann bis zu einem Jahr vorgehalten werden. Technische Zustellvermerke werden 30 Tage oder bis zum Ablauf des Auftrags gespeichert, Meldungen 90 Tage. Kontodaten bleiben, bis du dein Konto löschst. Vermerke über Kontosperren können länger gespeichert bleiben."},
        {"Verbindungsdaten und Dienstleister","Beim Verbinden wird deine IP-Adresse verarbeitet, um die Anfrage zu beantworten und Missbrauch zu begrenzen. Die Verbindungen laufen über Cloudflare. Benachrichtigungen werden über Firebase Cloud Messaging von Google zugestellt; das Wecksignal enthält weder Nachrichtentext noch Absender. Dabei können Daten auch in Länder außerhalb der EU, insbesondere die USA, übertragen werden."},
        {"Auf deinem Gerät","Kontakte, Chats und Schlüssel werden verschlüsselt auf deinem Gerät gespeichert. Mikrofon, Kamera und Dateiauswahl werden nur genutzt, wenn du etwas aufnimmst oder sendest. Die Entsperrung per Fingerabdruck oder Gerätesperre übernimmt Android; die App erhält keine biometrischen Daten."},
        {"Rechtsgrundlagen","Wir verarbeiten die Daten, um den Messenger bereitzustellen (Art. 6 Abs. 1 Buchst. b DSGVO), und aus berechtigtem Interesse am sicheren Betrieb und an der Abwehr von Missbrauch (Art. 6 Abs. 1 Buchst. f DSGVO)."},
        {"Deine Rechte","Du kannst Auskunft, Berichtigung, Löschung, Einschränkung der Verarbeitung und Datenübertragbarkeit verlangen, der Verarbeitung widersprechen und dich bei einer Datenschutz-Aufsichtsbehörde beschweren. Dein Konto löschst du selbst unter Einstellungen, Datenschutz, „Konto löschen“."}};
    }
}
