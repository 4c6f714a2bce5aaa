package net.taldano.altitude.model;

/**
 * Answer of createOrder. The first seven fields are copied unchanged into the WeChat PayReq;
 * orderInfo is the signed order string handed to Alipay's PayTask.
 */
public class WXCodeResp {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String orderInfo;
}
