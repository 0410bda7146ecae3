/*
 * Lazily builds one shared bean factory from beans.xml on the first getBean call and looks beans
 * up by name in it.
 */
package cn.com.belterix.clover.common;

import com.ioc.bean.BeanFactory;
import com.ioc.exception.BeansException;
import com.ioc.xmlbeanfactory.XmlBeanFactory;

public class BeanFactoryProxy {
	
	public final static String HTTP_U = "httpUtils";
	
	private static BeanFactory beanFactory;

	public static Object getBean(String name) throws BeansException {
		if (beanFactory == null)
			beanFactory = new XmlBeanFactory("beans.xml", null);
		return beanFactory.getBean(name);
	}
}
