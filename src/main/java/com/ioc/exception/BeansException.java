/*
 * Unchecked, so the bean factory and the injection code can fail without forcing throws clauses on
 * lifecycle methods.
 */
package com.ioc.exception;

/**
 * Unchecked failure to read the bean file or to find, create or configure a bean.
 */
public class BeansException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BeansException(String message) {
		super(message);
	}

	public BeansException(String message, Throwable cause) {
		super(message, cause);
	}
}
