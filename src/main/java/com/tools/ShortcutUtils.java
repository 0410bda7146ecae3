/*
 * Detects and creates the app's launcher shortcut, branching on the platform version in both
 * public methods. From API 26 both methods go through ShortcutManager under one fixed id, so a pin
 * that CreateShot requests is the one hasShortcut later finds. Below API 26, CreateShot sends a
 * broadcast and hasShortcut searches launcher favourites providers by title. Both branches take
 * the title from getAppLabel, so lookup and creation use the same label. No state is kept between
 * calls.
 */
package com.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.lidroid.xutils.util.LogUtils;

/**
 * Home-screen shortcut of the app: whether one exists, and adding one.
 *
 * From Android 8.0 the shortcut is pinned through ShortcutManager; before, it is added with the
 * launcher's INSTALL_SHORTCUT broadcast and looked up in the launcher's favourites.
 */
public class ShortcutUtils {

	/**
	 * Shared by both API 26+ paths; hasShortcut recognises only a pinned shortcut carrying exactly
	 * this id.
	 */
	private static final String SHORTCUT_ID = "app_shortcut";
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * Tried in this order by hasShortcut. The first authority that returns a cursor decides the
	 * answer, and one that throws is logged and skipped.
	 */
	private static final String[] LAUNCHER_AUTHORITIES = {
			"com.android.launcher.settings", "com.android.launcher2.settings",
			"com.android.launcher3.settings" };

	public ShortcutUtils() {
	}

	/** True when the launcher already shows this app's shortcut. */
	public boolean hasShortcut(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager == null) {
				return false;
			}
			// getPinnedShortcuts lists only the calling app's pinned shortcuts, so matching the id
			// is enough.
			for (ShortcutInfo info : manager.getPinnedShortcuts()) {
				if (SHORTCUT_ID.equals(info.getId())) {
					return true;
				}
			}
			return false;
		}
		String title = getAppLabel(context);
		ContentResolver resolver = context.getContentResolver();
		for (String authority : LAUNCHER_AUTHORITIES) {
			Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
			Cursor cursor = null;
			try {
				// A null cursor gives no answer, so the loop tries the next authority. A non-null
				// cursor ends the search, even with zero rows, which returns false.
				cursor = resolver.query(uri, new String[] { "title" }, "title=?",
						new String[] { title }, null);
				if (cursor != null) {
					return cursor.getCount() > 0;
				}
			} catch (Exception e) {
				LogUtils.w("Launcher favourites not readable at " + authority + ": " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	/**
	 * Asks the launcher to add a shortcut with the app's name and the icon that starts
	 * launchActivity.
	 */
	public void CreateShot(Context context, int iconResId, Class<?> launchActivity) {
		Intent launch = new Intent(context, launchActivity);
		launch.setAction(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		String title = getAppLabel(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager != null && manager.isRequestPinShortcutSupported()) {
				ShortcutInfo info = new ShortcutInfo.Builder(context, SHORTCUT_ID)
						.setShortLabel(title)
						.setIcon(Icon.createWithResource(context, iconResId))
						.setIntent(launch)
						.build();
				// This only asks the launcher, and the user confirms the pin, so the shortcut may
				// not exist when the call returns; with a null callback the outcome is not
				// reported back.
				manager.requestPinShortcut(info, null);
			} else {
				LogUtils.w("The launcher does not support pinned shortcuts");
			}
			return;
		}
		Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
		install.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		// Asks the launcher not to add a second copy with the same name.
		install.putExtra("duplicate", false);
		install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconResId));
		context.sendBroadcast(install);
	}

	private String getAppLabel(Context context) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
