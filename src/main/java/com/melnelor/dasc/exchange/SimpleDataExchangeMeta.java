/*
 * Names one side of an exchange, and validation rejects a null name with the given message.
 */
package com.melnelor.dasc.exchange;

import javax.validation.constraints.NotNull;

public class SimpleDataExchangeMeta{
	@NotNull(message = "数据交换配置:数据名称不可以为空")
	String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
