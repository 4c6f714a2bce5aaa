package net.taldano.altitude.bean;

/**
 * One entry of the "me" menu: a drawable id and a label.
 */
public class SetBean {
    public int iconId;
    public String menuName;

    public SetBean() {
    }

    public SetBean(int iconId, String menuName) {
        this.iconId = iconId;
        this.menuName = menuName;
    }
}
