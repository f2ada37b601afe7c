/*
 * A colour picker dialog that keeps the colour as a hue, saturation and value triple. The starting
 * colour is split into the hsv array. Three seek bars write into that array and repaint the
 * preview on each change. OK converts the array back to a colour for the listener. Cancel, back or
 * touching outside reports onCancel instead.
 */
package com.talvovex.floatify.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.talvovex.floatify.R;

/** A colour picker dialog: hue, saturation and value bars and the chosen colour; OK gives it opaque. */
public class ColorPickDialog {

    /**
     * The callback for the dialog's result; onOk receives an opaque ARGB colour.
     */
    public interface OnAmbilWarnaListener {
        void onCancel(ColorPickDialog dialog);

        void onOk(ColorPickDialog dialog, int color);
    }

    private final AlertDialog dialog;
    /**
     * The state shared by the three bars, the preview and the OK button: hue 0..360, saturation
     * and value 0..1.
     */
    private final float[] hsv = new float[3];
    private final View preview;

    public ColorPickDialog(Context context, int color, final OnAmbilWarnaListener listener) {
        Color.colorToHSV(color, hsv);
        View view = LayoutInflater.from(context).inflate(R.layout.color_pick, null);
        preview = view.findViewById(R.id.color_preview);
        // Hue moves in whole degrees, 0..360. Saturation and value are shown as 0..100 and divided
        // by 100; for example, saturation 0.5 sits at progress 50.
        bind((SeekBar) view.findViewById(R.id.color_hue), 0, 360, 1);
        bind((SeekBar) view.findViewById(R.id.color_sat), 1, 100, 100);
        bind((SeekBar) view.findViewById(R.id.color_val), 2, 100, 100);
        preview.setBackgroundColor(Color.HSVToColor(hsv));
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // HSVToColor with the three-value array always gives alpha 255, so any
                        // transparency in the starting colour is lost.
                        listener.onOk(ColorPickDialog.this, Color.HSVToColor(hsv));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(ColorPickDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Dismissing by back or by touching outside also reaches the listener as a
                    // cancel.
                    public void onCancel(DialogInterface d) {
                        listener.onCancel(ColorPickDialog.this);
                    }
                })
                .create();
    }

    /** Bar for hsv[index], whose range 0..max stands for 0..max/scale. */
    private void bind(SeekBar bar, final int index, int max, final int scale) {
        bar.setMax(max);
        // Progress is set before the listener is attached, so the rounding here never writes back
        // into hsv.
        bar.setProgress(Math.round(hsv[index] * scale));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress change, whether from the user or set in code, updates hsv and
                // repaints the preview.
                hsv[index] = progress / (float) scale;
                preview.setBackgroundColor(Color.HSVToColor(hsv));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
