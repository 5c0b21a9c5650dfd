/*
 * Tests how the ImR picks among several servers of an implementation that allows multiples. Round
 * robin is expected to alternate, and to give each of four servers that register at the same
 * moment a turn. Random is expected to reach both servers of a pair, and with -a 1 to drop a dead
 * server that a locate picks and answer with the live one instead.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadBalancingTest
{
    /**
     * The one POA that every server in these tests registers, as Imr.registerAtOnce does.
     */
    private static final String[] poaL = { "poaL" };

    /** Two servers of an implementation that allows multiples; the second's id is returned */
    private static long twoServers( Imr imr, LoadBalancingPolicy policy, Imr.TestServer first )
        throws Exception
    {
        // Multiples is on, so the second registration for poaL is added instead of being refused.
        imr.admin.addImpl( new ImplInfo( Imr.impl( "srvL" ), true, policy, ActivationMode.NORMAL ), null );
        imr.register( "srvL", "poaL", 4001, first.ref );
        return imr.register( "srvL", "poaL", 4002, new Imr.TestServer().ref );
    }

    @Test
    void roundRobinAlternatesBetweenTheServers( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir ) )
        {
            twoServers( imr, LoadBalancingPolicy.ROUND_ROBIN, new Imr.TestServer() );
            assertEquals( 2, imr.admin.listServers( Imr.impl( "srvL" ) ).length );

            // Each locate must give a port other than the one before; with two servers that means
            // 4001, 4002, 4001 and so on.
            int previous = imr.admin.locate( "srvL", poaL )[0].port;
            for( int i = 0; i < 3; i++ )
            {
                int port = imr.admin.locate( "srvL", poaL )[0].port;
                assertNotEquals( previous, port );
                previous = port;
            }
        }
    }

    @Test
    void serversRegisteringAtOnceEachTakeATurn( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir ) )
        {
            // A fresh implementation in each of ten rounds repeats the race of simultaneous
            // registrations, whose order can differ from run to run.
            for( int round = 0; round < 10; round++ )
            {
                String impl = "srvL" + round;
                imr.admin.addImpl( new ImplInfo( Imr.impl( impl ), true, LoadBalancingPolicy.ROUND_ROBIN,
                                                 ActivationMode.NORMAL ), null );
                imr.registerAtOnce( impl );
                assertEquals( 4, imr.admin.listServers( Imr.impl( impl ) ).length );

                Set<Integer> ports = new HashSet<>();
                // Four locates over four servers give four different ports only if each server
                // gets exactly one turn.
                for( int i = 0; i < 4; i++ )
                {
                    ports.add( (int)imr.admin.locate( impl, poaL )[0].port );
                }
                assertEquals( Set.of( 4001, 4002, 4003, 4004 ), ports );
            }
        }
    }

    @Test
    void randomReachesBothAndOnLookupDropsADeadOne( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir, "-a", "1" ) )
        {
            Imr.TestServer first = new Imr.TestServer();
            long second = twoServers( imr, LoadBalancingPolicy.RANDOM, first );

            Set<Integer> ports = new HashSet<>();
            // Forty random draws make it very unlikely that one of the two servers is never
            // picked.
            for( int i = 0; i < 40; i++ )
            {
                ports.add( (int)imr.admin.locate( "srvL", poaL )[0].port );
            }
            assertEquals( Set.of( 4001, 4002 ), ports );

            first.stop();
            for( int i = 0; i < 20; i++ ) // enough for the random choice to reach the dead one
            {
                assertEquals( 4002, imr.admin.locate( "srvL", poaL )[0].port );
            }
            // The dead server has been removed, and only the second one's id is left.
            ServerInfo[] servers = imr.admin.listServers( Imr.impl( "srvL" ) );
            assertEquals( 1, servers.length );
            assertEquals( second, servers[0].id );
        }
    }
}
