package net.taldano.altitude.bean;

/**
 * Server config shared through BaseApplication.config. vip is 1 for a member; pay holds the
 * whole-yuan prices of the month, half-year and year plans; tips is the text under the plans; ad
 * selects the ad mode (0 none, 1 GDT, other TT); menu, when set, renames the first "me" entry.
 */
public class ConfigBean {
    public int vip;
    public int[] pay;
    public String tips;
    public int ad;
    public String menu;
}
