/*
 * Holds the parsed menu list, which stays null until something assigns it.
 */
package cn.sy233.sdk.usercenter.model;

import java.util.List;

public class MenuParser {
    public List<MenuItem> menu;
}
