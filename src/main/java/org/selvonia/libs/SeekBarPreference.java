/*
 * Integer preference edited in a dialog with a slider, clamped to a minimum and maximum read from
 * XML attributes. The slider's progress runs from 0 to maximum minus minimum and is shifted by the
 * minimum; moving it updates a pending value and its label. Confirming the dialog stores that
 * value if the change listener accepts it. The summary is a format string filled with the current
 * value, reread from storage whenever the preference persists.
 */
package org.selvonia.libs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.selvonia.painteresque.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Shared by every instance; below 1 snapping is off, otherwise the slider snaps to multiples
	 * of this times the increment.
	 */
	public static int snapFactor = 1;
	
	public int getCurrentValue() {
		
		if(shouldPersist()) {
			currentValue = getPersistedInt(defaultValue);
		}
		
		return currentValue;
	}

	/**
	 * Clamps to the minimum and maximum before storing: with the default range 0 to 100, 150
	 * becomes 100.
	 */
	public void setCurrentValue(int newValue) {
		
		if(newValue < minimum) {
			newValue = minimum;
		}
		
		if(newValue > maximum) {
			newValue = maximum;
		}
		
		currentValue = newValue;

		if(this.shouldPersist()) {
			this.persistInt(currentValue);
		}

		notifyChanged();
	}	
	
	@Override
	public CharSequence getSummary() {
		final CharSequence s = super.getSummary();
	
		if(s == null) return null;
		
		final String ss = s.toString();
		
		if(shouldPersist()) {
			currentValue = getPersistedInt(defaultValue);
		}
		
		// The value is passed as an Integer, so a %d placeholder in the summary shows it.
		return String.format(ss, currentValue);
	}
	
	@Override
	protected View onCreateDialogView() {
		currentValue = this.getPersistedInt(defaultValue);
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.dialog_slider, null);
		
		((TextView) view.findViewById(R.id.min_value)).setText(Integer.toString(minimum));
		((TextView) view.findViewById(R.id.max_value)).setText(Integer.toString(maximum));
		
		seekBar = view.findViewById(R.id.seek_bar);
		seekBar.setMax(maximum - minimum);
		// Progress is an offset from the minimum: minimum 10 and value 35 give progress 25, which
		// onProgressChanged adds back.
		seekBar.setProgress(currentValue - minimum);
		seekBar.setOnSeekBarChangeListener(this);
		
		valueView = view.findViewById(R.id.current_value);
		valueView.setText(Integer.toString(currentValue));
		
		return view; 
	}
	
	@Override
	protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if(positiveResult == false) return;

        // The pending value is stored only if the change listener accepts it; a cancelled dialog
        // leaves storage alone even though the slider changed currentValue.
        if(callChangeListener(currentValue)) {
                persistInt(currentValue);
        }
        
        notifyChanged();
	}
	
	@Override
	public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
		currentValue = progress + minimum;
		
		// Round down to a multiple of the increment scaled by the snap factor
		int stepValue = snapFactor < 1? 1 : snapFactor * increment;
		
		// Multiples count from zero, not from minimum, and integer division truncates toward zero.
		// Example: snapFactor 2 and increment 5 give a step of 10, so 37 becomes 30. A value that
		// snaps below the minimum is raised to it.
		if(stepValue > 1) {
			currentValue = (currentValue / stepValue) * stepValue;
		}
		
		if(currentValue < minimum) {
			currentValue = minimum;
		}
		
		valueView.setText(Integer.toString(currentValue));
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekbar) {}
	@Override
	public void onStopTrackingTouch(final SeekBar seekbar) {}
	
    final private int defaultValue;
    final private int minimum;
    final private int maximum;
    final private int increment;
    private SeekBar seekBar;
    private TextView valueView;
    private int currentValue;
	
    public SeekBarPreference(final Context c, final AttributeSet a) {
		super(c, a);
		
		// Range and step come from the app's attribute namespace with defaults 0, 100 and 1; the
		// default value comes from the Android namespace, falling back to 50.
		this.minimum = a.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "minValue", 0);
		this.maximum = a.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "maxValue", 100);
		this.increment = a.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "incValue", 1);
		this.defaultValue = a.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
		this.currentValue = defaultValue;
	}
}
