/*
 * Shows a form for the user's alias, symbol avatar and picture. It starts from the stored profile
 * settings and keeps the current icon and photo choice in local holders that the button callbacks
 * update. Nothing is saved while editing; the neutral and positive buttons hand the alias field,
 * icon and photo to a Saver, then run a follow-up callback.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Dialog for editing the alias, symbol avatar and profile photo. */
final class ProfileEditorDialog {
    /**
     * The alias arrives as the EditText itself, so the Saver reads and validates its text.
     */
    interface Saver{void save(EditText aliasField,String icon,byte[] photo);}

    private final Activity activity;
    private final UserProfileService profiles;

    /**
     * Both references are required; show loads settings through profiles and builds all views with
     * activity.
     */
    ProfileEditorDialog(Activity activity,UserProfileService profiles){this.activity=activity;this.profiles=profiles;}

    static String symbolButtonText(boolean hasPhoto,String icon){
        // The label tells the user that the symbol is hidden while a picture is set.
        return (hasPhoto?"Symbol-Avatar (bei Bild verborgen): ":"Symbol-Avatar: ")+icon;
    }

    void show(Saver saver,Runnable onPickPhoto,Runnable onSaved){
        // One-element arrays let the click lambdas replace the selected icon and photo, which
        // plain locals could not do.
        final String[] selectedIcon=new String[1];
        final byte[][] selectedPhoto=new byte[1][];
        UserProfileService.Settings current=profiles.load();
        EditText alias=new MainActivity.PrivateEditText(activity);
        alias.setSingleLine(true);alias.setHint("Dein Alias");alias.setText(current.alias);
        selectedIcon[0]=current.icon;selectedPhoto[0]=current.photo;
        LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20),dp(4),dp(20),0);
        form.addView(text("Profil und Status werden auf diesem Gerät gespeichert.",11,false));
        form.addView(text("Anzeigename",12,true));form.addView(alias);
        form.addView(text("Status und Profilsichtbarkeit kannst du unter Einstellungen → Datenschutz verwalten.",11,false));
        Button symbolButton=new Button(activity);
        symbolButton.setAllCaps(false);
        symbolButton.setText(symbolButtonText(selectedPhoto[0]!=null,selectedIcon[0]));
        symbolButton.setOnClickListener(v->new AlertDialog.Builder(activity).setTitle("Avatar auswählen").setItems(UserProfileService.PROFILE_ICONS,(d,w)->{
            // Choosing a symbol keeps any selected photo; only the label changes.
            selectedIcon[0]=UserProfileService.PROFILE_ICONS[w];
            symbolButton.setText(symbolButtonText(selectedPhoto[0]!=null,selectedIcon[0]));
        }).show());
        form.addView(symbolButton);
        Button illustrationButton=new Button(activity);illustrationButton.setAllCaps(false);
        illustrationButton.setText(selectedPhoto[0]==null?"Illustrations-Avatar auswählen":"Illustrations-Avatar oder eigenes Bild ändern");
        Button removePhotoButton=new Button(activity);removePhotoButton.setAllCaps(false);
        removePhotoButton.setText("Bild entfernen und Symbol-Avatar verwenden");
        removePhotoButton.setVisibility(selectedPhoto[0]==null?View.GONE:View.VISIBLE);
        // Removing the picture clears the selection, resets both button labels and hides itself
        // until a new picture is picked.
        removePhotoButton.setOnClickListener(v->{selectedPhoto[0]=null;symbolButton.setText(symbolButtonText(false,selectedIcon[0]));illustrationButton.setText("Illustrations-Avatar auswählen");removePhotoButton.setVisibility(View.GONE);});
        // The picker callback sets the new photo and shows the remove button, mirroring the
        // removal handler above.
        illustrationButton.setOnClickListener(v->new IllustratedAvatarPicker(activity).show((photo,name)->{
            selectedPhoto[0]=photo;illustrationButton.setText("Avatar „"+name+"“ ausgewählt");
            symbolButton.setText(symbolButtonText(true,selectedIcon[0]));
            removePhotoButton.setVisibility(View.VISIBLE);
        }));
        form.addView(illustrationButton);form.addView(removePhotoButton);
        AlertDialog.Builder builder=new AlertDialog.Builder(activity).setTitle("Mein Profil").setView(form);
        // The neutral label is fixed when the dialog is built from the initial photo. Both save
        // buttons pass the same current selection and differ only in the callback they run after
        // saving.
        builder.setNeutralButton(selectedPhoto[0]==null?"Profilbild auswählen":"Bild ändern",(d,w)->{saver.save(alias,selectedIcon[0],selectedPhoto[0]);onPickPhoto.run();})
                .setNegativeButton("Abbrechen",null).setPositiveButton("Speichern",(d,w)->{saver.save(alias,selectedIcon[0],selectedPhoto[0]);onSaved.run();}).show();
    }

    /**
     * Helper labels all use the muted color; only bold varies.
     */
    private TextView text(String value,int sizeSp,boolean bold){TextView view=new TextView(activity);view.setText(value);view.setTextSize(sizeSp);view.setTextColor(MainActivity.MUTED);if(bold)view.setTypeface(null,android.graphics.Typeface.BOLD);return view;}
    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(float value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
}
