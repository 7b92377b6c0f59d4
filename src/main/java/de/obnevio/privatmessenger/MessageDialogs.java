/*
 * Builds the German-language dialogs for deleting, keeping and opening single-use messages, plus
 * the status strings shown once those actions finish. The caller passes the actions as Runnables
 * and runs them itself. It then turns each action's error or changed flag into feedback text
 * through deleteResult, keepResult or onceTextFailure.
 */
package de.obnevio.privatmessenger;

import android.app.AlertDialog;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

/** Delete/keep/once-open dialogs and their result messages. */
final class MessageDialogs {
    private MessageDialogs() {}

    /**
     * The retained case is checked first, so a kept message gets the kept notice even when it is
     * keepable.
     */
    static String deleteOptionsText(boolean retained,boolean keepable){
        if(retained) return "Diese Nachricht wurde behalten.";
        if(keepable) return "Du kannst die Nachricht behalten oder nur von diesem Gerät löschen.";
        return "Die Nachricht wird nur von diesem Gerät gelöscht. Bereits zugestellte Nachrichten bleiben beim Empfänger.";
    }

    /** Offers local deletion and, when allowed, keeping the message. */
    static void showDeleteOptions(MainActivity a,boolean retained,boolean keepable,Runnable deleteAction,Runnable keepAction){
        AlertDialog.Builder builder=new AlertDialog.Builder(a)
                .setTitle("Nachrichtenoptionen")
                .setMessage(deleteOptionsText(retained,keepable))
                .setNegativeButton("Abbrechen",null)
                .setPositiveButton("Löschen",(d,w)->deleteAction.run());
        // Only keepable messages get the Keep button, so keepAction is never run for the others;
        // Cancel has no listener and only closes the dialog.
        if(keepable) builder.setNeutralButton("Behalten",(d,w)->keepAction.run());
        builder.show();
    }

    static String deleteResult(String deleteError,boolean changed){
        // An error takes precedence over changed, and changed false without an error means nothing
        // was left to delete locally.
        return deleteError!=null?"Löschen fehlgeschlagen: "+deleteError:changed?"Nachricht auf diesem Gerät gelöscht.":"Nachricht wurde nicht mehr gefunden.";
    }

    static String keepResult(String keepError){
        // A non-null keepError still reports that the message was kept locally and appends the
        // error text after the waiting notice.
        return keepError==null?"Nachricht für beide Gesprächsteilnehmer behalten.":"Nachricht lokal behalten; Synchronisierung wartet auf Verbindung. "+keepError;
    }

    /** Shows a single-use message in a screenshot-protected dialog; afterClose runs on dismiss. */
    static void showOnceText(MainActivity a,String text,Runnable afterClose){
        TextView body=a.text(text,17,MainActivity.INK,false);
        body.setTextIsSelectable(false);
        body.setPadding(a.dp(24),a.dp(16),a.dp(24),a.dp(8));
        ScrollView scroll=new ScrollView(a);
        scroll.addView(body);
        AlertDialog dialog=new AlertDialog.Builder(a).setTitle("Einmal-Nachricht").setView(scroll)
                .setMessage("Nach dem Schließen ist der Text gelöscht.")
                .setPositiveButton("Schließen",null).create();
        // FLAG_SECURE blocks screenshots and screen capture of the dialog window; it is applied
        // only when a window exists, before show.
        if(dialog.getWindow()!=null)dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        // The dismiss listener fires for the Close button, back and outside taps alike, so
        // afterClose runs however the dialog ends.
        dialog.setOnDismissListener(d->afterClose.run());
        dialog.show();
    }

    static String onceTextFailure(String error){
        // Only an error containing the substring "bereits" selects the already-opened text; null
        // or any other error gets the generic failure.
        return error!=null&&error.contains("bereits")?"Diese Einmal-Nachricht wurde schon geöffnet.":"Einmal-Nachricht konnte nicht geöffnet werden.";
    }

    static boolean canKeep(long expiresAtMillis,boolean retained,long nowMillis){
        // A message equal to nowMillis in expiry already counts as expired, and an already
        // retained one cannot be kept again.
        return expiresAtMillis>nowMillis&&!retained;
    }
}
