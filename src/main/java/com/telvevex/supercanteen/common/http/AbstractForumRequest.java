/*
 * Sends JSON like other JSON requests, but to the forum base URI read from application metadata
 * instead of the main server URI.
 */
package com.telvevex.supercanteen.common.http;

import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;

/**
 * 论坛请求，以JSON形式POST到app_forum_baseuri
 *
 * @param <T> 返回值类型
 */
public abstract class AbstractForumRequest<T> extends AbstractJsonHttpRequest<T> {

    @Override
    protected String getBaseUri() {
        return AppMetadata.getApplicationMetaData(Constants.APP_METADATA_FORUM_BASE_URI);
    }
}
