/*
 * JSON body of the config endpoint, wrapping one ConfigBean under the key config.
 */
package net.taldano.altitude.model;

import net.taldano.altitude.bean.ConfigBean;

public class ConfigResp {
    public ConfigBean config;
}
