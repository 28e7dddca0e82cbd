/*
 * An EditTextPreference for the user's weight that always stores whole kilograms as an int. It
 * shows and accepts the number in weightUnit. getPersistedString converts the stored value for
 * display, and persistString converts typed text back to kilograms. The dialog converts afresh
 * through the current unit each time it opens.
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
 * The user's weight, stored as an int in kilograms and edited in weightUnit (pounds when
 * ENGLISH).
 */
public class WeightPreference extends EditTextPreference {

    public Units.WeightUnit weightUnit = Units.WeightUnit.METRIC;

    public WeightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // If the XML default attribute is absent, the default is 70.
        return String.valueOf(a.getInt(index, 70));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // A null default means 70 kg. A non-numeric default string would make parseInt throw.
        int kilograms = getPersistedInt(defaultReturnValue == null ? 70 : Integer.parseInt(defaultReturnValue));
        // For example, 70 kg shows as 70 × 2.204623 = 154.32, rounded to 154 pounds.
        return String.valueOf(weightUnit == Units.WeightUnit.METRIC ? kilograms : Math.round(kilograms * 2.204623f));
    }

    /** The dialog opens on the stored weight in the unit chosen now, which may have changed since. */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        getEditText().setText(getPersistedString(null));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            int shown = Integer.parseInt(value);
            // For example, 154 pounds is stored as round(154 / 2.204623) = round(69.85) = 70 kg.
            return persistInt(weightUnit == Units.WeightUnit.METRIC ? shown : Math.round(shown / 2.204623f));
        } catch (NumberFormatException e) {
            // Empty or non-numeric text stores nothing and returns false.
            return false;
        }
    }
}
