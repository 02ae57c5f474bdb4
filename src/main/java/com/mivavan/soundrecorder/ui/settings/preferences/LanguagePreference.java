/*
 * Builds the language choice list from a string array of locale codes. Each entry is labelled with
 * the language name in that language itself, plus the country, and the list is sorted by that
 * label. The summary shows the label of the saved code, or the "default" string when no code is
 * saved. The dialog gets a cancel button and a translate button that opens a translation web page.
 */
package com.mivavan.soundrecorder.ui.settings.preferences;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.mivavan.soundrecorder.util.LocaleUtil;
import com.hootapps.soundrecorder.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguagePreference extends ListPreference {

	private String mSelectedLang;
	

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public LanguagePreference(Context context) {
		super(context);
		init(context);
	}

	private void init(Context c){
		mSelectedLang = LocaleUtil.getLangCode(c);
		
		// The summary starts as the default label when no language is saved and as an empty string
		// otherwise. It is replaced below only if the saved code appears in the array.
		String summary = TextUtils.isEmpty(mSelectedLang) ? c.getString(R.string.default_) : "";
		setTitle(R.string.language);
		setDialogTitle(R.string.language);
		String[] codes = c.getResources().getStringArray(R.array.display_language_values);
		List<Lang> langList = new ArrayList<LanguagePreference.Lang>();
		if(codes != null){
			for(String code : codes){
				Locale lc = null;
				// A language and a country are joined by an underscore, so "pt_BR" splits into
				// Locale("pt", "BR"); a code without an underscore is language-only.
				if(code.contains("_")){
					String[] lcs = code.split("_");
					if(lcs.length == 1)
						lc = new Locale(lcs[0]);
					else if(lcs.length > 1)
						lc = new Locale(lcs[0], lcs[1]);
				} else {
					lc = new Locale(code);
				}

				if(lc != null){
					// The language name is rendered in that locale itself, while the country name
					// uses the device's default locale. A locale with no displayable language name
					// falls back to the "default" string.
					String display = lc.getDisplayLanguage(lc);
					if(TextUtils.isEmpty(display))
						display = c.getString(R.string.default_);
					String country = lc.getDisplayCountry();
					if(!TextUtils.isEmpty(country))
						display += " ("+country+")";

					// Only the first character is capitalised, since some languages write their
					// own names in lower case; for example, "français" becomes "Français".
					if(display.length() >= 1)
						display = display.substring(0, 1).toUpperCase() + display.substring(1);
					if(mSelectedLang != null && mSelectedLang.equals(code))
						summary = display;
					
					langList.add(new Lang(code, display));
				}
			}
		}
		
		try {
			// Sorting ignores case, and an exception raised while sorting is ignored so that the
			// list is still shown.
			Collections.sort(langList, new Comparator<Lang>() {

				@Override
				public int compare(Lang lhs, Lang rhs) {
					try {
						return lhs.display.compareToIgnoreCase(rhs.display);
					} catch (Throwable t) {
					}
					return 0;
				}
			});
		} catch(Throwable t){
			
		}

		int size = langList.size();
		String[] values = new String[size];
		String[] entries = new String[size];
		setSummary(summary);
		for (int i = 0; i < size; i++) {
			Lang lang = langList.get(i);
			entries[i] = lang.display;
			values[i] = lang.code;
		}

		setEntries(entries);
		setEntryValues(values);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		// The cancel listener is empty because an AlertDialog already dismisses itself when a
		// button is pressed.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// The positive button opens a translation page instead of confirming a choice. If no app
		// can open the link, a short toast says so.
		builder.setPositiveButton(R.string.translate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
				        Uri.parse(getContext().getString(R.string.translation_url)));
					try{
						getContext().startActivity(intent);
					}catch (ActivityNotFoundException exception) {
					    Toast.makeText(getContext(), R.string.no_app_can_handle_this_action, Toast.LENGTH_SHORT).show();
					}
			}
		});
	}

	private static class Lang implements Comparable<Object> {
		String code, display;

		public Lang(String code, String display) {
			this.code = code;
			this.display = display;
		}

		@Override
		public int compareTo(Object another) {
			return sCollator.compare(this.display, ((Lang) another).display);
		}

		static Collator sCollator = Collator.getInstance();

		@Override
		public String toString() {
			return display;
		}
	}
}
