/*
 * Holds fixed build identification strings and, when run as a program, prints a product banner
 * with the versionInfo text appended.
 */
package org.syrimex.util;

public final class BuildVersion
{
    public static final String versionInfo = 
"\n       (Example Vendor Build V161214-14 (CVM Build with Security) )";
    
    public static final String buildNo = "V161214-14 (CVM Build with Security) ";

    public static void main( String[] args )
    {
        System.out.println("SyriMex V2.3.1.0, 7-October-2011,"
                           + "\n   (C) The SyriMex Project contributors, 1997-2011."
                           + BuildVersion.versionInfo);
    }
}
