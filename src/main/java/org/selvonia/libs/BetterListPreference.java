/*
 * List preference whose summary is a format string filled with the selected entry's label,
 * refreshed whenever the value changes or the dialog is confirmed.
 */
package org.selvonia.libs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public final class BetterListPreference extends ListPreference {
	@Override
	public CharSequence getSummary() {
		final CharSequence s = super.getSummary();
		
		if(s == null) return null;
		
		final String ss = s.toString();
		final CharSequence e = getEntry();
		
		// With no selected entry the summary text is returned unformatted.
		return e == null? ss :  String.format(ss, e);
	}
	
    @Override
    public void setValue(final String v) {
    	// Values not listed among the entry values are ignored, leaving the previous selection in
    	// place.
    	if(this.findIndexOfValue(v) < 0) return;
    	
    	super.setValue(v);
    	notifyChanged();
    }
    
	public BetterListPreference(final Context c, final AttributeSet a) {
		super(c, a);
		this.defaultValue = a.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
	}
	
	private final String defaultValue;
	
    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        
        if(positiveResult == false) return;
        
        notifyChanged();
    }
}
