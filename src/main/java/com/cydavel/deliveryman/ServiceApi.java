package com.cydavel.deliveryman;

public class ServiceApi {

    public static String HEADAPI = "http://www.delivery-mall.example";
}
