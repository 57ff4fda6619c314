// Stand-in for the push service SDK (its cloud cannot be had here): a message that reached the device.
package com.umeng.message.entity;

public class UMessage {

    public String title;
    public String text;
}
