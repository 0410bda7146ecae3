/*
 * Runtime field annotation read by FoxIocActivity.injectViews. The field's type decides whether id
 * is looked up as a view or loaded as an animation.
 */
package com.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be filled from a resource id: the view with that id for a View field, or the
 * loaded animation for an android.view.animation.Animation field (an R.anim id).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	int id();
}
