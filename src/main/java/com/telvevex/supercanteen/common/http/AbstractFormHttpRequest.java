/*
 * Switches the base request to GET with form encoding; subclasses still give the URI and the
 * parameters.
 */
package com.telvevex.supercanteen.common.http;

/**
 * 以GET方式发送的表单请求，参数由makeGetRequestParams给出
 *
 * @param <T> 返回值类型
 */
public abstract class AbstractFormHttpRequest<T> extends AbstractHttpRequest<T> {

    @Override
    protected String getHttpRequestMethod() {
        return "GET";
    }

    @Override
    protected String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
