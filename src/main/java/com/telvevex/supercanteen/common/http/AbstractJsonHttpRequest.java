/*
 * Builds the body by serializing the request object itself with Gson, so subclass fields go out
 * only when they are marked @Expose.
 */
package com.telvevex.supercanteen.common.http;

import com.google.gson.GsonBuilder;

/**
 * 以JSON形式POST到app_metadata_baseuri的请求，只发送带有@Expose注解的字段
 *
 * @param <T> 返回值类型
 */
public abstract class AbstractJsonHttpRequest<T> extends AbstractHttpRequest<T> {

    @Override
    protected String makeRequestParams() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }
}
