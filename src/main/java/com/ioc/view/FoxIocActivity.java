/*
 * Base activity that fills annotated fields by reflection and records its lifecycle stage. Bean
 * factories are cached in a static map per bean file and per application context. The static
 * helpers getBeanFactory, injectBeans and injectViews are shared with FoxIocFragment, which passes
 * its own stop class. Injected fields are usable only after super.onCreate for beans, and after
 * the subclass's own setContentView for views.
 */
package com.ioc.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.bean.BeanFactory;
import com.ioc.exception.BeansException;
import com.ioc.xmlbeanfactory.XmlBeanFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Base activity with field injection. In onCreate every {@link Inject} field gets the bean whose
 * id is the field name, from the bean file {@link #getBeanLocation()}. After each
 * setContentView every {@link ViewInject} field gets the view with its id, or the loaded
 * animation when the field is an Animation. The fields of {@link #getViewClass()} and of its
 * superclasses up to this class are scanned.
 */
public class FoxIocActivity extends FragmentActivity {

	/**
	 * These are the values that status takes, each set after the matching super callback returns.
	 */
	public static final int STATUS_CREATED = 1;
	public static final int STATUS_STARTED = 2;
	public static final int STATUS_RESUMED = 3;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_STOPPED = 5;
	public static final int STATUS_DESTROYED = 6;

	/**
	 * One factory per bean file, shared by all activities and fragments of one application
	 * (factoriesContext); a new application context starts a new set.
	 */
	private static final Map<String, BeanFactory> beanFactories = new HashMap<String, BeanFactory>();
	/**
	 * Compared by identity, so a different context object empties the map before any lookup.
	 */
	private static Context factoriesContext;

	/**
	 * When false, the next setContentView shows the content full screen, without title and
	 * status bar. Set it before setContentView.
	 */
	protected boolean showTitleBar = true;

	/**
	 * Status bar colour applied by the next setContentView; 0 keeps the theme's colour.
	 */
	protected int tintColor;

	/**
	 * Written only by the lifecycle overrides; it stays 0 until onCreate runs.
	 */
	private int status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = STATUS_CREATED;
		injectBeans(this, getViewClass(), FoxIocActivity.class, getBeanLocation(),
				getApplicationContext());
	}

	@Override
	public void setContentView(int layoutResID) {
		// requestWindowFeature must run before content is added, so the style is applied before
		// super.setContentView.
		applyWindowStyle();
		super.setContentView(layoutResID);
		// This runs after every setContentView, so setting a new layout re-binds the fields to its
		// views.
		injectViews(this, getViewClass(), FoxIocActivity.class, this, getWindow().getDecorView());
	}

	@Override
	public void setContentView(View view) {
		applyWindowStyle();
		super.setContentView(view);
		injectViews(this, getViewClass(), FoxIocActivity.class, this, getWindow().getDecorView());
	}

	private void applyWindowStyle() {
		// Full screen takes precedence: when the title bar is hidden, tintColor is not applied.
		if (!showTitleBar) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (tintColor != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor exists only from API 21, so older devices keep the theme's colour.
			getWindow().setStatusBarColor(tintColor);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		status = STATUS_STARTED;
	}

	@Override
	protected void onResume() {
		super.onResume();
		status = STATUS_RESUMED;
	}

	@Override
	protected void onPause() {
		super.onPause();
		status = STATUS_PAUSED;
	}

	@Override
	protected void onStop() {
		super.onStop();
		status = STATUS_STOPPED;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		status = STATUS_DESTROYED;
	}

	/**
	 * Lifecycle stage: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 destroyed (0 before
	 * onCreate).
	 */
	public int getStatus() {
		return status;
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
	 * The check and the creation both run under the map's lock, so two screens starting together
	 * get one factory per file. For example, beans.xml requested twice with the same context
	 * returns the same XmlBeanFactory, and therefore the same bean instances.
	 */
	static BeanFactory getBeanFactory(String location, Context context) throws BeansException {
		synchronized (beanFactories) {
			if (factoriesContext != context) {
				beanFactories.clear();
				factoriesContext = context;
			}
			BeanFactory factory = beanFactories.get(location);
			if (factory == null) {
				// Building the factory parses the file, so a missing or malformed file throws
				// BeansException out of the caller's onCreate.
				factory = new XmlBeanFactory(location, context);
				beanFactories.put(location, factory);
			}
			return factory;
		}
	}

	/**
	 * Fills every @Inject field of target declared in from and its superclasses below stop.
	 */
	static void injectBeans(Object target, Class<?> from, Class<?> stop, String location,
			Context context) throws BeansException {
		BeanFactory factory = null;
		// With Main extends Base extends FoxIocActivity, the fields of Main and Base are injected
		// and none of FoxIocActivity's.
		for (Class<?> c = from; c != null && c != stop && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Inject.class)) {
					// The bean file is opened only once an @Inject field is found, so a class
					// without any never needs it.
					if (factory == null) {
						factory = getBeanFactory(location, context);
					}
					// An id missing from the file throws BeansException.
					setField(target, field, factory.getBean(field.getName()));
				}
			}
		}
	}

	/**
	 * Fills every @ViewInject field of target declared in from and its superclasses below stop:
	 * Animation fields with the animation loaded from the id, other fields with root's view of
	 * that id (null when root has none).
	 */
	static void injectViews(Object target, Class<?> from, Class<?> stop, Context context, View root) {
		for (Class<?> c = from; c != null && c != stop && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					Object value;
					// Animation and its subclasses are loaded as animations; every other field
					// type gets findViewById.
					if (Animation.class.isAssignableFrom(field.getType())) {
						value = AnimationUtils.loadAnimation(context, viewInject.id());
					} else {
						value = root.findViewById(viewInject.id());
					}
					setField(target, field, value);
				}
			}
		}
	}

	private static void setField(Object target, Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			// Both reflection failures become unchecked, so a field of the wrong type stops the
			// screen during injection.
			throw new IllegalStateException("Cannot inject field " + field, e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("Cannot inject " + value + " into field " + field, e);
		}
	}
}
