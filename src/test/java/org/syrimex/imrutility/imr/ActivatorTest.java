/*
 * Tests that the ImR drives an Activator handed in with an implementation. TestActivator plays
 * that Activator: it records each call the ImR makes on it, and when asked to start a server it
 * registers one for poaD on port 4005 through the shared Imr helper. The first test expects an
 * AUTOMATIC implementation's server to be started blocking, to be told it started, and then to be
 * located. The second expects a failing start and a NORMAL implementation to leave nothing to
 * locate, while both implementations stay listed.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivatorTest
{
    /** An Activator as its program hands it in: it has a server of the name register, or fails */
    static final class TestActivator
        extends ActivatorPOA
    {
        /**
         * The ImR that startServer registers the new server with.
         */
        final Imr        imr;
        /**
         * When true, startServer throws StartupFailed before it registers anything.
         */
        final boolean    fails;
        /**
         * Set by the ImR through id(long); the test reads it to see that an id was assigned.
         */
        long             id;
        /**
         * The recorded call data stay null or false until the ImR makes the matching call, which
         * is how the tests tell which calls happened.
         */
        String           startedName;
        boolean          blocking;
        String           serverStartedName;

        TestActivator( Imr imr, boolean fails )
        {
            this.imr   = imr;
            this.fails = fails;
        }

        public long id()
        {
            return id;
        }

        public void id( long id )
        {
            this.id = id;
        }

        public void startServer( ServerName name, boolean blocking )
            throws StartupFailed
        {
            // Recorded before the failure check, so a failing start still shows what was asked.
            startedName   = name.impl();
            this.blocking = blocking;
            if( fails )
            {
                throw new StartupFailed( "cannot start " + name.impl() );
            }
            try
            {
                // Port 4005 on poaD is the endpoint that anActivatorStartsAServerThatIsLocated
                // expects locate to return.
                imr.register( name.impl(), "poaD", 4005, new Imr.TestServer().ref );
            }
            catch( Exception ex )
            {
                // Any failure to register is reported as StartupFailed, the only exception
                // startServer declares.
                throw new StartupFailed( ex.toString() );
            }
        }

        public void serverStarted( ServerName name )
        {
            serverStartedName = name.impl();
        }

        Activator add( String impl, ActivationMode mode )
            throws Exception
        {
            // Activates this servant on the test JVM's shared POA and hands its reference in with
            // the implementation: multiples off, round robin, and the given activation mode.
            Activator ref = ActivatorHelper.narrow( Imr.poa.servant_to_reference( this ) );
            imr.admin.addImpl( new ImplInfo( Imr.impl( impl ), false, LoadBalancingPolicy.ROUND_ROBIN, mode ), ref );
            return ref;
        }
    }

    @Test
    void anActivatorStartsAServerThatIsLocated( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir, "-v", "1000" ) )
        {
            TestActivator activator = new TestActivator( imr, false );
            activator.add( "srvD", ActivationMode.AUTOMATIC );
            // A non-zero id shows the ImR called id(long) while adding the implementation.
            assertNotEquals( 0, activator.id );

            // Locating srvD gives the endpoint that startServer registered, so the start happened
            // during addImpl or locate.
            assertEquals( 4005, imr.admin.locate( "srvD", new String[] { "poaD" } )[0].port );
            assertEquals( "srvD", activator.startedName );
            assertTrue( activator.blocking );
            assertEquals( "srvD", activator.serverStartedName );
        }
    }

    @Test
    void aFailingActivatorAndANormalImplementationStartNothing( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir, "-v", "1000" ) )
        {
            TestActivator failing = new TestActivator( imr, true );
            failing.add( "srvF", ActivationMode.AUTOMATIC );
            assertEquals( 0, imr.admin.locate( "srvF", new String[] { "poaD" } ).length );
            // serverStarted is still called even though startServer threw.
            assertEquals( "srvF", failing.serverStartedName );

            TestActivator normal = new TestActivator( imr, false );
            normal.add( "srvN", ActivationMode.NORMAL );
            // A NORMAL implementation is not started on locate: nothing is found, and startServer
            // is never called.
            assertEquals( 0, imr.admin.locate( "srvN", new String[] { "poaD" } ).length );
            assertNull( normal.startedName );
            // Both implementations stay listed, including the one whose start failed.
            assertEquals( 2, imr.admin.listAllImpls().length );
        }
    }
}
