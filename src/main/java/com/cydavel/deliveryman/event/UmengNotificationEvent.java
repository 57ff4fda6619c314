package com.cydavel.deliveryman.event;

/**
 * 友盟集成推送event
 */
public class UmengNotificationEvent {

}
