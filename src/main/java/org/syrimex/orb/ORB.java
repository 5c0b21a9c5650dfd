/*
 * Extends the GlassFish ORB to build the SyriMex configuration before the base ORB reads its
 * properties and to turn OAPort and OAIAddr into GlassFish settings. For callers outside GlassFish
 * it wraps the root POA in a proxy that adds getEndpoints.
 */
package org.syrimex.orb;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Properties;

import org.omg.CORBA.ORBPackage.InvalidName;
import org.syrimex.config.Configuration;
import org.syrimex.config.SyriMexConfiguration;
import org.syrimex.imrutility.imr.EndpointProfile;
import org.syrimex.poa.POA;

/**
 * The SyriMex ORB: GlassFish's ORB, taking the product's own settings
 * (OAPort, OAIAddr), keeping the SyriMex configuration and handing out the
 * SyriMex RootPOA.
 */
public class ORB
    extends com.sun.corba.ee.impl.orb.ORBImpl
{
    static
    {
        // Without it gmbal stops ORB.init on Java 17
        System.setProperty( "org.glassfish.gmbal.no.multipleUpperBoundsException", "true" );
    }

    /**
     * RETAIN_CLASS_REFERENCE is needed for getCallerClass, which throws without it.
     */
    private static final StackWalker stack = StackWalker.getInstance( StackWalker.Option.RETAIN_CLASS_REFERENCE );

    private Configuration configuration;
    private POA rootPOA;

    protected void set_parameters( String[] args, Properties props )
    {
        if( props == null )
        {
            props = new Properties();
        }
        // Built first so that getConfiguration works, and so that OAPort and OAIAddr may come from
        // system properties as well as from props.
        configuration = SyriMexConfiguration.getConfiguration( props, this, false );

        String port = configuration.getAttribute( "OAPort", null );
        // Without OAPort a free port is picked, so a persistent server port is always set.
        props.setProperty( "com.sun.corba.ee.POA.ORBPersistentServerPort",
                           port != null ? port : String.valueOf( freePort() ) );

        String host = configuration.getAttribute( "OAIAddr", null );
        if( host != null )
        {
            props.setProperty( "com.sun.corba.ee.ORBServerHost", host );
        }
        if( props.getProperty( "org.omg.CORBA.ORBServerId" ) == null )
        {
            props.setProperty( "org.omg.CORBA.ORBServerId", "1" );
        }
        // Called last, since the base ORB reads the properties set above.
        super.set_parameters( args, props );
    }

    private static int freePort()
    {
        // Port 0 lets the system choose a free port, which is read before the socket closes.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
        catch( IOException ex )
        {
            throw new org.omg.CORBA.INITIALIZE( "No free port: " + ex );
        }
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * Returns the SyriMex RootPOA for "RootPOA", the ORB's own reference otherwise.
     * GlassFish itself asks for its root POA by the same name and gets it as it is.
     */
    public synchronized org.omg.CORBA.Object resolve_initial_references( String name )
        throws InvalidName
    {
        final org.omg.CORBA.Object obj = super.resolve_initial_references( name );
        // The base lookup runs first so that an unknown name throws InvalidName; callers in
        // com.sun.corba packages get the plain POA.
        if( !name.equals( "RootPOA" ) || stack.getCallerClass().getName().startsWith( "com.sun.corba." ) )
        {
            return obj;
        }
        // Made once and cached under the method's lock; it forwards to the POA found on the first
        // call.
        if( rootPOA == null )
        {
            rootPOA = (POA)Proxy.newProxyInstance( POA.class.getClassLoader(), new Class[] { POA.class },
                (proxy, method, args) ->
                {
                    if( method.getName().equals( "getEndpoints" ) )
                    {
                        return getEndpoints();
                    }
                    try
                    {
                        return method.invoke( obj, args );
                    }
                    catch( InvocationTargetException ex )
                    {
                        // Unwrapped so that callers see the POA's own exception rather than the
                        // reflection wrapper.
                        throw ex.getCause();
                    }
                } );
        }
        return rootPOA;
    }

    private EndpointProfile[] getEndpoints()
    {
        String host = getORBData().getORBServerHost();
        return getTransportManager().getAcceptors().stream()
            .map( acceptor -> new EndpointProfile( host, (short)acceptor.getPort() ) )
            .toArray( EndpointProfile[]::new );
    }

    /**
     * Makes the object reachable as corbaloc::host:port/name.
     */
    public void addObjectKey( String name, String ior )
        throws InvalidName
    {
        // The stringified IOR is parsed into a reference and registered under the name as an
        // initial reference.
        register_initial_reference( name, string_to_object( ior ) );
    }
}
