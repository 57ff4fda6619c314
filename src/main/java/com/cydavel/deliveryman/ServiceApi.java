/*
 * Base URL placed in front of every server endpoint path the app calls.
 */
package com.cydavel.deliveryman;

public class ServiceApi {

    public static String HEADAPI = "https://www.delivery-mall.example";
}
