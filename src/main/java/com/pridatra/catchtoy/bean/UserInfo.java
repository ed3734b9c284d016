/*
 * Holder of a user id, filled from stored JSON by UserManager.getUser.
 */
package com.pridatra.catchtoy.bean;

public class UserInfo {
    public String id;
}
