/*
 * Tests that the ImR data file keeps the registry across restarts. The first test expects
 * implementations and answering servers to survive a shutdown through RepositoryAdmin, and a
 * server that stopped answering meanwhile to be dropped. The second expects registrations that
 * happen all at once to reach the file without a save at the end. The third covers the backup
 * written on SIGTERM, starting empty with -n, and the refusal of -f and -n together.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest
{
    private static void addImpl( Imr imr, String name )
        throws Exception
    {
        imr.admin.addImpl( new ImplInfo( Imr.impl( name ), false, LoadBalancingPolicy.ROUND_ROBIN,
                                         ActivationMode.NORMAL ), null );
    }

    private static void shutdown( Imr imr )
        throws Exception
    {
        // The ImR must end on its own within ten seconds, not through close.
        imr.admin.shutdown( false );
        assertTrue( imr.process.waitFor( 10, TimeUnit.SECONDS ), "the ImR ends by itself" );
    }

    @Test
    void theDataFileKeepsImplementationsAndLiveServersAcrossARestart( @TempDir Path dir )
        throws Exception
    {
        String data = dir.resolve( "data.dat" ).toString();
        Imr.TestServer live = new Imr.TestServer();
        Imr.TestServer dead = new Imr.TestServer();
        long id;
        // -s on lets srvA and srvZ be created by their registrations.
        try( Imr imr = new Imr( dir, "-f", data, "-s", "on" ) )
        {
            addImpl( imr, "srvC" );
            id = imr.register( "srvA", "poaA", 4001, live.ref );
            imr.register( "srvZ", "poaZ", 4009, dead.ref );
            assertTrue( Files.exists( Path.of( data ) ) );
            shutdown( imr );
        }
        // The server is stopped only after the first ImR has ended, so only the restarted ImR sees
        // it dead.
        dead.stop();

        try( Imr imr = new Imr( dir, "-f", data ) )
        {
            // srvC plus the two implementations created by registration make three; srvZ stays
            // listed although its server does not.
            assertEquals( 3, imr.admin.listAllImpls().length );
            assertEquals( 4001, imr.admin.locate( "srvA", new String[] { "poaA" } )[0].port );
            assertEquals( id, imr.admin.listServers( Imr.impl( "srvA" ) )[0].id );
            // srvZ's server no longer answers, so it is not restored.
            assertEquals( 0, imr.admin.listServers( Imr.impl( "srvZ" ) ).length );
        }
    }

    @Test
    void registrationsMadeAtOnceAreSavedAsTheyHappen( @TempDir Path dir )
        throws Exception
    {
        // Without -f, both ImRs run in dir with the default data file, so the second is expected
        // to read what the first wrote.
        try( Imr imr = new Imr( dir ) )
        {
            imr.admin.addImpl( new ImplInfo( Imr.impl( "srvM" ), true, LoadBalancingPolicy.ROUND_ROBIN,
                                             ActivationMode.NORMAL ), null );
            imr.registerAtOnce( "srvM" );
            // The wait gives the ImR time to save the four registrations.
            Thread.sleep( 2000 );
            imr.process.destroyForcibly().waitFor(); // no save at the end
        }
        try( Imr imr = new Imr( dir ) )
        {
            assertEquals( 4, imr.admin.listServers( Imr.impl( "srvM" ) ).length );
        }
    }

    @Test
    void sigtermSavesABackupAndNewStartsEmpty( @TempDir Path dir )
        throws Exception
    {
        String data = dir.resolve( "data.dat" ).toString();
        String backup = dir.resolve( "backup.dat" ).toString();
        try( Imr imr = new Imr( dir, "-f", data, "-b", backup ) )
        {
            addImpl( imr, "srvC" );
        } // SIGTERM
        // The backup written on SIGTERM holds srvC.
        try( Imr imr = new Imr( dir, "-f", backup ) )
        {
            assertEquals( "srvC", imr.admin.listAllImpls()[0].name.impl() );
        }
        // With -n the ImR starts empty, even with a data file named through the property.
        try( Imr imr = new Imr( dir, "-n", "-Dsyrimex.imr.imr_data_file=" + data ) )
        {
            assertEquals( 0, imr.admin.listAllImpls().length );
        }
        try( Imr imr = new Imr( dir, "-f", data ) )
        {
            // After the -n run, the data file is expected to hold no implementation.
            assertEquals( 0, imr.admin.listAllImpls().length );
        }

        // Giving both -f and -n ends the ImR with exit code 0; the message depends on which option
        // comes first.
        assertEquals( 0, Imr.run( dir, "-f", data, "-n" ) );
        assertTrue( Imr.output( dir ).contains( "New file not appropriate if data file specified" ) );
        assertEquals( 0, Imr.run( dir, "-n", "-f", data ) );
        assertTrue( Imr.output( dir ).contains( "Data file name not appropriate if new file specified" ) );
    }
}
