/*
 * Base callback with empty handlers, so subclasses override only what they need; the bean class is
 * read from the subclass's generic superclass.
 */
package com.cydavel.deliveryman.utils.httputils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 返回数据实现类
 */
public class HttpCallBack<T> implements HttpCallBackImpl<T> {

    @Override
    public void onSuccess(ResultBean<T> result) {

    }

    @Override
    public void onSuccess(String resultStr) {

    }

    @Override
    public void onFailure(String result) {

    }

    @Override
    public Class<T> getBeanType() {
        Class c = getClass();
        Type t = c.getGenericSuperclass();
        if (t instanceof ParameterizedType) {
            Type[] ps = ((ParameterizedType) t).getActualTypeArguments();
            return (Class<T>) ps[0];  //返回泛型参数的实际类型
        }
        // Direct instances end here: their superclass Object carries no type argument.
        return null;
    }

}
