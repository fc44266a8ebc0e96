/*
 * Declares the Excel import pipeline: load mapping configs, read a workbook sheet by sheet, turn
 * rows into JSON entities and pass each one to its target service, plus a template download.
 */
package com.melnelor.dasc.exchange.api;

import com.alibaba.fastjson.JSONObject;
import com.melnelor.dasc.exchange.ExchangeConfig;
import com.melnelor.dasc.exchange.PropertyMapMeta;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel数据导入服务
 */
public interface ExcelImportSvc {

	/**
	 * Returns every configured sheet-to-entity mapping.
	 */
	List<ExchangeConfig> getMigrationConf() throws IOException;

	/**
	 * Turns one row's JSON into the target entity and passes it to the configured service method;
	 * the reflective exceptions report lookup or invocation failures.
	 */
	void migrateSingleRecord(ExchangeConfig exchangeMeta, JSONObject entityJson) throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, InstantiationException;

	void importExcelData(InputStream input);

	void importExcelData(MultipartFile file) throws IOException;

	/**
	 * Imports every data row of one sheet with the given mapping.
	 */
	void importSheet(XSSFSheet sheet, ExchangeConfig exchangeMeta, String sheetName)
			throws ParseException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
			InstantiationException, IllegalAccessException;

	/**
	 * Builds one entity JSON from a row, keyed by target property names.
	 */
	JSONObject parseDataRow(List<PropertyMapMeta> propertyMapMetas, XSSFRow dataRow,
			Map<String, Integer> excelColumn2IndexMap, String sheetName) throws ParseException;

	/**
	 * Returns the converted value of one mapped cell.
	 */
	Object getExcelValue(PropertyMapMeta propMap, XSSFRow dataRow, Map<String, Integer> excelColumn2IndexMap,
			String sheetName) throws ParseException;

	/**
	 * Reads a cell as its plain Java value.
	 */
	Object getRealValue(XSSFCell cell);

	/**
	 * 下载模板
	 */
	void downloadTemplate(HttpServletResponse resp) throws IOException;

}
