/*
 * Callbacks receive a wrapped bean or raw text, or a failure message.
 */
package com.cydavel.deliveryman.utils.httputils;

public interface HttpCallBackImpl<T> {

    void onSuccess(ResultBean<T> result);

    void onSuccess(String resultStr);

    void onFailure(String result);

    Class<T> getBeanType();

}
