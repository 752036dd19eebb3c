/*
 * Stores a float setting and edits it through one seek bar whose integer progress counts tenths
 * above the minimum. readAttributes reads the range, units and step from XML attributes, where
 * max, min and interval are given in tenths, and builds the seek bar once. onBindView moves that
 * same seek bar into each newly bound layout and fills in the value and the units.
 * onProgressChanged turns progress back into a value, clamps it, snaps it to the step and persists
 * it if the change listener accepts it; onSetInitialValue loads the stored value or divides the
 * XML default by ten.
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
 * A preference that edits a float value with a seek bar, in steps of a tenth.
 */
public class FloatSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final String tag = getClass().getName();

    private SeekBar seekBar;
    private TextView valueText;
    private float value;
    private float maxValue = 10;
    private float minValue = 0;
    private float stepSize = 0.1f;
    private String unitsLeft = "";
    private String unitsRight = "";

    public FloatSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public FloatSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are in tenths: max 100 gives 10.0 and min 5 gives 0.5.
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100) / 10.0f;
        minValue = attrs.getAttributeIntValue("http://ionroad.com", "min", 0) / 10.0f;
        unitsLeft = getAttributeOr(attrs, "http://ionroad.com", "unitsLeft", "");
        unitsRight = getAttributeOr(attrs, "http://ionroad.com", "unitsRight", getAttributeOr(
                attrs, "http://ionroad.com", "units", ""));

        try {
            // Also in tenths: "5" gives a step of 0.5, while a non-numeric value is logged and the
            // step stays 0.1.
            String stepSize = attrs.getAttributeValue("http://ionroad.com", "interval");
            if (stepSize != null) {
                this.stepSize = Integer.parseInt(stepSize) / 10.0f;
            }
        } catch (Exception e) {
            Log.e(tag, "Invalid interval value", e);
        }

        // Built once per preference and reused for every binding; passing attrs lets the XML seek
        // bar attributes apply to it.
        seekBar = new SeekBar(context, attrs);
        // With min 0.5 and max 10.0, the bar runs from 0 to 95 tenths.
        seekBar.setMax((int) ((maxValue - minValue) * 10));
        seekBar.setOnSeekBarChangeListener(this);
    }

    private static String getAttributeOr(AttributeSet attrs, String namespace, String name,
            String defaultValue) {
        String value = attrs.getAttributeValue(namespace, name);
        return (value != null) ? value : defaultValue;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Returns null if inflation fails.
        RelativeLayout layout = null;

        try {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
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
            ViewParent oldContainer = seekBar.getParent();
            ViewGroup newContainer = (ViewGroup) view.findViewById(MessageCodes.seekBarContainer);

            // A view can have only one parent, so the seek bar leaves its old container before it
            // joins the new one; this is skipped when it is already in place.
            if (oldContainer != newContainer) {
                if (oldContainer != null) {
                    ((ViewGroup) oldContainer).removeView(seekBar);
                }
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
            // valueText is assigned before the setProgress call below, because a progress change
            // calls onProgressChanged, which writes to it.
            valueText.setText(String.format("%.1f", value));
            valueText.setMinimumWidth(30);
            // A value of 2.3 with min 0.5 gives progress 18.
            seekBar.setProgress(Math.round((value - minValue) * 10));
            ((TextView) layout.findViewById(MessageCodes.seekBarUnitsRight)).setText(this.unitsRight);
            ((TextView) layout.findViewById(MessageCodes.seekBarUnitsLeft)).setText(this.unitsLeft);
        } catch (Exception ex) {
            Log.e(tag, "Error updating seek bar preference", ex);
        }
    }

    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // Inverse of the binding step: progress 18 with min 0.5 gives 2.3.
        float newValue = progress / 10.0f + minValue;

        if (newValue > maxValue) newValue = maxValue;
        else if (newValue < minValue) newValue = minValue;
        else if (stepSize != 0.1f) {
            // With the default step of 0.1 no snapping is needed, because progress is already in
            // tenths. With step 0.5 and value 2.3, mod is about 3, so the value becomes round(4.6)
            // times 0.5, which is 2.5.
            float mod = newValue * 10 % (stepSize * 10);
            if (mod != 0) {
                newValue = Math.round(newValue / stepSize) * stepSize;
            }
        }

        // If the listener rejects the value, the bar moves back to the progress of the stored
        // value, and nothing is saved.
        if (!callChangeListener(newValue)) {
            seek.setProgress(Math.round((value - minValue) * 10));
        } else {
            value = newValue;
            valueText.setText(String.format("%.1f", newValue));
            persistFloat(newValue);
        }
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {
        // Redraws once when the drag ends instead of on every step.
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Falls back to the current field value when nothing is stored.
            value = getPersistedFloat(value);
        } else {
            float temp = 0.0f;
            try {
                // The default is in tenths like the other attributes: 25 gives 2.5. A default that
                // is not a Float is logged, and 0 is stored.
                temp = ((Float) defaultValue) / 10.0f;
            } catch (Exception ex) {
                Log.e(tag, "Invalid default value: " + defaultValue.toString());
            }

            persistFloat(temp);
            value = temp;
        }
    }

    /**
     * Re-reads the persisted value and redraws, so the bar matches whatever is stored now.
     */
    public final void reload() {
        onSetInitialValue(true, null);
        notifyChanged();
    }
}
