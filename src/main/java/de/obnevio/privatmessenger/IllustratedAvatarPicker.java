/*
 * Offers 21 illustrated avatars in a four-column grid dialog and passes the chosen one to a
 * listener as PNG bytes plus a display name. Slots 0 to 15 are cut from one atlas image split into
 * a 4 by 4 grid, and slots 16 to 20 each come from their own drawable. The atlas is decoded once
 * and kept in the instance. tile builds a fresh bitmap on every call: once for the grid and again
 * when a cell is tapped.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Presents the bundled illustration avatars (a 4x4 atlas plus single images) for selection. */
final class IllustratedAvatarPicker {
    interface Listener { void picked(byte[] png, String name); }
    /**
     * Total slot count: the 16 atlas tiles plus five separate images.
     */
    static final int COUNT = 21;
    private static final int ATLAS_TILES = 16;
    private final Activity activity;
    private Bitmap atlas;

    IllustratedAvatarPicker(Activity activity) { this.activity = activity; }

    /**
     * Slots 16 to 20 have their own names. Every other slot, including out-of-range ones, gets a
     * generic name counted from one, so slot 0 is "Illustrations-Avatar 1".
     */
    static String name(int slot) { switch (slot) { case 16: return "Capybara mit Regenhut"; case 17: return "Brillen-Katze"; case 18: return "Schnurrbart-Champion"; case 19: return "Schal-Waschbär"; case 20: return "Lila-Lachflash"; default: return "Illustrations-Avatar " + (slot + 1); } }

    /**
     * Decoded lazily; if decoding yields null, the field stays null and decoding is tried again on
     * the next call.
     */
    private Bitmap atlas() {
        if (atlas == null) atlas = BitmapFactory.decodeResource(activity.getResources(), R.drawable.profile_avatar_atlas);
        return atlas;
    }

    Bitmap tile(int slot) {
        if (slot < 0 || slot >= COUNT) return null;
        // Slot 16 maps to index 0 of this array and slot 20 to index 4; these images are decoded
        // anew on each call.
        if (slot >= ATLAS_TILES) { int[] resources = { R.drawable.profile_avatar_17, R.drawable.profile_avatar_18, R.drawable.profile_avatar_19, R.drawable.profile_avatar_20, R.drawable.profile_avatar_21 }; return BitmapFactory.decodeResource(activity.getResources(), resources[slot - ATLAS_TILES]); }
        Bitmap source = atlas(); if (source == null) return null;
        int column = slot % 4, row = slot / 4;
        // Each edge is computed separately with integer division instead of a fixed tile width, so
        // the tiles cover the atlas without gaps. For a 402-pixel-wide atlas, slot 6 (column 2,
        // row 1) spans x from 201 to 301.
        int left = source.getWidth() * column / 4, top = source.getHeight() * row / 4;
        int right = source.getWidth() * (column + 1) / 4, bottom = source.getHeight() * (row + 1) / 4;
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    void show(Listener listener) {
        // Without the atlas the dialog is not shown at all, although the five single images would
        // not need it.
        if (atlas() == null) { Toast.makeText(activity, "Avatar-Auswahl konnte nicht geladen werden.", Toast.LENGTH_LONG).show(); return; }
        GridLayout grid = new GridLayout(activity); grid.setColumnCount(4); grid.setPadding(dp(6), dp(6), dp(6), dp(6));
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(grid);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Illustrations-Avatar auswählen").setView(scroll).setNegativeButton("Schließen", null).create();
        for (int slot = 0; slot < COUNT; slot++) {
            FrameLayout cell = new FrameLayout(activity); GradientDrawable round = new GradientDrawable(); round.setColor(MainActivity.SECONDARY_SURFACE); round.setCornerRadius(dp(24)); cell.setBackground(round); cell.setClipToOutline(true);
            ImageView picture = new ImageView(activity); picture.setImageBitmap(tile(slot)); picture.setScaleType(ImageView.ScaleType.CENTER_CROP); cell.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); cell.setContentDescription("Avatar: " + name(slot));
            // At tap time the tile is cut again and encoded as PNG. A null tile or a failed
            // compress becomes an IOException, which leads to the toast and leaves the dialog
            // open. The dialog closes only after the listener returns normally.
            final int selected = slot; cell.setOnClickListener(v -> { try { Bitmap tile = tile(selected); ByteArrayOutputStream output = new ByteArrayOutputStream(); if (tile == null || !tile.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Avatarbild konnte nicht vorbereitet werden"); listener.picked(output.toByteArray(), name(selected)); dialog.dismiss(); } catch (Exception e) { Toast.makeText(activity, "Avatar konnte nicht ausgewählt werden: " + e.getMessage(), Toast.LENGTH_LONG).show(); } });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width = dp(58); params.height = dp(58); params.setMargins(dp(2), dp(2), dp(2), dp(2)); grid.addView(cell, params);
        }
        dialog.show();
    }
    /**
     * Converts density-independent units to pixels, rounded to the nearest whole pixel.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
