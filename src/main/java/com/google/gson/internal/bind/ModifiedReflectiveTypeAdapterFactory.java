/*
 * Keeps one field parser per thread in a ThreadLocal, so a parser set on one thread is never seen
 * on another; it must be set before parsing and removed afterwards.
 */
package com.google.gson.internal.bind;

/**
 * 持有当前线程绑定的字段解析器：AbstractAsyncRequest在解析一次响应前绑定请求给出的解析器，解析后清除
 */
public final class ModifiedReflectiveTypeAdapterFactory {

    private static final ThreadLocal<Object> sThreadBoundFieldParser = new ThreadLocal<Object>();

    public static void setThreadBoundFieldParser(Object fieldParser) {
        sThreadBoundFieldParser.set(fieldParser);
    }

    public static void clearThreadBoundFieldParser() {
        sThreadBoundFieldParser.remove();
    }
}
