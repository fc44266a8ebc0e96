/*
 * Describes how one source column maps to one target property. It holds the source and target
 * names, a type, an optional date format, a required flag and optional value maps that turn labels
 * into values. When the three @NotNull fields are null, bean validation reports them with the
 * messages given here.
 */
package com.melnelor.dasc.exchange;

import java.util.List;

import javax.validation.constraints.NotNull;

public class PropertyMapMeta{
	@NotNull(message = "属性映射配置：源属性名称不可以为空")
	String sourceName;
	@NotNull(message = "属性映射配置：目标属性名称不可以为空")
	String targetName;
	@NotNull(message = "属性映射配置：属性类型不可以为空")
	String type;
	String dateFormat;
	/**
	 * This is a primitive, so a mapping that never sets it is not required.
	 */
	boolean required;
	List<ValueMapMeta> valueMaps;
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDateFormat() {
		return dateFormat;
	}
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	public boolean getRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public List<ValueMapMeta> getValueMaps() {
		return valueMaps;
	}
	public void setValueMaps(List<ValueMapMeta> valueMaps) {
		this.valueMaps = valueMaps;
	}
}
