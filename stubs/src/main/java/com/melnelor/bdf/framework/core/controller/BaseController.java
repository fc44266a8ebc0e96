// Stand-in for the bdf framework's BaseController: the answer a controller sends back on success.
package com.melnelor.bdf.framework.core.controller;

public class BaseController {

	protected String success() {
		return "success";
	}
}
