/*
 * JSON body of the order list endpoint; Gson fills payList from the key of the same name.
 */
package net.taldano.altitude.model;

import java.util.List;

import net.taldano.altitude.bean.PayListBean;

public class PayListResp {
    public List<PayListBean> payList;
}
