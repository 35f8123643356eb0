/*
 * Three static outcome flags; MainWin only ever sets them to true.
 */
package arp.com.adok;

/**
 * How the last ad went, for the host app to read after MainWin closes.
 */
public class VidAdverHandler {
    public static boolean IsShowCompelete = false;
    public static boolean IsClicked = false;
    public static boolean IsSkiped = false;
}
