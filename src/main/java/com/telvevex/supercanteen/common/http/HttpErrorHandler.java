/*
 * Fills an ErrorContext the caller creates with an error code and a message for the user; the
 * caller reads both back from the context afterwards.
 */
package com.telvevex.supercanteen.common.http;

import org.apache.http.Header;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 将HTTP状态码或异常转换为错误码和提示消息
 */
public class HttpErrorHandler {

    public static void handleError(int statusCode, String responseBody, Throwable error, Header[] headers,
                                   ErrorContext context) {
        // The code is always the status code given, whichever branch picks the message.
        context.setErrorCode(statusCode);
        // No exception means the server did answer, so its body becomes the message.
        if (error == null) {
            // 业务错误：保留服务端的错误码与消息
            context.setErrorMessage(responseBody);
        } else if (error instanceof SocketTimeoutException) {
            context.setErrorMessage("网络连接超时，请稍后重试");
        } else if (error instanceof ConnectException || error instanceof UnknownHostException) {
            context.setErrorMessage("无法连接服务器，请检查网络");
        } else if (statusCode == 404) {
            context.setErrorMessage("请求的资源不存在");
        } else if (statusCode >= 500) {
            context.setErrorMessage("服务器繁忙，请稍后重试");
        } else {
            context.setErrorMessage("网络请求失败(" + statusCode + ")");
        }
    }

    public static void handleError(int statusCode, Throwable error, ErrorContext context) {
        // Short form for failures with no body or headers; with a null error the message becomes
        // null.
        handleError(statusCode, null, error, null, context);
    }

    public static class ErrorContext {
        private int mErrorCode;
        private String mErrorMessage;

        public int getErrorCode() {
            return mErrorCode;
        }

        public void setErrorCode(int errorCode) {
            mErrorCode = errorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }
    }
}
