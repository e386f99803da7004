/*
 * A serializable bean for one transaction record, with private fields reached only through plain
 * getters and setters. It keeps the platform order number, the game's own order id, item and game
 * identity, quantity, time and total price. It also keeps a separate integer amount for each
 * currency used to pay. No accessor checks or converts its value, and gameName is the only string
 * that starts empty instead of null.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class TransactionRecordModel implements Serializable {

    private String txNumber;// 订单号

    private String icon;

    private String itemName; //物品名称

    private String gameOrderId;// 游戏订单号

    /**
     * Pay type and transaction type are raw integer codes; this class defines no constants for
     * them.
     */
    private int txPayType;// 支付类型

    private int txTypes; // 交易类型

    private String gameId;  //游戏id

    /**
     * The total price is an integer, and nothing here ties it to amount or to the per-currency
     * fields.
     */
    private int txPrice; //总价格

    private String gameName="";

    private String itemId;

    //数量
    private int amount;

    //时间
    private String time;//交易时间

    //金额
    private int pMoney;// 平台币
    /**
     * Each per-currency amount, including pMoney above, is an independent integer; none is derived
     * from another or from txPrice.
     */
    private int mMoney;// 月卡
    private int yMoney;// 年卡
    private int vMoney;// V币
    private int pGameMoney;// 游戏币
    /**
     * A discount label stored as text, not a numeric rate.
     */
    private String txDiscount;//折扣名称
    private String txDesc;

    public String getTxNumber() {
        return txNumber;
    }

    public void setTxNumber(String txNumber) {
        this.txNumber = txNumber;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public int getTxPayType() {
        return txPayType;
    }

    public void setTxPayType(int txPayType) {
        this.txPayType = txPayType;
    }

    public int getTxTypes() {
        return txTypes;
    }

    public void setTxTypes(int txTypes) {
        this.txTypes = txTypes;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public int getTxPrice() {
        return txPrice;
    }

    public void setTxPrice(int txPrice) {
        this.txPrice = txPrice;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTxDiscount() {
        return txDiscount;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public void setTxDiscount(String txDiscount) {
        this.txDiscount = txDiscount;
    }

    /**
     * Accessor names keep the field's lowercase leading letter, as in getpGameMoney and setvMoney.
     */
    public int getpGameMoney() {
        return pGameMoney;
    }

    public void setpGameMoney(int pGameMoney) {
        this.pGameMoney = pGameMoney;
    }

    public int getvMoney() {
        return vMoney;
    }

    public void setvMoney(int vMoney) {
        this.vMoney = vMoney;
    }

    public int getyMoney() {
        return yMoney;
    }

    public void setyMoney(int yMoney) {
        this.yMoney = yMoney;
    }

    public int getmMoney() {
        return mMoney;
    }

    public void setmMoney(int mMoney) {
        this.mMoney = mMoney;
    }

    public int getpMoney() {
        return pMoney;
    }

    public void setpMoney(int pMoney) {
        this.pMoney = pMoney;
    }
}
