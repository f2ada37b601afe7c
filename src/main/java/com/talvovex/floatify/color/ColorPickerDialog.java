/*
 * Wraps ColorPickDialog behind the ColorPickerListener interface. Each of its callbacks is
 * translated into the matching ColorPickerListener call, with this wrapper passed as the dialog.
 */
package com.talvovex.floatify.color;

import android.content.Context;

/** The colour picker under its other listener shape: it hands on to ColorPickDialog. */
public class ColorPickerDialog {

    public interface ColorPickerListener {
        void onColorSelected(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    private final ColorPickDialog picker;

    public ColorPickerDialog(Context context, int color, final ColorPickerListener listener) {
        // OK becomes onColorSelected and any cancel becomes onCancel, both reporting the wrapper
        // rather than the inner dialog.
        picker = new ColorPickDialog(context, color, new ColorPickDialog.OnAmbilWarnaListener() {
            public void onCancel(ColorPickDialog dialog) {
                listener.onCancel(ColorPickerDialog.this);
            }

            public void onOk(ColorPickDialog dialog, int color) {
                listener.onColorSelected(ColorPickerDialog.this, color);
            }
        });
    }

    public void show() {
        picker.show();
    }
}
