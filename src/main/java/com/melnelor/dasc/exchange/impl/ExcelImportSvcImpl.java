/*
 * Imports Excel workbooks into application entities according to mappings read from a JSON file on
 * the classpath. Each sheet is matched by name to one mapping. Its first row is read as headers
 * that map column titles to indexes, and every later row becomes a JSONObject keyed by target
 * property names, converted by the configured type or through a label-to-value table. Each row
 * object is turned into the target entity and passed at once to a Spring bean method found by
 * reflection, so rows before a failing one have already been handed over. Any failure ends the
 * whole import as a BusinessException; the template workbook can also be downloaded.
 */
package com.melnelor.dasc.exchange.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.framework.core.helper.SpringBeanHelper;
import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.bdf.util.base.FileUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.exchange.ExchangeConfig;
import com.melnelor.dasc.exchange.PropertyMapMeta;
import com.melnelor.dasc.exchange.ValueMapMeta;
import com.melnelor.dasc.exchange.api.ExcelImportSvc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ExcelImportSvcImpl implements ExcelImportSvc {
	/**
	 * Pattern for string cells mapped to java.util.Date when the property map gives no date
	 * format.
	 */
	final static String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
	final static String EXCEL_IMPORT_TEMPLATE_NAME = "数据导入模版.xlsx",
			EXCHANGE_CONFIGURE_FILE_NAME = "DataExchangeConfigure.json";
	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Rereads and parses the configuration file on every call; each array element is bound to
	 * ExchangeConfig and validated, so one invalid entry makes the whole load throw.
	 */
	@Override
	public List<ExchangeConfig> getMigrationConf() throws IOException {
		ClassPathResource res = new ClassPathResource(EXCHANGE_CONFIGURE_FILE_NAME);
		InputStreamReader reader = new InputStreamReader(res.getInputStream(), Charset.forName("UTF-8"));
		String str = FileUtil.toString(reader);
		JSONArray jsonArray = JSONArray.parseArray(str);
		List<ExchangeConfig> exchangeMaps = new ArrayList<>();
		for (Object json : jsonArray) {
			ExchangeConfig exchangeMeta = JSON.toJavaObject((JSON) json, ExchangeConfig.class);
			validateExchange(exchangeMeta);
			exchangeMaps.add(exchangeMeta);
		}
		return exchangeMaps;
	}

	/**
	 * The nested objects are validated one by one because the config fields carry only NotNull and
	 * no cascade annotation; all messages are gathered and thrown together as one JSON array.
	 */
	void validateExchange(ExchangeConfig exchangeMeta) {
		List<String> errorInfo = new ArrayList<>();
		errorInfo.addAll(validate(exchangeMeta));
		if (CollectionUtil.isNotEmpty(exchangeMeta.getPropertyMaps())) {
			for (PropertyMapMeta propMeta : exchangeMeta.getPropertyMaps()) {
				errorInfo.addAll(validate(propMeta));
				if (CollectionUtil.isNotEmpty(propMeta.getValueMaps())) {
					for (ValueMapMeta valueMap : propMeta.getValueMaps()) {
						errorInfo.addAll(validate(valueMap));
					}
				}
			}
		}
		errorInfo.addAll(validate(exchangeMeta.getSource()));
		errorInfo.addAll(validate(exchangeMeta.getTarget()));
		if (CollectionUtil.isNotEmpty(errorInfo)) {
			throw new BusinessException("数据交换配置有错{0}", JSON.toJSONString(errorInfo));
		}
	}

	@Override
	public void migrateSingleRecord(ExchangeConfig exchangeMeta, JSONObject entityJson) throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, InstantiationException {
		// The target's name is a fully qualified entity class name; the service method's parameter
		// type defaults to that same class.
		Class<?> entityClazz = Class.forName(exchangeMeta.getTarget().getName());
		String paramClassName = exchangeMeta.getTarget().getExchangeParameterName();
		Class<?> paramClazz = entityClazz;
		if (StringUtil.isNotBlank(paramClassName)) {
			paramClazz = Class.forName(paramClassName);
		}
		Class<?> dmnClazz = Class.forName(exchangeMeta.getTarget().getExchangeClass());
		// getMethod finds only a public method, declared or inherited, taking exactly one
		// parameter of paramClazz; e.g. a blank parameter name with entity class X requires a
		// method taking X.
		Method importMethod = dmnClazz.getMethod(exchangeMeta.getTarget().getExchangeMethod(), paramClazz);
		// The JSON is always bound to the entity class, so a configured parameter type must accept
		// an instance of that class, or invoke throws.
		Object entity = entityJson.toJavaObject(entityClazz);
		// The receiver is the Spring bean of the service class, not a new instance.
		Object bean = SpringBeanHelper.getBean(dmnClazz);
		importMethod.invoke(bean, entity);
	}

	@Override
	public void importExcelData(InputStream input) {
		// The workbook is closed on exit; every exception below, including the BusinessExceptions
		// thrown here, is logged and rewrapped by the closing catch.
		try (XSSFWorkbook wb = new XSSFWorkbook(input)) {
			int sheetCount = wb.getNumberOfSheets();
			if (sheetCount < 1) {
				throw new BusinessException("Excel导入文件中不存在sheet页。");
			}
			// Configuration is loaded only after the workbook is known to have sheets.
			List<ExchangeConfig> exchangeMaps = getMigrationConf();
			if (CollectionUtil.isEmpty(exchangeMaps)) {
				throw new BusinessException("系统并未配置可导入实体的内容，请联系管理员配置导入实体映射。");
			}
			for (int index = 0; index < sheetCount; index++) {
				XSSFSheet sheet = wb.getSheetAt(index);
				String sheetName = sheet.getSheetName();
				ExchangeConfig exchangeMeta = null;
				// The first config whose source name equals the sheet name is used; later configs
				// with the same name are never reached.
				for (ExchangeConfig cursor : exchangeMaps) {
					if (StringUtil.equals(cursor.getSource().getName(), sheetName)) {
						exchangeMeta = cursor;
						break;
					}
				}
				if (exchangeMeta != null) {
					logger.debug("将Excel [{}] Table页导入到实体[{}]中。", sheetName, exchangeMeta.getTarget().getExchangeClass());
					importSheet(sheet, exchangeMeta, sheetName);
				} else {
					// Unmapped sheets are skipped rather than failing the import.
					logger.warn("跳过Excel [{}] Sheet页的数据导入，因为没有配置它的实体映射", sheetName);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new BusinessException("数据导入失败", e);
		}
	}

	@Override
	public void importExcelData(MultipartFile file) throws IOException {
		importExcelData(file.getInputStream());
	}

	@Override
	public void importSheet(XSSFSheet sheet, ExchangeConfig exchangeMeta, String sheetName)
			throws ParseException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
			InstantiationException, IllegalAccessException {
		List<PropertyMapMeta> propertyMapMetas = exchangeMeta.getPropertyMaps();
		// Row 0 is the header row; a missing header yields an empty column map, so every required
		// property then fails its column lookup.
		XSSFRow metaRow = sheet.getRow(0);
		Map<String, Integer> excelColumn2IndexMap = initializeExcelColumn2IndexMap(metaRow);
		// Counts only rows that physically exist, header included, and is used just for the
		// summary log.
		int rowCount = sheet.getPhysicalNumberOfRows();
		// getLastRowNum is a zero-based index, hence the inclusive bound; rows never created come
		// back null and are skipped.
		for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
			XSSFRow dataRow = sheet.getRow(rowIndex);
			if (dataRow == null) {
				continue;
			}
			JSONObject entity = parseDataRow(propertyMapMetas, dataRow, excelColumn2IndexMap, sheetName);
			// Each row is passed to the service before the next is parsed, so an exception here
			// leaves earlier rows already imported.
			migrateSingleRecord(exchangeMeta, entity);
			logger.info("解析到Entity数据{}", entity.toJSONString());
		}
		logger.info("{}页中存在{}条记录", sheet.getSheetName(), rowCount - 1);
	}

	@Override
	public JSONObject parseDataRow(List<PropertyMapMeta> propertyMapMetas, XSSFRow dataRow,
			Map<String, Integer> excelColumn2IndexMap, String sheetName) throws ParseException {
		JSONObject entityJson = new JSONObject();
		// Every property map adds its target name as a key, holding null when no value was found.
		for (PropertyMapMeta propMap : propertyMapMetas) {
			entityJson.put(propMap.getTargetName(), getExcelValue(propMap, dataRow, excelColumn2IndexMap, sheetName));
		}
		return entityJson;
	}

	@Override
	public Object getExcelValue(PropertyMapMeta propMap, XSSFRow dataRow, Map<String, Integer> excelColumn2IndexMap,
			String sheetName) throws ParseException {
		Object value = null;
		// Throws for a required property whose header is missing and returns -1 for an optional
		// one.
		int columnIndex = getExcelColumnIndexByEntityFieldName(excelColumn2IndexMap, propMap, sheetName);
		if (columnIndex < 0) {
			logger.warn("未在Excel中找到实体属性[{}]对应的列。", propMap.getTargetName());
			return null;
		}
		XSSFCell cell = dataRow.getCell(columnIndex);
		if (cell != null) {
			// Formula cells are judged by their cached result type.
			CellType cellType = getValueType(cell);
			if (cellType == CellType.BLANK) {
				// 空白单元格不取值
			} else {
				// A label table, when present, takes precedence over the declared type.
				if (CollectionUtil.isNotEmpty(propMap.getValueMaps())) {
					value = getSwapedValue(propMap.getValueMaps(), cell);
				} else {
					switch (propMap.getType()) {
					case "java.util.Date":
						// Numeric cells are read as Excel date serials; string cells are parsed
						// with the configured pattern or the default, and other cell types leave
						// the value null.
						if (cellType == CellType.NUMERIC) {
							value = cell.getDateCellValue();
						} else if (cellType == CellType.STRING) {
							String dateString = cell.getStringCellValue();
							SimpleDateFormat sdf = new SimpleDateFormat(
									propMap.getDateFormat() == null ? DEFAULT_DATE_FORMAT : propMap.getDateFormat());
							value = sdf.parse(dateString);
						}
						break;
					case "java.lang.Integer":
						// String cells are trimmed and parsed, throwing NumberFormatException on
						// non-digits; numeric cells are truncated, e.g. 3.7 becomes 3.
						value = cellType == CellType.STRING ? Integer.valueOf(cell.getStringCellValue().trim())
								: (int) cell.getNumericCellValue();
						break;
					case "java.lang.Boolean":
						if (cellType == CellType.BOOLEAN) {
							value = cell.getBooleanCellValue();
						} else if (cellType == CellType.STRING) {
							// Only the text true, in any case and ignoring surrounding spaces,
							// gives true, e.g. " TRUE " gives true and "yes" gives false; numbers
							// give true when non-zero.
							value = StringUtils.equals("true", cell.getStringCellValue().trim().toLowerCase());
						} else if (cellType == CellType.NUMERIC) {
							value = cell.getNumericCellValue() != 0;
						}
						break;
					default:
						// Any other type name gets the raw cell value, with numbers as Double.
						value = getRealValue(cell);
						break;
					}
				}
			}
		} else {
			logger.debug("Excel的第[{}]行,第[{}]列数据为空。", dataRow.getRowNum() + 1, columnIndex + 1);
		}
		// Required properties reject null from any cause: missing cell, blank cell, unmatched
		// label or an unsupported cell type; row and column are reported one-based.
		if (value == null && propMap.getRequired()) {
			throw new BusinessException("未找到实体必要属性[{0}]对应的值，无法导入,数据位于excel表中的第[{1}]行[{2}]列。", propMap.getTargetName(),
					dataRow.getRowNum() + 1, columnIndex + 1);
		}
		return value;
	}

	@Override
	public Object getRealValue(XSSFCell cell) {
		Object value = null;
		CellType cellType = getValueType(cell);
		// Blank, error and other types give null; numeric cells give a Double, so a whole number
		// appears as e.g. 5.0.
		switch (cellType) {
		case STRING:
			value = cell.getStringCellValue();
			break;
		case NUMERIC:
			value = cell.getNumericCellValue();
			break;
		case BOOLEAN:
			value = cell.getBooleanCellValue();
			break;
		default:
			break;
		}
		return value;
	}

	CellType getValueType(XSSFCell cell) {
		// For a formula cell, returns the type of its last computed result, so formulas are read
		// as the values stored in the file.
		return cell.getCellTypeEnum() == CellType.FORMULA ? cell.getCachedFormulaResultTypeEnum() : cell.getCellTypeEnum();
	}

	Object getSwapedValue(List<ValueMapMeta> swapMaps, XSSFCell cell) {
		Object value = null;
		// Numeric cells are compared by their formatted display text, so a cell showing 1 matches
		// label "1" rather than "1.0"; other cells are read as strings.
		CharSequence strValue = cell.getCellTypeEnum() == CellType.NUMERIC ? new DataFormatter().formatCellValue(cell)
				: cell.getStringCellValue();
		// The first matching label wins; no match leaves null.
		for (ValueMapMeta meta : swapMaps) {
			if (StringUtils.equals(meta.getLabel(), strValue)) {
				value = meta.getValue();
				break;
			}
		}
		return value;
	}

	Map<String, Integer> initializeExcelColumn2IndexMap(XSSFRow metaRow) {
		Map<String, Integer> excelColumn2IndexMap = new HashMap<>();
		if (metaRow != null) {
			// getLastCellNum is one past the last index, so every header cell is visited;
			// duplicate header text keeps the rightmost column.
			for (int columnIndex = 0; columnIndex < metaRow.getLastCellNum(); columnIndex++) {
				XSSFCell cell = metaRow.getCell(columnIndex);
				// Blank header cells are not mapped.
				if (cell != null && StringUtil.isNotBlank(cell.getStringCellValue())) {
					excelColumn2IndexMap.put(cell.getStringCellValue(), columnIndex);
				}
			}
		}
		return excelColumn2IndexMap;
	}

	int getExcelColumnIndexByEntityFieldName(Map<String, Integer> excelColumn2IndexMap,
			PropertyMapMeta propertyMapMeta, String sheetName) {
		// Headers are matched to the property map's source name by exact text.
		Integer columnIndex = excelColumn2IndexMap.get(propertyMapMeta.getSourceName());
		if (columnIndex == null) {
			if (propertyMapMeta.getRequired()) {
				throw new BusinessException("无法在导入数据表的sheet页[{0}]中找到[{1}]列数据。", sheetName, propertyMapMeta.getSourceName());
			} else {
				return -1;
			}
		}
		return columnIndex;

	}


	<T> void checkValidation(T bean) {
		// Throws one BusinessException listing all violation messages when any constraint fails.
		List<String> errorMessages = validate(bean);
		if (CollectionUtil.isNotEmpty(errorMessages)) {
			throw new BusinessException("对象属性检查不通过[{0}]", JSON.toJSONString(errorMessages));
		}
	}

	public <T> boolean isValid(T bean) {
		// True only when no constraint is violated.
		return CollectionUtil.isEmpty(validate(bean));
	}

	public <T> List<String> validate(T bean) {
		List<String> message = new ArrayList<>();
		// A default validator factory is built on each call; every violation message is both
		// collected and logged.
		ValidatorFactory vf = Validation.buildDefaultValidatorFactory();
		Validator validator = vf.getValidator();
		Set<ConstraintViolation<T>> set = validator.validate(bean);
		for (ConstraintViolation<T> constraintViolation : set) {
			message.add(constraintViolation.getMessage());
			logger.error("值检查失败，原因是[{}]。", constraintViolation.getMessage());
		}
		return message;
	}

	@Override
	public void downloadTemplate(HttpServletResponse resp) throws IOException {
		// Streams the template workbook from the classpath to the response; the file name is
		// URL-encoded for the header.
		ClassPathResource res = new ClassPathResource(EXCEL_IMPORT_TEMPLATE_NAME);
		try (InputStream in = res.getInputStream()) {
			try (OutputStream out = resp.getOutputStream()) {
				// Headers are set before any byte is copied, so they are still sent.
				resp.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(EXCEL_IMPORT_TEMPLATE_NAME));
				resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				FileUtil.copy(in, out);
				out.flush();
			}
		}
	}

}
