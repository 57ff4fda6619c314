/*
 * A mutable holder for one device token, posted on the event bus to subscribers.
 */
package com.cydavel.deliveryman.event;

/**
 * 友盟推送注册成功后的device token
 */
public class UpdateUMengPushEvent {

    private String deviceToken;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
