/*
 * One label-to-value pair: a cell whose text equals the label is imported as the value.
 */
package com.melnelor.dasc.exchange;

import javax.validation.constraints.NotNull;

public class ValueMapMeta{
	@NotNull(message = "内容标签转换配置：数据标签配置内容不可以为空")
	String label;
	@NotNull(message = "内容标签转换配置：数据值的配置内容不可以为空")
	Object value;
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
}
