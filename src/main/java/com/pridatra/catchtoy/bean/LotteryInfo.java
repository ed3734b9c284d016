/*
 * Holder of a code and an info text, readable only through getters.
 */
package com.pridatra.catchtoy.bean;

public class LotteryInfo {
    private int code;
    private String info;

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }
}
