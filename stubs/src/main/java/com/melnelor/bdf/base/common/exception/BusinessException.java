// Stand-in for the bdf framework's BusinessException: the message is the pattern filled with the params.
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

public class BusinessException extends RuntimeException {

	public BusinessException(String message, Object... params) {
		super(MessageFormat.format(message, params));
	}
}
