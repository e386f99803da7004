/*
 * A serializable menu entry with a name, target url, icon, description, sort order and id, plus
 * flags for built-in entries, new entries and guest access.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class MenuItem implements Serializable {
    /**
     * The argument order is name, url, isorgmenu, iconpath, description, id, sort, iscanguest;
     * isnew is not set here and stays false.
     */
    public MenuItem(String name, String url, boolean isorgmenu, String iconpath, String description, int id, int sort, boolean iscanguest) {
        this.name = name;
        this.url = url;
        this.isorgmenu = isorgmenu;
        this.iconpath = iconpath;
        this.description = description;
        this.sort = sort;
        this.id = id;
        this.iscanguest = iscanguest;
    }
    /**
     * Leaves name null and the other strings empty, so fields can be filled one by one afterward.
     */
    public MenuItem() {

    }
    public String name;
    public String url = "";
    public boolean isorgmenu;
    public String iconpath = "";
    public String description = "";
    public int sort;
    public int id;
    public boolean isnew = false;

    public boolean iscanguest=false;
}
