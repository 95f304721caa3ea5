/*
 * Treats a string as empty when it is null or has zero length.
 */
package com.belvirio.download.util;

public class CommonUtils
{
    public static boolean isEmpty(String s)
    {
        if(s == null || s.length() <= 0)
        {
            return true;
        }
        return false;
    }

}
