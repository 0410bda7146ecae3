/*
 * Reads the bean definitions once, at construction, and creates each bean lazily on its first
 * getBean. The constructor keeps whichever class loader found the file and later uses it to load
 * the bean classes. getBean turns a definition into a cached instance through createBean,
 * setProperty and convert. All bean state lives in two maps, and getBean is synchronized, so
 * concurrent first requests create a single instance.
 */
package com.ioc.xmlbeanfactory;

import android.content.Context;

import com.ioc.bean.BeanFactory;
import com.ioc.exception.BeansException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Bean factory read from an XML file on the class path, in the form
 *
 * <pre>
 * &lt;beans&gt;
 *     &lt;bean id="httpUtils" class="com.tools.HttpUtils"&gt;
 *         &lt;property name="host" value="http://127.0.0.1:8686/"/&gt;
 *     &lt;/bean&gt;
 * &lt;/beans&gt;
 * </pre>
 *
 * The file is parsed when the factory is built. A bean is created on its first request with the
 * public no-arg constructor, its properties are set through the setter (or else the field) of
 * that name, and the instance is kept, so one factory hands out one instance per id.
 */
public class XmlBeanFactory implements BeanFactory {

	/**
	 * Keyed by bean id; a later bean with the same id replaces an earlier one.
	 */
	private final Map<String, BeanDefinition> definitions = new HashMap<String, BeanDefinition>();
	/**
	 * A bean is stored only after all its properties are set, so a failed creation caches nothing
	 * and the next request retries it.
	 */
	private final Map<String, Object> singletons = new HashMap<String, Object>();
	private final ClassLoader classLoader;

	/**
	 * @param resource name of the bean file on the class path, e.g. "beans.xml"
	 * @param ctx may be null; when given, its class loader is searched first
	 */
	public XmlBeanFactory(String resource, Context ctx) throws BeansException {
		// The context's loader is tried first and this class's own loader second.
		ClassLoader loader = ctx != null ? ctx.getClassLoader() : null;
		InputStream in = null;
		if (loader != null) {
			in = loader.getResourceAsStream(resource);
		}
		if (in == null) {
			loader = XmlBeanFactory.class.getClassLoader();
			in = loader.getResourceAsStream(resource);
		}
		if (in == null) {
			throw new BeansException("Bean file not found on the class path: " + resource);
		}
		classLoader = loader;
		try {
			parse(in, resource);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do with the stream
			}
		}
	}

	private void parse(InputStream in, String resource) {
		Document doc;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = builder.parse(in);
		} catch (Exception e) {
			throw new BeansException("Cannot read bean file " + resource, e);
		}
		// getElementsByTagName searches at any depth and in document order, so bean elements are
		// found wherever they are nested.
		NodeList beans = doc.getDocumentElement().getElementsByTagName("bean");
		for (int i = 0; i < beans.getLength(); i++) {
			Element bean = (Element) beans.item(i);
			String id = bean.getAttribute("id");
			String className = bean.getAttribute("class");
			// getAttribute returns an empty string for an absent attribute, hence the length
			// checks.
			if (id.length() == 0 || className.length() == 0) {
				throw new BeansException("A bean in " + resource + " lacks its id or class");
			}
			BeanDefinition definition = new BeanDefinition(id, className);
			NodeList children = bean.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				// Only direct property children count; text, comments and other elements are
				// skipped.
				if (child.getNodeType() == Node.ELEMENT_NODE && "property".equals(child.getNodeName())) {
					Element property = (Element) child;
					// The value attribute wins; without it, text such as "  x  " becomes "x".
					String value = property.hasAttribute("value") ? property.getAttribute("value")
							: property.getTextContent().trim();
					definition.properties.put(property.getAttribute("name"), value);
				}
			}
			definitions.put(id, definition);
		}
	}

	@Override
	public synchronized Object getBean(String name) throws BeansException {
		Object bean = singletons.get(name);
		if (bean != null) {
			return bean;
		}
		BeanDefinition definition = definitions.get(name);
		if (definition == null) {
			throw new BeansException("No bean named '" + name + "' is defined");
		}
		bean = createBean(definition);
		singletons.put(name, bean);
		return bean;
	}

	private Object createBean(BeanDefinition definition) {
		Object bean;
		try {
			// The class is initialised here, through the loader that found the bean file.
			Class<?> clazz = Class.forName(definition.className, true, classLoader);
			bean = clazz.getConstructor().newInstance();
		} catch (Throwable e) {
			throw new BeansException("Cannot create bean '" + definition.id + "' of class "
					+ definition.className, e);
		}
		// Properties are applied in file order, because the definition keeps them in a
		// LinkedHashMap.
		for (Map.Entry<String, String> entry : definition.properties.entrySet()) {
			setProperty(bean, definition.id, entry.getKey(), entry.getValue());
		}
		return bean;
	}

	private void setProperty(Object bean, String id, String name, String value) {
		// A property "host" maps to setHost.
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		try {
			// getMethods includes inherited public methods. The first one-argument instance method
			// with that name is used whatever its parameter type, and convert then decides whether
			// that type is supported.
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
						&& !Modifier.isStatic(method.getModifiers())) {
					method.invoke(bean, convert(value, method.getParameterTypes()[0]));
					return;
				}
			}
			// Without a setter, the field of that name is searched from the class upward, private
			// fields included.
			for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				try {
					Field field = c.getDeclaredField(name);
					field.setAccessible(true);
					field.set(bean, convert(value, field.getType()));
					return;
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
		} catch (Exception e) {
			throw new BeansException("Cannot set property '" + name + "' of bean '" + id + "'", e);
		}
		// Reached only when neither a matching setter nor a field exists.
		throw new BeansException("Bean '" + id + "' has no property '" + name + "'");
	}

	private static Object convert(String value, Class<?> type) {
		// Strings, five primitives and their wrappers are accepted; "42" for an int gives 42, and
		// any other type throws.
		if (type == String.class || type == Object.class || type == CharSequence.class) {
			return value;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value.trim());
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value.trim());
		} else if (type == boolean.class || type == Boolean.class) {
			// Any text other than "true", in any case, gives false.
			return Boolean.valueOf(value.trim());
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(value.trim());
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(value.trim());
		}
		throw new IllegalArgumentException("Unsupported property type " + type.getName());
	}

	private static class BeanDefinition {
		final String id;
		final String className;
		final Map<String, String> properties = new LinkedHashMap<String, String>();

		BeanDefinition(String id, String className) {
			this.id = id;
			this.className = className;
		}
	}
}
