/*
 * Checks the banner printed by BuildVersion.main by capturing standard output in a byte buffer.
 */
package org.syrimex.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BuildVersionTest
{
    @Test
    void printsTheBanner()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes ) );
        try
        {
            BuildVersion.main( new String[0] );
        }
        finally
        {
            // Restoring System.out in finally keeps later tests printing normally even if main
            // throws.
            System.setOut( out );
        }
        assertTrue( bytes.toString().startsWith( "SyriMex V2.3.1.0, 7-October-2011," ) );
        assertTrue( bytes.toString().contains( BuildVersion.buildNo ) );
    }
}
