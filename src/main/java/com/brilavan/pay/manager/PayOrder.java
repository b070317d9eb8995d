/*
 * Holds one payment order's fields with defaults and converts the order to and from a string map.
 * The map constructor assigns recognised keys through the setters and puts any other key into
 * extras. toMap writes the standard fields and then copies extras over them. setPayResult also
 * rewrites reason for three failure codes, and applyChannel copies type and attribute from a
 * payment channel.
 */
package com.brilavan.pay.manager;

import java.util.HashMap;
import java.util.Map;

public class PayOrder {
    private int payTimes = 1;
    private int payType = 0;
    private int payAttribute = -1;
    private int payId = -1;
    private int payPrice = 0;//单位为分
    private String payCode = "";
    private String payDesc = "";
    /**
     * -4 is not one of the codes that setPayResult maps to a reason.
     */
    private int payResult = -4;
    private String tradeId = "";
    private String reason = "";
    private String reasonCode = "";
    private int giftCoinNum = 0;
    private float giftCoinPercent = 0.0f;
    private float discount = 1.0f;
    private String userData = "";// ""为默认值
    /**
     * Keys the map constructor does not recognise. getExtras returns this live map, so changes
     * made through it show up in toMap.
     */
    private HashMap<String, String> extras = new HashMap<>();

    public PayOrder() {
        super();
    }

    /**
     * HashMap iteration order is unspecified. So when the map holds both reason and a payResult of
     * -1, -2 or -3, which reason survives depends on that order.
     */
    public PayOrder(HashMap<String, String> metaMap) {
        super();
        for (Map.Entry<String, String> entry : metaMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with a null key or value are skipped, and the field keeps its default.
            if (key == null || value == null)
                continue;
            switch (key) {
                case "payId"://int
                    // A value that is not a valid number makes parseInt throw
                    // NumberFormatException out of the constructor, so no order is created.
                    setPayId(Integer.parseInt(value));
                    break;
                case "payCode"://String
                    setPayCode(value);
                    break;
                case "payDesc"://String
                    setPayDesc(value);
                    break;
                case "payPrice"://int
                    setPayPrice(Integer.parseInt(value));
                    break;
                case "payResult"://int
                    setPayResult(Integer.parseInt(value));
                    break;
                case "payTimes"://int
                    setPayTimes(Integer.parseInt(value));
                    break;
                case "payType"://int
                    setPayType(Integer.parseInt(value));
                    break;
                case "reason"://String
                    setReason(value);
                    break;
                case "reasonCode"://String
                    setReasonCode(value);
                    break;
                case "tradeId"://String
                    setTradeId(value);
                    break;
                // The lower-case key userdata here matches the key toMap writes.
                case "userdata"://String
                    setUserData(value);
                    break;
                case "giftCoinNum"://int
                    setGiftCoinNum(Integer.parseInt(value));
                    break;
                case "giftCoinPercent"://float
                    setGiftCoinPercent(Float.parseFloat(value));
                    break;
                case "discount"://float
                    setDiscount(Float.parseFloat(value));
                    break;
                // Any other key, payAttribute included, lands in extras.
                default:
                    extras.put(key, value);
                    break;
            }
        }
    }

    /**
     * Builds a new map through an anonymous HashMap subclass. payCode and reason go through
     * String.valueOf, so a null becomes the text "null", while payDesc, tradeId, reasonCode and
     * userdata are stored as held.
     */
    public static HashMap<String, String> toMap(final PayOrder order) {
        HashMap<String, String> m = new HashMap<String, String>() {{
            put("payTimes", String.valueOf(order.getPayTimes()));
            put("payType", String.valueOf(order.getPayType()));
            put("payAttribute", String.valueOf(order.getPayAttribute()));
            put("payId", String.valueOf(order.getPayId()));
            put("payPrice", String.valueOf(order.getPayPrice()));
            put("payCode", String.valueOf(order.getPayCode()));
            put("payDesc", order.getPayDesc());
            put("payResult", String.valueOf(order.getPayResult()));
            put("tradeId", order.getTradeId());
            put("reason", String.valueOf(order.getReason()));
            put("reasonCode", order.getReasonCode());
            put("giftCoinNum", String.valueOf(order.getGiftCoinNum()));
            put("giftCoinPercent", String.valueOf(order.getGiftCoinPercent()));
            put("discount", String.valueOf(order.getDiscount()));
            put("userdata", order.getUserData());
        }};
        HashMap<String, String> extras = order.getExtras();
        // Extras are copied after the standard keys, so an extras entry with the same name as one
        // of them, such as payAttribute, replaces its value. Null or empty keys and null values
        // are dropped.
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || key.equals("") || value == null)
                continue;
            m.put(key, value);
        }
        return m;
    }

    public void setPayTimes(int payTimes) {
        this.payTimes = payTimes;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    /**
     * Null is stored as an empty string, as in setReasonCode and setTradeId. setUserData,
     * setPayCode and setPayDesc keep null as given.
     */
    public void setReason(String reason) {
        if (reason == null) {
            reason = "";
        }
        this.reason = reason;
    }

    public void setReasonCode(String reasonCode) {
        if (reasonCode == null) {
            reasonCode = "";
        }
        this.reasonCode = reasonCode;
    }

    public void setTradeId(String tradeId) {
        if (tradeId == null) {
            tradeId = "";
        }
        this.tradeId = tradeId;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public float getDiscount() {
        return this.discount;
    }

    public int getGiftCoinNum() {
        return this.giftCoinNum;
    }

    public float getGiftCoinPercent() {
        return this.giftCoinPercent;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public HashMap<String, String> getExtras() {
        return extras;
    }

    public int getPayAttribute() {
        return payAttribute;
    }

    public String getPayCode() {
        return payCode;
    }

    public String getPayDesc() {
        return payDesc;
    }

    public int getPayId() {
        return payId;
    }

    public int getPayPrice() {
        return payPrice;
    }

    public int getPayResult() {
        return payResult;
    }

    public int getPayTimes() {
        return payTimes;
    }

    public int getPayType() {
        return payType;
    }

    public String getReason() {
        return reason;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getTradeId() {
        return tradeId;
    }

    public String getUserData() {
        return userData;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public void setGiftCoinNum(int giftCoinNum) {
        this.giftCoinNum = giftCoinNum;
    }

    public void setGiftCoinPercent(float giftCoinPercent) {
        this.giftCoinPercent = giftCoinPercent;
    }

    /**
     * Copies only type and attribute; price, id and result are left untouched.
     */
    public void applyChannel(AbstractPayChannel channel) {
        setPayType(channel.getPayType());
        setPayAttribute(channel.getPayAttribute());
    }

    public void setPayAttribute(int payAttribute) {
        this.payAttribute = payAttribute;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public void setPayDesc(String payDesc) {
        this.payDesc = payDesc;
    }

    public void setPayId(int payId) {
        this.payId = payId;
    }

    public void setPayPrice(int payPrice) {
        this.payPrice = payPrice;
    }

    /**
     * The codes -1, -2 and -3 overwrite reason with a fixed message; any other code leaves reason
     * as it was.
     */
    public void setPayResult(int payResult) {
        this.payResult = payResult;
        switch (payResult) {
            case -1:
                this.reason = "此价格的礼包已经卖完！请选择其他礼包！";
                break;
            case -2:
                this.reason = "支付正在初始化，请稍后再试!";
                break;
            case -3:
                this.reason = "计费信息获取错误，请选择其他礼包！";
                break;
        }
    }

}
