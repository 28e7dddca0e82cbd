/*
 * An EditTextPreference for the user's height that always stores whole centimetres as an int. It
 * shows and accepts the number in lengthUnit. getPersistedString converts the stored value for
 * display, and persistString converts typed text back to centimetres. The dialog reads the stored
 * value through the current unit each time it opens.
 */
package com.jalrilia.api.helper.util.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import unnamed.Units;

/**
 * The user's height, stored as an int in centimetres and edited in lengthUnit (inches when
 * ENGLISH).
 */
public class HeightPreference extends EditTextPreference {

    public Units.LengthUnit lengthUnit = Units.LengthUnit.METRIC;

    public HeightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // If the XML default attribute is absent, the default is 180.
        return String.valueOf(a.getInt(index, 180));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // A null default means 180 cm. A non-numeric default string would make parseInt throw.
        int centimetres = getPersistedInt(defaultReturnValue == null ? 180 : Integer.parseInt(defaultReturnValue));
        // For example, 180 cm shows as 180 / 2.54 = 70.87, rounded to 71 inches.
        return String.valueOf(lengthUnit == Units.LengthUnit.METRIC ? centimetres : Math.round(centimetres / 2.54f));
    }

    /** The dialog opens on the stored height in the unit chosen now, which may have changed since. */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        getEditText().setText(getPersistedString(null));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            int shown = Integer.parseInt(value);
            // For example, 71 inches is stored as round(71 × 2.54) = round(180.34) = 180 cm. A
            // value round-tripped through inches can shift by up to a centimetre.
            return persistInt(lengthUnit == Units.LengthUnit.METRIC ? shown : Math.round(shown * 2.54f));
        } catch (NumberFormatException e) {
            // Empty or non-numeric text stores nothing and returns false.
            return false;
        }
    }
}
