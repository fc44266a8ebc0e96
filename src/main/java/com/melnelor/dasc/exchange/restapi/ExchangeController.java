/*
 * Exposes two HTTP endpoints that hand Excel work to the injected import service: a GET that
 * passes the servlet response for a template download, and a POST that passes the uploaded
 * multipart part named "file" for import.
 */
package com.melnelor.dasc.exchange.restapi;

import com.melnelor.bdf.framework.core.controller.BaseController;
import com.melnelor.dasc.exchange.api.ExcelImportSvc;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Api(tags = {"数据交换接口"})
public class ExchangeController extends BaseController {

    @Autowired
    ExcelImportSvc excelImportSvc;

    @RequestMapping(value = "/exchange/downloadExcelTemplate", method = RequestMethod.GET)
    public void downloadTemplate(HttpServletResponse resp) throws IOException {
        // The method returns void, so the client receives whatever the service writes into resp.
        excelImportSvc.downloadTemplate(resp);
    }

    @RequestMapping(value = "/exchange/importExcelData", method = RequestMethod.POST)
    public String importExcelData(@RequestParam("file") MultipartFile file) throws IOException {
        excelImportSvc.importExcelData(file);
        // Reached only when the import returns without throwing; an IOException propagates out
        // instead of returning success().
        return success();
    }
}
