/*
 * Tests the registration calls of RepositoryAdmin. The first test walks one server through
 * registerPOA, locate, the listings, ping, a repeat registration that keeps its id, and both ways
 * to deregister. The second expects a second server for a POA to be refused while the first still
 * answers, and accepted once it stops. The last expects registration of an unknown implementation
 * to fail when -s is not given.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.LongHolder;

class RegistrationTest
{
    @Test
    void aServerRegistersIsLocatedListedAndDeregistered( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir, "-s", "on" ) )
        {
            Imr.TestServer server = new Imr.TestServer();
            // The id goes in as 0, and registerPOA writes the id that the ImR assigns into the
            // holder.
            LongHolder lid = new LongHolder( 0 );
            Registration reg = new Registration();
            reg.reg( new RegistrationInfo( "srvA", new EndpointProfile[] { new EndpointProfile( "127.0.0.1", (short)4001 ) },
                                           server.ref ) );
            EndpointProfileSeqHolder imrEndpoints = new EndpointProfileSeqHolder();
            imr.admin.registerPOA( lid, new String[] { "poaA" }, reg, imrEndpoints );
            long id = lid.value;
            assertNotEquals( 0, id );
            // The ImR hands back its own endpoints: one, on the host that Imr.launch sets through
            // syrimex.imr.host.
            assertEquals( 1, imrEndpoints.value.length );
            assertEquals( "127.0.0.1", imrEndpoints.value[0].host );

            EndpointProfile[] found = imr.admin.locate( "srvA", new String[] { "poaA" } );
            assertEquals( 4001, found[0].port );
            ServerInfo[] servers = imr.admin.listServers( Imr.impl( "srvA" ) );
            assertEquals( id, servers[0].id );
            assertEquals( ServerState.ACTIVE, servers[0].state );
            // A POA is listed under the name implementation/POA.
            assertEquals( "srvA/poaA", imr.admin.listPOAs( id )[0].name );
            imr.admin.ping( id );

            Registration again = new Registration();
            // A repeat registration of the default branch, with the holder still holding the id,
            // keeps that id.
            again._default( true );
            imr.admin.registerPOA( lid, new String[] { "poaA" }, again, imrEndpoints );
            assertEquals( id, lid.value );

            imr.admin.deregisterPOA( id, new String[] { "poaA" } );
            // After deregisterPOA the POA can no longer be located, but the server stays listed
            // until deregisterAll.
            assertEquals( 0, imr.admin.locate( "srvA", new String[] { "poaA" } ).length );
            imr.admin.deregisterAll( id );
            assertEquals( 0, imr.admin.listServers( Imr.impl( "srvA" ) ).length );
            // deregisterAll of an id that is gone reports NotFound.
            assertThrows( NotFound.class, () -> imr.admin.deregisterAll( id ) );
        }
    }

    @Test
    void aSecondServerOfAPoaIsRefusedWhileTheFirstAnswers( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir, "-s", "on" ) )
        {
            Imr.TestServer first = new Imr.TestServer();
            imr.register( "srvA", "poaA", 4001, first.ref );
            Imr.TestServer second = new Imr.TestServer();
            // The first server still answers, so a second one for poaA is refused.
            assertThrows( ImplActive.class, () -> imr.register( "srvA", "poaA", 4002, second.ref ) );

            first.stop();
            // Once the first stops answering, the second takes poaA, and its id and port are what
            // the listing and locate return.
            long id = imr.register( "srvA", "poaA", 4002, second.ref );
            assertEquals( id, imr.admin.listServers( Imr.impl( "srvA" ) )[0].id );
            assertEquals( 4002, imr.admin.locate( "srvA", new String[] { "poaA" } )[0].port );
        }
    }

    @Test
    void withoutAutoRegistrationAnUnknownServerIsNotFound( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir ) )
        {
            Imr.TestServer server = new Imr.TestServer();
            // Without -s, a registration does not create the implementation, so an unknown one
            // gives NotFound.
            assertThrows( NotFound.class, () -> imr.register( "srvA", "poaA", 4001, server.ref ) );
        }
    }
}
