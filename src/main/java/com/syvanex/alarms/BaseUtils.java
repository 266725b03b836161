/*
 * Static helpers shared across the app: dialog builders, toasts, a reverse lookup in int arrays,
 * italic text, and the theme choice read from preferences. All dialogs are built on a context
 * wrapped in the platform default theme, so they keep the same look whatever theme the app uses.
 * Toast helpers accept either text or string resource ids, and the format variant fills
 * placeholders from the resource text. getThemeId and setTheme read the same "theme" preference,
 * so both pick the same theme.
 */
package com.syvanex.alarms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

public class BaseUtils {

	public static final Context getDefaultThemeContext(Context context) {
		return new ContextThemeWrapper(context, android.R.style.Theme);
	}

	public static final Context getLightThemeContext(Context context) {
		return new ContextThemeWrapper(context, android.R.style.Theme_Light);
	}

	public static final Dialog createListDialog(Context context,
			int titleId, int itemsId,
			DialogInterface.OnClickListener listener) {
		// The wrapped default-theme context is used even when the app runs the light theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseUtils
				.getDefaultThemeContext(context));
		builder.setItems(itemsId, listener);
		// A titleId of 0 or less means no title; resource ids are positive.
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		return builder.create();
	}

	public static final Dialog createListDialog(Context context,
			int titleId, int itemsId, int iconId,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseUtils
				.getDefaultThemeContext(context));
		builder.setItems(itemsId, listener);
		builder.setIcon(iconId);
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		return builder.create();
	}

	public static final Dialog createSingleChoiceDialog(
			Context context, int titleId,
			int itemsId, int checkedItem,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseUtils
				.getDefaultThemeContext(context));
		builder.setSingleChoiceItems(itemsId, checkedItem, listener);
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		return builder.create();
	}

	public static final Dialog createSingleChoiceDialog(
			Context context, int titleId, int iconId,
			int itemsId, int checkedItem,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseUtils
				.getDefaultThemeContext(context));
		builder.setSingleChoiceItems(itemsId, checkedItem, listener);
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		builder.setIcon(iconId);
		return builder.create();
	}

	public static final Dialog createSingleChoiceDialog(
			Context context, int titleId,
			CharSequence[] items, int checkedItem,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseUtils
				.getDefaultThemeContext(context));
		builder.setSingleChoiceItems(items, checkedItem, listener);
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		return builder.create();
	}

	/**
	 * Cancel has no listener, so it only closes the dialog. The dismiss listener can only be set
	 * on the built Dialog, which is why it comes after create().
	 */
	public static final Dialog createSingleChoiceDialog(
			Context context, int titleId,
			int itemsId, int checkedItem,
			DialogInterface.OnClickListener onListClickListener,
			DialogInterface.OnClickListener onPositiveButtonClickListener,
			DialogInterface.OnDismissListener onDismissListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseUtils
				.getDefaultThemeContext(context));
		builder.setSingleChoiceItems(itemsId, checkedItem,
				onListClickListener);
		if (titleId > 0) {
			builder.setTitle(titleId);
		}
		builder.setPositiveButton(android.R.string.ok,
				onPositiveButtonClickListener);
		builder.setNegativeButton(android.R.string.cancel, null);
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(onDismissListener);
		return dialog;
	}
	// toasts
	public static final void showMessage(Context context,
			CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * longToast picks LENGTH_LONG when true and LENGTH_SHORT when false.
	 */
	public static void showMessage(Context context, int id, boolean longToast) {
		Toast.makeText(context, id, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * The resource text is the format string; for example, a string "%d alarms" with argument 3
	 * shows "3 alarms".
	 */
	public static void showFormattedMessage(Context context, int id, Object... args) {
		Toast.makeText(context, String.format(context.getText(id).toString(), args), Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the index of the first element equal to value. For {5, 10, 15}, value 10 gives 1. A
	 * missing value also gives 0, the same as a match at index 0, so callers cannot tell the two
	 * cases apart.
	 */
	public static final int findMapping(int value, int[] mapping) {
		for (int i = 0; i < mapping.length; ++i) {
			if (mapping[i] == value) {
				return i;
			}
		}
		return 0;
	}

	public static final SpannableString setItalic(CharSequence string) {
		// The span covers the whole text with flags 0.
		SpannableString spannable = SpannableString.valueOf(string);
		spannable.setSpan(
				new StyleSpan(android.graphics.Typeface.ITALIC), 0,
				spannable.length(), 0);
		return spannable;
	}

	public static final int getThemeId(Context context) {

		SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(context);

		// A missing "theme" preference defaults to "Light". Any stored value other than "Light"
		// gives R.style.Theme.
		if (TextUtils.equals(prefs.getString("theme", "Light"), "Light")) {
			return R.style.Theme_Light;
		}

		return R.style.Theme;
	}

	/**
	 * For an activity, this takes effect only if called before its content view is created.
	 */
	public final static void setTheme(Context context) {

		context.setTheme(getThemeId(context));
	}
}
