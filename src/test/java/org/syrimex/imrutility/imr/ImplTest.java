/*
 * Tests adding, listing and removing implementation records through RepositoryAdmin. An
 * implementation is named either by an implementation name (Imr.impl) or by a list of POAs, and
 * carries a multiples flag, a load-balancing policy and an activation mode. The tests expect a
 * duplicate add and removal of an unknown implementation to be refused, and removal to be refused
 * while a server of the implementation is registered. No Activator is handed in.
 */
package org.syrimex.imrutility.imr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImplTest
{
    @Test
    void implementationsAreAddedListedAndRemoved( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir ) )
        {
            imr.admin.addImpl( new ImplInfo( Imr.impl( "srvB" ), false, LoadBalancingPolicy.ROUND_ROBIN,
                                             ActivationMode.NORMAL ), null );
            ServerName poas = new ServerName();
            poas.poas( new String[] { "poaX", "poaY" } );
            // The second record is named by two POAs instead of an implementation name, and uses
            // the other settings.
            imr.admin.addImpl( new ImplInfo( poas, true, LoadBalancingPolicy.RANDOM, ActivationMode.MANUAL ), null );

            ImplInfo[] impls = imr.admin.listAllImpls();
            assertEquals( 2, impls.length );
            // The listing order is not relied on; the test takes a true discriminator to mark the
            // implementation-name branch of ServerName.
            ImplInfo srvB = impls[0].name.discriminator() ? impls[0] : impls[1];
            ImplInfo poaXY = impls[0].name.discriminator() ? impls[1] : impls[0];
            assertEquals( "srvB", srvB.name.impl() );
            assertFalse( srvB.multiples );
            assertEquals( LoadBalancingPolicy.ROUND_ROBIN, srvB.lbPolicy );
            assertEquals( ActivationMode.NORMAL, srvB.activation );
            assertArrayEquals( new String[] { "poaX", "poaY" }, poaXY.name.poas() );
            assertEquals( ActivationMode.MANUAL, poaXY.activation );

            // Removing by implementation name leaves the POA-named record in place.
            imr.admin.removeImpl( Imr.impl( "srvB" ), null );
            assertEquals( 1, imr.admin.listAllImpls().length );
        }
    }

    @Test
    void addingTwiceRemovingWhileRunningAndRemovingTwiceAreRefused( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir ) )
        {
            ImplInfo info = new ImplInfo( Imr.impl( "srvB" ), false, LoadBalancingPolicy.ROUND_ROBIN,
                                          ActivationMode.NORMAL );
            imr.admin.addImpl( info, null );
            // The refusal carries the name that was already registered.
            AlreadyRegistered twice = assertThrows( AlreadyRegistered.class, () -> imr.admin.addImpl( info, null ) );
            assertEquals( "srvB", twice.name.impl() );

            // The ImR runs without -s, so this registration works only because srvB was added just
            // before.
            long id = imr.register( "srvB", "poaB", 4001, new Imr.TestServer().ref );
            // Removal is refused while a server of the implementation is registered.
            assertThrows( ImplActive.class, () -> imr.admin.removeImpl( Imr.impl( "srvB" ), null ) );

            imr.admin.deregisterAll( id );
            imr.admin.removeImpl( Imr.impl( "srvB" ), null );
            assertEquals( 0, imr.admin.listAllImpls().length );
            // A second removal finds nothing.
            assertThrows( NotFound.class, () -> imr.admin.removeImpl( Imr.impl( "srvB" ), null ) );
        }
    }

    @Test
    void anImplementationNamedByPOAsIsRemovedOnceItsServersDeregistered( @TempDir Path dir )
        throws Exception
    {
        try( Imr imr = new Imr( dir ) )
        {
            ServerName poas = new ServerName();
            poas.poas( new String[] { "poaX" } );
            imr.admin.addImpl( new ImplInfo( poas, false, LoadBalancingPolicy.ROUND_ROBIN, ActivationMode.NORMAL ),
                               null );
            // The empty implementation name leaves poaX to match the POA-named record.
            long id = imr.register( "", "poaX", 4001, new Imr.TestServer().ref );
            assertThrows( ImplActive.class, () -> imr.admin.removeImpl( poas, null ) );

            imr.admin.deregisterAll( id );
            imr.admin.removeImpl( poas, null );
            assertEquals( 0, imr.admin.listAllImpls().length );
        }
    }
}
