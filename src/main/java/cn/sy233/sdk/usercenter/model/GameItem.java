/*
 * A serializable item purchase with the game's order id, the item code and name, and an integer
 * price.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class GameItem implements Serializable {

    public String gameOrderId;

    public String itemCode;

    public String itemName;

    public int price;

}
