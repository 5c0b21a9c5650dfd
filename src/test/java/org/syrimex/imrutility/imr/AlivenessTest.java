/*
 * Tests the aliveness policy chosen with -a and the heartbeat set with -t. Going by the tests, 0
 * drops servers whose pings fail, 1 drops a dead server when a locate reaches it, and 2 drops a
 * server that neither pings the ImR nor answers. TestServer.stop makes a registered server stop
 * answering. The last test checks that bad -a values and a missing heartbeat are reported.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlivenessTest
{
    private static int servers( Imr imr, String impl )
        throws Exception
    {
        // Counts the servers still registered under the implementation.
        return imr.admin.listServers( Imr.impl( impl ) ).length;
    }

    @Test
    void pingDropsAServerThatStopsAnswering( @TempDir Path dir )
        throws Exception
    {
        // -s on lets register create implementations that were never added, and -t 500 sets the
        // heartbeat that PING needs.
        try( Imr imr = new Imr( dir, "-s", "on", "-a", "0", "-t", "500" ) )
        {
            Imr.TestServer dying = new Imr.TestServer();
            imr.register( "srvA", "poaA", 4001, dying.ref );
            imr.register( "srvB", "poaB", 4002, new Imr.TestServer().ref );
            dying.stop();
            // The wait spans several heartbeats of 500, so the ImR has had time to ping the
            // stopped server and drop it.
            Thread.sleep( 2000 );
            assertEquals( 0, servers( imr, "srvA" ) );
            assertEquals( 0, imr.admin.locate( "srvA", new String[] { "poaA" } ).length );
            // The server that still answers is kept.
            assertEquals( 1, servers( imr, "srvB" ) );
        }
    }

    @Test
    void onLookupDropsADeadServerWhenLocated( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir, "-s", "on", "-a", "1" ) )
        {
            Imr.TestServer dying = new Imr.TestServer();
            imr.register( "srvA", "poaA", 4001, dying.ref );
            dying.stop();
            // With policy 1 nothing is checked in the background, so the dead server stays listed
            // until a locate reaches it.
            assertEquals( 1, servers( imr, "srvA" ) );
            assertEquals( 0, imr.admin.locate( "srvA", new String[] { "poaA" } ).length );
            assertEquals( 0, servers( imr, "srvA" ) );
        }
    }

    @Test
    void onExpiryDropsAServerThatNeitherPingsNorAnswers( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir, "-s", "on", "-a", "2", "-t", "500" ) )
        {
            // A server that deregisters itself leaves the expiry checks going
            imr.admin.deregisterAll( imr.register( "srvD", "poaD", 4000, new Imr.TestServer().ref ) );
            // The wait lets the expiry checks run once the first server is gone.
            Thread.sleep( 1200 );

            Imr.TestServer quiet = new Imr.TestServer();
            Imr.TestServer pinging = new Imr.TestServer();
            imr.register( "srvA", "poaA", 4001, quiet.ref );
            long id = imr.register( "srvB", "poaB", 4002, pinging.ref );
            quiet.stop();
            pinging.stop();
            // srvB's server does not answer either, but its id pings the ImR every 150 for about
            // 2250 in all, which keeps it registered; srvA gets no pings and is dropped.
            for( int i = 0; i < 15; i++ )
            {
                imr.admin.ping( id );
                Thread.sleep( 150 );
            }
            assertEquals( 0, servers( imr, "srvA" ) );
            assertEquals( 1, servers( imr, "srvB" ) );
        }
    }

    @Test
    void theAlivenessOptionIsChecked( @TempDir Path dir )
        throws Exception
    {
        String ior = dir.resolve( "imr.ior" ).toString();
        // PING without a heartbeat ends the ImR with exit code 1.
        assertEquals( 1, Imr.run( dir, "-a", "0", "-i", ior ) );
        assertTrue( Imr.output( dir ).contains( "AlivenessPolicy is PING but heartbeat is not set" ) );

        // A value that is not a number prints the parse error and the usage text, and ends with
        // exit code 0.
        assertEquals( 0, Imr.run( dir, "-a", "x", "-i", ior ) );
        assertTrue( Imr.output( dir ).contains( "Failed to parse numeric argument. Was attempting to parse x" ) );
        assertTrue( Imr.output( dir ).contains( "Usage:" ) );

        // An out-of-range policy only warns: the ImR starts and falls back to NONE.
        try( Imr imr = new Imr( dir, "-a", "7" ) )
        {
            assertTrue( imr.output().contains( "Invalid aliveness policy value (should 0,1,2 or 3)" ) );
            assertEquals( AlivenessPolicy.NONE, imr.admin.aliveness() );
        }
    }
}
