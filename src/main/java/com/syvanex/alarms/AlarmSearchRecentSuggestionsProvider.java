/*
 * Sets up a recent-search suggestions provider under this authority that saves past query strings
 * only, as DATABASE_MODE_QUERIES sets.
 */
package com.syvanex.alarms;

import android.content.SearchRecentSuggestionsProvider;

public class AlarmSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
	final static String AUTHORITY = "com.syvanex.alarms.SearchRecentSuggestionsProvider";
	final static int MODE = DATABASE_MODE_QUERIES;

	public AlarmSearchRecentSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
