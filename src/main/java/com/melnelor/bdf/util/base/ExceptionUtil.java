package com.melnelor.bdf.util.base;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {

    /**
     * @return the printed stack trace of the throwable
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Causes and suppressed exceptions are included; a null throwable throws
        // NullPointerException.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}
