/*
 * Fragment counterpart of FoxIocActivity that reuses its static injection helpers, with
 * FoxIocFragment as the stop class. The framework's onCreateView wraps the given LayoutInflater
 * and delegates to the FoxLayoutInflater overload. Views are therefore injected as soon as a
 * subclass inflates, not after onCreateView returns.
 */
package com.ioc.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment with field injection: @Inject fields get their beans in onCreate, @ViewInject
 * fields are filled from the view each {@link FoxLayoutInflater#inflate} call builds. Subclasses
 * build their view in {@link #onCreateView(FoxLayoutInflater, ViewGroup, Bundle)}.
 */
public class FoxIocFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity must be non-null here, so the fragment has to be attached; factories are
		// shared with activities of the same application.
		FoxIocActivity.injectBeans(this, getViewClass(), FoxIocFragment.class, getBeanLocation(),
				getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(new FoxLayoutInflater(inflater), container, savedInstanceState);
	}

	/**
	 * Builds the fragment's view; the default has none.
	 */
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Key events the host activity passes on; true when handled here. The default handles none.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/** Bean file on the class path that @Inject fields are filled from. */
	public String getBeanLocation() {
		return "beans.xml";
	}

	/** Class whose fields (with those of its superclasses) are injected. */
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * Inflater that fills the fragment's @ViewInject fields from each view it inflates.
	 */
	public class FoxLayoutInflater {

		private final LayoutInflater inflater;

		FoxLayoutInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public View inflate(int resource, ViewGroup root) {
			// With a non-null root, inflate attaches the layout and returns root, so injection
			// then searches the whole root.
			View view = inflater.inflate(resource, root);
			FoxIocActivity.injectViews(FoxIocFragment.this, getViewClass(), FoxIocFragment.class,
					getActivity(), view);
			return view;
		}
	}
}
