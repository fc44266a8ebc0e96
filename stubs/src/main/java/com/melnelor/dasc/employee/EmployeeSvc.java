// Stand-in for the wider program's employee domain service: keeps saved employees in memory and logs them.
package com.melnelor.dasc.employee;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EmployeeSvc {
	Logger logger = LoggerFactory.getLogger(getClass());
	final List<Employee> employees = new CopyOnWriteArrayList<>();

	public void save(Employee employee) {
		employees.add(employee);
		logger.info("保存员工{}", JSON.toJSONString(employee));
	}

	public List<Employee> getEmployees() {
		return employees;
	}
}
