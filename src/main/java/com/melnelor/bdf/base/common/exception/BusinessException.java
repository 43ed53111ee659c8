/*
 * Unchecked exception. The one-string constructor keeps its message literal. The others run the
 * pattern through MessageFormat, so quotes and braces in those patterns follow MessageFormat
 * rules.
 */
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

/**
 * 业务异常，消息中的 {0}、{1} 占位符由参数按 {@link MessageFormat} 填充
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String pattern, Object... args) {
        super(MessageFormat.format(pattern, args));
    }

    public BusinessException(Throwable cause, String pattern, Object... args) {
        super(MessageFormat.format(pattern, args), cause);
    }

}
