// Stand-in for the bdf framework's SpringBeanHelper: static access to the beans of the running Spring context.
package com.melnelor.bdf.framework.core.helper;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringBeanHelper implements ApplicationContextAware {
	static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}
}
