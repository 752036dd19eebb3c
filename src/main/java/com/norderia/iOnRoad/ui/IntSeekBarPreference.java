/*
 * Keeps one whole number as an int preference and edits it with a SeekBar whose progress counts
 * from the minimum. readAttributes reads the range, step and unit texts from XML and builds the
 * single bar once. onBindView moves that bar into each newly bound row and shows the value. Each
 * move of the bar goes through onProgressChanged, which clamps and snaps the number, asks the
 * change listener and persists it; onStopTrackingTouch then rebinds the row. onSetInitialValue and
 * reload load the stored number into the value field that the other methods read.
 */
package com.norderia.iOnRoad.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norderia.iOnRoad.LayoutIds;
import com.norderia.iOnRoad.MessageCodes;

/**
 * A preference that edits a whole number with a seek bar. It shares the row layout and the
 * attributes of FloatSeekBarPreference, but its values are not in tenths.
 */
public class IntSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * The log tag is the runtime class name, so a subclass logs under its own name.
     */
    private final String tag = getClass().getName();

    /**
     * Created once per preference in readAttributes and reused by every row this preference is
     * bound to.
     */
    private SeekBar seekBar;
    private TextView valueText;
    /**
     * The number shown and persisted; the bar's progress is kept at value minus minValue.
     */
    private int value;
    private int maxValue = 100;
    private int minValue = 0;
    private int stepSize = 1;
    private String unitsLeft = "";
    private String unitsRight = "";

    public IntSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public IntSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * android:max defaults to 100, min to 0 and interval to 1; unitsRight falls back to units.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // The maximum comes from the platform namespace's max attribute; every other attribute
        // here comes from the app's own namespace.
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        minValue = attrs.getAttributeIntValue("http://ionroad.com", "min", 0);
        unitsLeft = getAttributeOr(attrs, "http://ionroad.com", "unitsLeft", "");
        unitsRight = getAttributeOr(attrs, "http://ionroad.com", "unitsRight", getAttributeOr(
                attrs, "http://ionroad.com", "units", ""));

        // A non-numeric interval is logged and the step stays at 1.
        try {
            String stepSize = attrs.getAttributeValue("http://ionroad.com", "interval");
            if (stepSize != null) {
                // An interval of "5" gives steps of 5; a decimal such as "2.5" also fails to parse
                // and is handled like any other non-numeric text.
                this.stepSize = Integer.parseInt(stepSize);
            }
        } catch (Exception e) {
            Log.e(tag, "Invalid interval value", e);
        }

        // One progress unit per whole number: min 5 and max 50 give a maximum progress of 45.
        seekBar = new SeekBar(context, attrs);
        seekBar.setMax(maxValue - minValue);
        // The preference itself receives the bar's callbacks, so the listener stays in place
        // through every move between rows.
        seekBar.setOnSeekBarChangeListener(this);
    }

    private static String getAttributeOr(AttributeSet attrs, String namespace, String name,
            String defaultValue) {
        String value = attrs.getAttributeValue(namespace, name);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Returns null if inflation fails.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        RelativeLayout layout = null;

        try {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // The row comes from the layout shared with FloatSeekBarPreference. attachToRoot is
            // false because the preference list adds the row itself, and the cast requires the
            // layout's root to be a RelativeLayout.
            layout = (RelativeLayout) mInflater.inflate(LayoutIds.floatSeekBarPreference, parent,
                    false);
        } catch (Exception ex) {
            Log.e(tag, "Error creating seek bar preference", ex);
        }

        return layout;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        try {
            // The single seek bar moves from its old row into the new one.
            ViewParent oldContainer = seekBar.getParent();
            // If a row has no such container, newContainer is null and the calls below throw; that
            // failure is only logged.
            ViewGroup newContainer = (ViewGroup) view.findViewById(MessageCodes.seekBarContainer);

            // Rebinding into the row the bar already sits in skips the move.
            if (oldContainer != newContainer) {
                // A View can have only one parent, so the bar must leave its old row first, or
                // addView would throw.
                if (oldContainer != null) {
                    ((ViewGroup) oldContainer).removeView(seekBar);
                }
                // Clears whatever the inflated container held before the bar goes in.
                newContainer.removeAllViews();
                newContainer.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception ex) {
            Log.e(tag, "Error binding view: " + ex.toString());
        }

        try {
            RelativeLayout layout = (RelativeLayout) view;
            valueText = (TextView) layout.findViewById(MessageCodes.seekBarValue);
            // The text shows the value itself, not the progress.
            valueText.setText(Integer.toString(value));
            // The minimum width of 30 is in pixels.
            valueText.setMinimumWidth(30);
            // Value 20 with min 5 gives progress 15.
            seekBar.setProgress(value - minValue);
            ((TextView) layout.findViewById(MessageCodes.seekBarUnitsRight)).setText(this.unitsRight);
            ((TextView) layout.findViewById(MessageCodes.seekBarUnitsLeft)).setText(this.unitsLeft);
        } catch (Exception ex) {
            Log.e(tag, "Error updating seek bar preference", ex);
        }
    }

    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // Progress 15 with min 5 gives 20.
        int newValue = progress + minValue;

        // The chain is exclusive, so a value that was clamped is never snapped.
        if (newValue > maxValue) newValue = maxValue;
        else if (newValue < minValue) newValue = minValue;
        else if (stepSize != 1 && newValue % stepSize != 0) {
            // Snaps to the nearest multiple of stepSize counted from zero: with a step of 5, 23
            // becomes 25.
            newValue = Math.round((float) newValue / stepSize) * stepSize;
        }

        // A rejected value moves the bar back to the stored value, and nothing is persisted.
        if (!callChangeListener(newValue)) {
            seek.setProgress(value - minValue);
        } else {
            value = newValue;
            // valueText is the text view of the row bound most recently in onBindView.
            valueText.setText(Integer.toString(newValue));
            // Every accepted change is written at once, so a drag stores each value it passes
            // through, not only the last one.
            persistInt(newValue);
        }
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    /**
     * Rebinds once when the drag ends, which also moves the bar onto a snapped value.
     */
    public void onStopTrackingTouch(SeekBar seek) {
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an int, giving 0 when it is absent or not an integer.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The stored value falls back to the current field; an XML default is written at once.
        if (restoreValue) {
            // getPersistedInt(value) returns value unchanged when nothing is stored yet.
            value = getPersistedInt(value);
        } else {
            int temp = 0;
            try {
                // Only an Integer passes this cast; any other type is logged, and 0 is then
                // persisted instead.
                temp = (Integer) defaultValue;
            } catch (Exception ex) {
                Log.e(tag, "Invalid default value: " + defaultValue.toString());
            }

            persistInt(temp);
            value = temp;
        }
    }

    /**
     * Re-reads the persisted int and redraws the row.
     */
    public final void reload() {
        // The restore branch never reads defaultValue, so null is passed.
        onSetInitialValue(true, null);
        // notifyChanged makes the list rebind the row, and onBindView then shows the reloaded
        // value.
        notifyChanged();
    }
}
