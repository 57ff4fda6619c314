/*
 * Has only getters, so it can be filled only by reflective JSON parsing such as Gson's. A part
 * missing from the reply leaves its getter returning null, or 0 for code.
 */
package com.cydavel.deliveryman.module;

/**
 * 登录接口返回：{"data":{"token":…,"alias":…},"other":{"code":…,"message":…}}
 */
public class LoginBean {

    private Data data;
    private Other other;

    public Data getData() {
        return data;
    }

    public Other getOther() {
        return other;
    }

    public static class Data {
        private String token;
        private String alias;

        public String getToken() {
            return token;
        }

        public String getAlias() {
            return alias;
        }
    }

    public static class Other {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
