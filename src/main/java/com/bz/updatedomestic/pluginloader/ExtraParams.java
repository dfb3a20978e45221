/*
 * Holds one static, publicly writable game ID string with a default value.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    public static String gameId = "110398";
}
