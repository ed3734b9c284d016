/*
 * Holder of one RoomInfo.GoodsInfoBean, readable only through getGoodsArr.
 */
package com.pridatra.catchtoy.bean;

public class RoomListInfo {
    private RoomInfo.GoodsInfoBean goodsArr;

    public RoomInfo.GoodsInfoBean getGoodsArr() {
        return goodsArr;
    }
}
