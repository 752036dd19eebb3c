/*
 * A scroll-style picker over the range from 0 to a maximum. It shows the current value between its
 * neighbours, either as two-digit numbers or as entries of a label array. The up arrow steps the
 * value down and the down arrow steps it up, by tap or long press. Each step calls updateDisplay,
 * which refreshes all three labels and enables each arrow only while it can still move.
 */
package com.norderia.iOnRoad.carlocator;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.ui.ButtonBinder;

public final class ValuePicker implements View.OnClickListener, View.OnLongClickListener
{
	private ButtonBinder	upButton;
	private ButtonBinder	downButton;
	private TextView		previousLabel;
	private TextView		currentLabel;
	private TextView		nextLabel;
	private int				minValue;
	private int				maxValue;
	private int				value;
	/**
	 * Null in numeric mode. When set, maxValue is its last index.
	 */
	private String[]		labels;

	public ValuePicker(Dialog parent, int propUpId, int propDownId, int previousValueId, int currentValueId, int nextValueId, int propMaxValue)
	{
		setupViews(parent, propUpId, propDownId, previousValueId, currentValueId, nextValueId);
		minValue = 0;
		maxValue = propMaxValue;
		value = 0;
		updateDisplay();
	}

	public ValuePicker(Dialog parent, int propUpId, int propDownId, int previousValueId, int currentValueId, int nextValueId, String[] propLabels)
	{
		setupViews(parent, propUpId, propDownId, previousValueId, currentValueId, nextValueId);
		labels = propLabels;
		minValue = 0;
		// An empty array gives maxValue -1, and updateDisplay then reads labels[0], so at least
		// one label is required.
		maxValue = propLabels.length - 1;
		value = 0;
		updateDisplay();
	}

	/**
	 * No clamping happens here. Callers must pass a value from 0 to the maximum, or label mode
	 * indexes outside the array.
	 */
	public final void setValue(int value)
	{
		this.value = value;
		updateDisplay();
	}

	public final int getValue()
	{
		return value;
	}

	private void setupViews(Dialog parent, int propUpId, int propDownId, int previousValueId, int currentValueId, int nextValueId)
	{
		upButton = new ButtonBinder(parent, this, propUpId, DrawableIds.upArrowNormal, DrawableIds.upArrowPressed);
		upButton.setDisabledImage(DrawableIds.upArrowDisabled);
		upButton.setOnLongClickListener(this);
		downButton = new ButtonBinder(parent, this, propDownId, DrawableIds.downArrowNormal, DrawableIds.downArrowPressed);
		downButton.setDisabledImage(DrawableIds.downArrowDisabled);
		downButton.setOnLongClickListener(this);

		previousLabel = (TextView) parent.findViewById(previousValueId);
		currentLabel = (TextView) parent.findViewById(currentValueId);
		nextLabel = (TextView) parent.findViewById(nextValueId);
	}

	/**
	 * Example in numeric mode with a maximum of 59 and a value of 0: previous is blank, current is
	 * 00, next is 01, up is disabled and down is enabled. %02d pads only to two digits, so 123
	 * stays 123.
	 */
	private void updateDisplay()
	{
		if (labels != null)
		{
			currentLabel.setText(labels[value]);
			if (value > minValue)
				previousLabel.setText(labels[value - 1]);
			else
				previousLabel.setText("");
			if (value < maxValue)
				nextLabel.setText(labels[value + 1]);
			else
				nextLabel.setText("");
		}
		else
		{
			currentLabel.setText(String.format("%02d", value));
			if (value > minValue)
				previousLabel.setText(String.format("%02d", value - 1));
			else
				previousLabel.setText("");
			if (value < maxValue)
				nextLabel.setText(String.format("%02d", value + 1));
			else
				nextLabel.setText("");
		}
		upButton.setEnabled(value > minValue);
		downButton.setEnabled(value < maxValue);
	}

	@Override
	public final void onClick(View v)
	{
		// Up decrements toward minValue; at minValue a tap changes nothing.
		if (v.getId() == upButton.getId())
		{
			if (value > minValue)
			{
				--value;
				updateDisplay();
			}
		}
		else
			if (v.getId() == downButton.getId())
				if (value < maxValue)
				{
					++value;
					updateDisplay();
				}
	}

	@Override
	public final boolean onLongClick(View v)
	{
		if (v.getId() == upButton.getId())
		{
			if (value > minValue)
			{
				--value;
				updateDisplay();
			}
		}
		else
			if (v.getId() == downButton.getId())
				if (value < maxValue)
				{
					++value;
					updateDisplay();
				}
		// A long press steps once, like a tap. Returning true consumes it, so no click follows.
		return true;
	}
}
