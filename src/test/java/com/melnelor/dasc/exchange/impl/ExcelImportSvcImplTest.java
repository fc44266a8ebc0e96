/*
 * Drives the Excel import through the running Spring context, both over HTTP with MockMvc and by
 * calling the service bean directly. Each test builds a workbook in memory with row and turns it
 * into bytes with bytes, then posts or streams it. importedBy and assertImportFails count the
 * EmployeeSvc list before each import, because every test in the context shares that bean's list
 * and it only grows. The thrown exception carries only a generic message, so the failure causes
 * are read from captured standard output.
 */
package com.melnelor.dasc.exchange.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dasc.employee.Employee;
import com.melnelor.dasc.employee.EmployeeSvc;
import com.melnelor.dasc.exchange.ExchangeConfig;
import com.melnelor.dasc.exchange.PropertyMapMeta;
import com.melnelor.dasc.exchange.ReflectDataExchangeMeta;
import com.melnelor.dasc.exchange.SimpleDataExchangeMeta;
import com.melnelor.dasc.exchange.ValueMapMeta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The full context loads the service's real exchange configuration, which these tests rely on to
 * map the sheet 员工 onto Employee. The output capture extension supplies CapturedOutput as a test
 * parameter.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ExcelImportSvcImplTest {
	/**
	 * Source column headers in the order the first test writes them: name, birth date, age, in
	 * service, gender.
	 */
	static final Object[] HEADER = { "姓名", "出生日期", "年龄", "在职", "性别" };
	/**
	 * Builds the expected Date values and one date cell, and the text date in the first test uses
	 * the same pattern.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Autowired
	MockMvc mvc;
	@Autowired
	ExcelImportSvcImpl svc;
	@Autowired
	EmployeeSvc employeeSvc;

	/**
	 * Cells of different kinds feed the same columns: a real date, number and boolean in the first
	 * row, their text forms in the second, and blanks plus a numeric 0 in the third. Each is
	 * expected to reach the Employee as the matching Java type.
	 */
	@Test
	void importExcelDataHandsEachConvertedRowToTheConfiguredService() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("员工");
		row(sheet, HEADER);
		row(sheet, "张三", dateFormat.parse("1990-01-02"), 30, true, "男");
		row(sheet, "李四", "1985-06-07", 41, "true", "女");
		// The nulls leave blank cells, which are expected to give null properties, and the 0 in
		// the in-service column is expected to give false.
		row(sheet, "王五", null, null, 0, "男");
		// No exchange is configured for this sheet, and the count of three shows that its row is
		// not imported.
		row(wb.createSheet("备注"), "未配置的页");

		List<Employee> saved = importedBy(wb);
		assertEquals(3, saved.size());
		assertEquals("张三", saved.get(0).getName());
		assertEquals(dateFormat.parse("1990-01-02"), saved.get(0).getBirthday());
		assertEquals(30, saved.get(0).getAge());
		assertTrue(saved.get(0).getActive());
		// The configuration is expected to turn the gender labels into codes, 男 into M and 女 into
		// F.
		assertEquals("M", saved.get(0).getGender());
		assertEquals(dateFormat.parse("1985-06-07"), saved.get(1).getBirthday());
		assertTrue(saved.get(1).getActive());
		assertEquals("F", saved.get(1).getGender());
		assertNull(saved.get(2).getBirthday());
		assertNull(saved.get(2).getAge());
		assertFalse(saved.get(2).getActive());
	}

	@Test
	void importReadsPastAnEmptyRowAndAHeaderGapTakingFormulaResultsAndNumbersWrittenAsText() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("员工");
		row(sheet, "姓名", null, "年龄", "在职");
		// Removing this header cell leaves column 1 with no header at all, yet the age and
		// in-service headers after the gap must still be found.
		sheet.getRow(0).removeCell(sheet.getRow(0).getCell(1));
		// The nulls create blank cells at columns 0 and 3, so the next two lines can turn them
		// into formulas.
		row(sheet, null, null, "41", null);
		sheet.getRow(1).getCell(0).setCellFormula("\"张\"&\"三\"");
		sheet.getRow(1).getCell(3).setCellFormula("1<2");
		// Stores each formula's computed result in its cell: a string for the join and TRUE for
		// the comparison. The import is expected to read these results, not the formula text.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		// This skips row index 2 and leaves an absent row between the two data rows. The row
		// helper could not do this, since it appends at the physical row count.
		sheet.createRow(3).createCell(0).setCellValue("李四");

		List<Employee> saved = importedBy(wb);
		assertEquals(2, saved.size());
		assertEquals("张三", saved.get(0).getName());
		// The age was written as the text 41 and is expected back as the Integer 41.
		assertEquals(41, saved.get(0).getAge());
		assertTrue(saved.get(0).getActive());
		assertEquals("李四", saved.get(1).getName());
	}

	@Test
	void valueMapsMatchANumericCellAndARequiredOneMustFindItsLabel() throws Exception {
		ValueMapMeta one = new ValueMapMeta();
		// The label is text, while the cell below holds the number 1.0, so the expected M shows
		// the numeric cell is compared as 1.
		one.setLabel("1");
		one.setValue("M");
		PropertyMapMeta prop = new PropertyMapMeta();
		prop.setSourceName("性别");
		prop.setRequired(true);
		prop.setValueMaps(List.of(one));
		// There is no header row here, because the column map passed below states directly that 性别
		// is column 0, so row 0 holds data.
		XSSFSheet sheet = new XSSFWorkbook().createSheet("员工");
		row(sheet, 1);
		row(sheet, 2);
		assertEquals("M", svc.getExcelValue(prop, sheet.getRow(0), Map.of("性别", 0), "员工"));
		// The value 2 has no label and the mapping is required, so a BusinessException is expected
		// instead of a null.
		assertThrows(BusinessException.class, () -> svc.getExcelValue(prop, sheet.getRow(1), Map.of("性别", 0), "员工"));
	}

	@Test
	void downloadExcelTemplateHoldsTheConfiguredSheetsAndHeaders() throws Exception {
		// The attachment name is URL-encoded as UTF-8, so the header check compares against the
		// same encoding.
		byte[] body = mvc.perform(get("/exchange/downloadExcelTemplate")).andExpect(status().isOk())
				.andExpect(content().contentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
				.andExpect(header().string("Content-Disposition",
						"attachment;filename=" + URLEncoder.encode("数据导入模版.xlsx", "UTF-8")))
				.andReturn().getResponse().getContentAsByteArray();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(body))) {
			// Each configured exchange is expected to have a sheet named after its source. The
			// first row of that sheet lists the mapping source names in configuration order.
			for (ExchangeConfig conf : svc.getMigrationConf()) {
				List<String> header = new ArrayList<>();
				// Iterating a POI row visits only cells that exist, so a missing header cell would
				// shorten this list rather than add an empty entry.
				for (Cell cell : wb.getSheet(conf.getSource().getName()).getRow(0)) {
					header.add(cell.getStringCellValue());
				}
				assertEquals(conf.getPropertyMaps().stream().map(PropertyMapMeta::getSourceName)
						.collect(Collectors.toList()), header);
			}
		}
	}

	@Test
	void importFailsWithoutTheRequiredColumnOrOnABlankRequiredCell(CapturedOutput output) throws Exception {
		XSSFWorkbook noColumn = new XSSFWorkbook();
		row(noColumn.createSheet("员工"), "出生日期", "年龄");
		row(noColumn.getSheet("员工"), "1990-01-02", 30);
		// Without the 姓名 column, the logged cause names the sheet and the missing column.
		assertImportFails(noColumn, "无法在导入数据表的sheet页[员工]中找到[姓名]列数据。", output);

		// The captured output still holds the first failure's text, so the next check only needs
		// its own cause to appear somewhere in it.
		XSSFWorkbook blankCell = new XSSFWorkbook();
		row(blankCell.createSheet("员工"), HEADER);
		row(blankCell.getSheet("员工"), null, "1990-01-02", 30, true, "男");
		// The blank name sits at row index 1 and column index 0. The cause counts them from 1 as
		// row 2 and column 1, and names the target property.
		assertImportFails(blankCell, "未找到实体必要属性[name]对应的值，无法导入,数据位于excel表中的第[2]行[1]列。", output);
	}

	@Test
	void validateExchangeRefusesAConfigurationBreakingTheNotNullRules() {
		ExchangeConfig conf = new ExchangeConfig();
		conf.setSource(new SimpleDataExchangeMeta());
		conf.setTarget(new ReflectDataExchangeMeta());
		PropertyMapMeta prop = new PropertyMapMeta();
		// An empty ValueMapMeta checks that validation reaches into each property map's value
		// maps.
		prop.setValueMaps(List.of(new ValueMapMeta()));
		conf.setPropertyMaps(List.of(prop));
		// One exception is expected to carry the violations from the source, the target, the
		// property map and the value map together.
		String message = assertThrows(BusinessException.class, () -> svc.validateExchange(conf)).getMessage();
		// Only a subset is asserted: the null source and target property names also break their
		// @NotNull rules.
		for (String expected : new String[] { "数据交换配置:数据名称不可以为空", "数据交换配置:调用数据获取或存储的服务类不可以为空",
				"属性映射配置：属性类型不可以为空", "内容标签转换配置：数据标签配置内容不可以为空" }) {
			assertTrue(message.contains(expected), expected);
		}
	}

	/**
	 * Returns only the employees that this request saved by slicing the shared list from the size
	 * taken before. This relies on saves being appended in row order.
	 */
	List<Employee> importedBy(XSSFWorkbook wb) throws Exception {
		int before = employeeSvc.getEmployees().size();
		mvc.perform(multipart("/exchange/importExcelData").file(new MockMultipartFile("file", bytes(wb))))
				.andExpect(status().isOk()).andExpect(content().string("success"));
		return employeeSvc.getEmployees().subList(before, employeeSvc.getEmployees().size());
	}

	/**
	 * Calls the service directly with a stream and expects the generic message 数据导入失败. The
	 * specific cause is checked in the captured output, and the unchanged count shows that nothing
	 * was saved.
	 */
	void assertImportFails(XSSFWorkbook wb, String cause, CapturedOutput output) throws IOException {
		int before = employeeSvc.getEmployees().size();
		byte[] xlsx = bytes(wb);
		BusinessException e = assertThrows(BusinessException.class,
				() -> svc.importExcelData(new ByteArrayInputStream(xlsx)));
		assertEquals("数据导入失败", e.getMessage());
		assertTrue(output.getOut().contains(cause), cause);
		assertEquals(before, employeeSvc.getEmployees().size());
	}

	/**
	 * Appends one row with one cell per value. A null or an unlisted type leaves a blank cell
	 * rather than no cell, and numbers are stored as doubles, the form POI numeric cells hold.
	 */
	static void row(XSSFSheet sheet, Object... values) {
		// The physical row count is the next index only while rows run from 0 with no gaps.
		XSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int index = 0; index < values.length; index++) {
			XSSFCell cell = row.createCell(index);
			Object value = values[index];
			if (value instanceof String) {
				cell.setCellValue((String) value);
			} else if (value instanceof Date) {
				cell.setCellValue((Date) value);
			} else if (value instanceof Number) {
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				cell.setCellValue((Boolean) value);
			}
		}
	}

	/**
	 * Serialises the workbook into the xlsx bytes that the upload and the direct service call
	 * read.
	 */
	static byte[] bytes(XSSFWorkbook wb) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			wb.write(out);
			return out.toByteArray();
		}
	}
}
