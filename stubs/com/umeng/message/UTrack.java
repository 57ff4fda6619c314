// Stand-in for the push service SDK (its cloud cannot be had here): the alias callback.
package com.umeng.message;

public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
