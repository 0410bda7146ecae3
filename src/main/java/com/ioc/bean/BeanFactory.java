/*
 * Lookup contract that XmlBeanFactory implements and the injection base classes call.
 */
package com.ioc.bean;

import com.ioc.exception.BeansException;

/**
 * Looks up a named bean, creating it on first request.
 */
public interface BeanFactory {

	Object getBean(String name) throws BeansException;
}
