/*
 * Base for a controller that a host activity drives: a subclass returns the view it brings, binds
 * to its views in onCreate and may answer keys, and both callbacks have empty defaults, so a
 * subclass overrides only what it needs.
 */
package cn.com.belterix.clover;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * A controller that behaves like a small activity inside a host activity: the host creates it,
 * calls onCreate once its own layout is set, and hands back-key presses to onKeyDown. It is not an
 * Activity and is never started through an Intent.
 */
public abstract class FakeActivity {

	public FakeActivity() {
	}

	/**
	 * The view this controller brings with it, or null when it works on views already in the host
	 * activity's layout.
	 */
	public abstract View layoutView();

	/**
	 * Binds the controller to its views; called by the host after its content view is set.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Returns true when the key was handled here; by default nothing is handled, so the host goes on
	 * with its own handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
