/*
 * Menu entry kinds, each carrying a fixed int code from 1001 to 1006 that getValue returns.
 */
package com.privirex.bizcloud.helper;

public enum NavigationMenuType {
    NOR(1001),
    FOLDER(1002),
    COMMAND (1003),
    DIV (1004),
    SUBFOLDER (1005),
    SUBCOMMAND (1006);

    private final int value;

    NavigationMenuType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
