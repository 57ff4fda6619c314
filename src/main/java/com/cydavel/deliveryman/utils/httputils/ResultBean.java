/*
 * Holds one result object of type T, null until setBean is called.
 */
package com.cydavel.deliveryman.utils.httputils;

public class ResultBean<T> {

    private T t;

    public void setBean(T t) {
        this.t = t;
    }

    public T getBean() {
        return t;
    }
}
