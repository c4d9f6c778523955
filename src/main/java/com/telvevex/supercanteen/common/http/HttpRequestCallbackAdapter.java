/*
 * Gives empty bodies to every success callback, so a listener overrides only the result form it
 * expects; notifyError and notifyTimeout stay abstract and must be written.
 */
package com.telvevex.supercanteen.common.http;

import java.util.List;

/**
 * HttpRequestCallback的适配器，子类只需实现notifyError、notifyTimeout及关心的回调
 *
 * @param <T> 返回值类型
 */
public abstract class HttpRequestCallbackAdapter<T> implements AbstractAsyncRequest.HttpRequestCallback<T> {

    /**
     * A primitive result is ignored unless this is overridden.
     */
    @Override
    public void notifyPrimitiveResult(String message, T result) {
    }

    @Override
    public void notifySingleObject(T obj) {
    }

    @Override
    public void notifySingleObject(int position, T obj) {
    }

    @Override
    public void notifyObjectList(int page, int pageSize, int totalPages, int totalCount, List<T> objs) {
    }

    @Override
    public void notifyObjectList(int page, int pageSize, int totalPages, List<T> objs) {
    }

    @Override
    public void notifySuccess() {
    }
}
