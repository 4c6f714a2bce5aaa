package net.taldano.altitude.bean;

/**
 * One purchase record. status is 0 unpaid and 1 paid; paytotal is in fen (hundredths of a yuan),
 * as sent by createOrder; pay_time is empty while the order is unpaid.
 */
public class PayListBean {
    public String uid;
    public String orderid;
    public int status;
    public int paytotal;
    public String create_time;
    public String pay_time;
}
