/*
 * JSON body of the user update and add endpoints, carrying the server's message.
 */
package net.taldano.altitude.model;

public class BaseResp {
    public String msg;
}
