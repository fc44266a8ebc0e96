/*
 * Extends the basic exchange description with the service class and method name that the importer
 * finds by reflection to receive each converted entity.
 */
package com.melnelor.dasc.exchange;

import javax.validation.constraints.NotNull;

public class ReflectDataExchangeMeta extends SimpleDataExchangeMeta{
	@NotNull(message = "数据交换配置:调用数据获取或存储的服务类不可以为空")
	String exchangeClass;
	@NotNull(message = "数据交换配置:调用数据获取或存储的方法不可以为空")
	String exchangeMethod;
	/**
	 * Optional class name for the method's parameter type; when blank, the entity class named by
	 * the inherited name is used instead.
	 */
	String exchangeParameterName;
	public String getExchangeClass() {
		return exchangeClass;
	}
	public void setExchangeClass(String exchangeClass) {
		this.exchangeClass = exchangeClass;
	}
	public String getExchangeMethod() {
		return exchangeMethod;
	}
	public void setExchangeMethod(String exchangeMethod) {
		this.exchangeMethod = exchangeMethod;
	}
	public String getExchangeParameterName() {
		return exchangeParameterName;
	}
	public void setExchangeParameterName(String exchangeParameterName) {
		this.exchangeParameterName = exchangeParameterName;
	}
}
