/*
 * Unchecked wrapper for a cause whose fillInStackTrace override skips recording a stack trace.
 */
package com.sohu.android.plugin.utils;

public class RuntimeMalformedURLException extends RuntimeException{

    public RuntimeMalformedURLException(Throwable e) {
        super(e);
    }

    @Override
    public Throwable fillInStackTrace() {
        return null;
    }
}
