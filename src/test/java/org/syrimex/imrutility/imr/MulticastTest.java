/*
 * Tests ImRs that find each other over UDP multicast. Each Imr is started in a folder of its own,
 * with the same free UDP port and the same group address. The tests expect an IMRLocator to find
 * every running ImR, a locate to be answered through another ImR that holds the server, and a
 * replication master to copy registrations and deregistrations to another ImR.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syrimex.imrutility.imr.util.IMRLocator;
import org.syrimex.orb.ORB;

/**
 * Runs only in the test JVM's own network namespace (src/test/netns): no datagram leaves the machine.
 */
class MulticastTest
{
    /**
     * Passed as an argument starting with -D, so Imr.launch puts it into JAVA_OPTS and not onto
     * the command line.
     */
    private static final String group = "-Dsyrimex.imr.multicast_address=239.255.0.1";

    private static String udpPort()
        throws Exception
    {
        // Binding to port 0 lets the system pick a free port, which is read before the socket
        // closes and freed again.
        try( DatagramSocket socket = new DatagramSocket( 0 ) )
        {
            return String.valueOf( socket.getLocalPort() );
        }
    }

    private static Path mkdir( Path dir, String name )
        throws Exception
    {
        // Each ImR gets its own folder, so their IOR and output files do not clash.
        return Files.createDirectory( dir.resolve( name ) );
    }

    @Test
    void imrsFindEachOtherAndLocateThroughOneAnother( @TempDir Path dir )
        throws Exception
    {
        // One UDP port for every ImR in the test, so they share a channel.
        String udp = udpPort();
        try( Imr a = new Imr( mkdir( dir, "a" ), "-u", udp, group );
             Imr b = new Imr( mkdir( dir, "b" ), "-u", udp, group, "-s", "on" ) )
        {
            Properties props = new Properties();
            props.setProperty( "org.omg.CORBA.ORBClass", "org.syrimex.orb.ORB" );
            props.setProperty( "OAIAddr", "127.0.0.1" );
            props.setProperty( "syrimex.imr.udp_port", udp );
            props.setProperty( "syrimex.imr.multicast_address", "239.255.0.1" );
            // A separate client ORB set to the same port and group, because IMRLocator reads them
            // from its ORB.
            IMRLocator locator = new IMRLocator( (ORB)ORB.init( new String[0], props ) );
            locator.findIMRs();
            assertEquals( 2, locator.getIMRs().size() );
            for( org.omg.CORBA.Object imr : locator.getIMRs() )
            {
                // A ping through each reference shows that each ImR found can be reached.
                RepositoryHelper.narrow( imr ).ping( 0 );
            }

            b.register( "srvE", "poaE", 4007, new Imr.TestServer().ref );
            // The server is registered only with b, so a answers this locate through b.
            assertEquals( 4007, a.admin.locate( "srvE", new String[] { "poaE" } )[0].port );
        }
    }

    @Test
    void aLocateAsksTheOtherImRsUntilOneHoldsTheServer( @TempDir Path dir )
        throws Exception
    {
        String udp = udpPort();
        try( Imr a = new Imr( mkdir( dir, "a" ), "-u", udp, group, "-s", "on" );
             Imr b = new Imr( mkdir( dir, "b" ), "-u", udp, group, "-s", "on" );
             Imr c = new Imr( mkdir( dir, "c" ), "-u", udp, group, "-s", "on" ) )
        {
            Imr[] imrs = { a, b, c };
            for( int i = 0; i < imrs.length; i++ )
            {
                imrs[i].register( "srv" + i, "poa" + i, 4010 + i, new Imr.TestServer().ref );
            }
            //whichever other ImR answers first, each server is found through both
            for( int i = 0; i < imrs.length; i++ )
            {
                // j runs from 1, which skips the ImR that holds the server; (i + j) % 3 then gives
                // the other two.
                for( int j = 1; j < imrs.length; j++ )
                {
                    Imr other = imrs[( i + j ) % imrs.length];
                    assertEquals( 4010 + i, other.admin.locate( "srv" + i, new String[] { "poa" + i } )[0].port );
                }
            }
        }
    }

    @Test
    void aReplicationMasterCopiesRegistrations( @TempDir Path dir )
        throws Exception
    {
        String udp = udpPort();
        int port;
        // A free TCP port for the master's -p, so the check below can compare it with what the
        // master hands out.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        try( Imr master = new Imr( mkdir( dir, "a" ), "-u", udp, group, "-s", "on", "-p", String.valueOf( port ),
                                   "-Dsyrimex.imr.replication_master=on" );
             Imr copy = new Imr( mkdir( dir, "b" ), "-u", udp, group, "-s", "on" ) )
        {
            long id = master.register( "srvR", "poaR", 4008, new Imr.TestServer().ref );
            // The copy lists the server under the same id that the master gave it.
            assertEquals( id, copy.admin.listServers( Imr.impl( "srvR" ) )[0].id );
            //the server is given the endpoints of the ImR it registered with
            assertEquals( (short)port, master.endpoints[0].port );

            master.admin.deregisterPOA( id, new String[] { "poaR" } );
            // Deregistering on the master removes the copy's entry too.
            assertEquals( 0, copy.admin.listServers( Imr.impl( "srvR" ) ).length );
        }
    }
}
