/*
 * Holds one import mapping: a source whose name selects a workbook sheet, a target naming the
 * entity class and the service method that receives it, and the per-column property mappings.
 */
package com.melnelor.dasc.exchange;

import java.util.List;

import javax.validation.constraints.NotNull;

public class ExchangeConfig{
	@NotNull(message = "数据交换配置:数据源配置不可以为空")
	SimpleDataExchangeMeta source;
	@NotNull(message = "数据交换配置:数据目标配置不可以为空")
	ReflectDataExchangeMeta target;
	/**
	 * Each entry turns one sheet column into one entity property.
	 */
	@NotNull(message = "数据交换配置:属性映射不可以为空")
	List<PropertyMapMeta> propertyMaps;

	public SimpleDataExchangeMeta getSource() {
		return source;
	}

	public void setSource(SimpleDataExchangeMeta source) {
		this.source = source;
	}

	public ReflectDataExchangeMeta getTarget() {
		return target;
	}

	public void setTarget(ReflectDataExchangeMeta target) {
		this.target = target;
	}

	public List<PropertyMapMeta> getPropertyMaps() {
		return propertyMaps;
	}

	public void setPropertyMaps(List<PropertyMapMeta> propertyMaps) {
		this.propertyMaps = propertyMaps;
	}
}
