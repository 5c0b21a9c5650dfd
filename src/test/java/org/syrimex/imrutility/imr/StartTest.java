/*
 * Tests repository start-up: one test starts it on a free port with a data file in a temporary
 * directory, adds an implementation through its admin object and reads it back via a corbaloc URL;
 * the other checks the usage text printed for a help flag and for an unknown option.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest
{
    static int freePort()
        throws Exception
    {
        // Port 0 lets the OS choose a free port; the socket closes on return, so the port is only
        // likely, not certain, to be free when the repository binds it.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
    }

    @Test
    void startsAndAnswersThroughItsIorFileAndCorbaloc( @TempDir Path dir )
        throws Exception
    {
        int port = freePort();
        try( Imr imr = new Imr( dir, "-p", String.valueOf( port ), "-f", dir.resolve( "imr.dat" ).toString() ) )
        {
            assertEquals( 0, imr.admin.listAllImpls().length );
            imr.admin.addImpl( new ImplInfo( Imr.impl( "viaIor" ), false, LoadBalancingPolicy.ROUND_ROBIN,
                                             ActivationMode.NORMAL ), null );

            // Reading back the implementation added above shows both handles reach the same
            // repository on the chosen port.
            RepositoryAdmin byCorbaloc = RepositoryAdminHelper.narrow(
                Imr.orb.string_to_object( "corbaloc::127.0.0.1:" + port + "/ImplementationRepository" ) );
            assertEquals( "viaIor", byCorbaloc.listAllImpls()[0].name.impl() );
        }
    }

    @Test
    void printsTheUsageForHelpAndForAnUnknownOption( @TempDir Path dir )
        throws Exception
    {
        assertEquals( 0, Imr.run( dir, "-h" ) );
        assertTrue( Imr.output( dir ).contains( "[ -p | --port ] <port number>" ) );

        // The exit code for an unknown option is not checked, only the printed message and usage.
        Imr.run( dir, "-x" );
        assertTrue( Imr.output( dir ).contains( "Unknown or missing arguments. Failed to parse at: -x" ) );
        assertTrue( Imr.output( dir ).contains( "Usage:" ) );
    }
}
