package org.syrimex.imrutility.imr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.omg.CORBA.LongHolder;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Test support: starts an ImR as its users do (bin/imr, in a folder of its own)
 * and plays its callers with a client ORB of this test JVM.
 */
final class Imr
    implements AutoCloseable
{
    /**
     * One client ORB serves every test in this JVM. Its RootPOA is activated once, so TestServer
     * and TestActivator servants can receive calls from any ImR process.
     */
    static final ORB orb;
    static final POA poa;

    static
    {
        Properties props = new Properties();
        props.setProperty( "org.omg.CORBA.ORBClass", "org.syrimex.orb.ORB" );
        props.setProperty( "OAIAddr", "127.0.0.1" );
        orb = ORB.init( new String[0], props );
        try
        {
            poa = POAHelper.narrow( orb.resolve_initial_references( "RootPOA" ) );
            poa.the_POAManager().activate();
        }
        catch( Exception ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    final Path            dir;
    final Process         process;
    final RepositoryAdmin admin;

    /**
     * Starts bin/imr in dir with args, -i dir/imr.ior added; an arg -Dname=value
     * goes to JAVA_OPTS.  Returns once the IOR file is written.
     */
    Imr( Path dir, String... args )
        throws Exception
    {
        this.dir = dir;
        Path ior = dir.resolve( "imr.ior" );
        // A file left over from an earlier ImR in the same folder would end the wait below too
        // early.
        Files.deleteIfExists( ior );
        process = launch( dir, add( args, "-i", ior.toString() ) );
        // The IOR counts as written only once it ends with a newline, so a half-written file is
        // never read. The wait gives up when the process dies or after about 300 × 100 ms, roughly
        // 30 s.
        for( int i = 0; !Files.exists( ior ) || !Files.readString( ior ).endsWith( "\n" ); i++ )
        {
            if( !process.isAlive() || i > 300 )
            {
                throw new IllegalStateException( "ImR did not start: " + output() );
            }
            Thread.sleep( 100 );
        }
        // trim drops the trailing newline before the string is parsed.
        admin = RepositoryAdminHelper.narrow( orb.string_to_object( Files.readString( ior ).trim() ) );
    }

    private static String[] add( String[] args, String... more )
    {
        List<String> all = new ArrayList<>( List.of( args ) );
        all.addAll( List.of( more ) );
        return all.toArray( new String[0] );
    }

    private static Process launch( Path dir, String... args )
        throws Exception
    {
        // bin/imr is resolved against the test JVM's working directory, while the ImR itself runs
        // in dir.
        List<String> command = new ArrayList<>( List.of( Paths.get( "bin/imr" ).toAbsolutePath().toString() ) );
        String javaOpts = "-Dsyrimex.imr.host=127.0.0.1";
        for( String arg : args )
        {
            if( arg.startsWith( "-D" ) )
            {
                javaOpts += " " + arg;
            }
            else
            {
                command.add( arg );
            }
        }
        // stdout and stderr both go to dir/out.txt, which each launch overwrites. output()
        // therefore shows only the last launch in dir.
        ProcessBuilder builder = new ProcessBuilder( command ).directory( dir.toFile() ).redirectErrorStream( true )
            .redirectOutput( dir.resolve( "out.txt" ).toFile() );
        builder.environment().put( "JAVA_OPTS", javaOpts );
        return builder.start();
    }

    /** Runs bin/imr in dir to its end and returns its exit code; output() has what it printed */
    static int run( Path dir, String... args )
        throws Exception
    {
        Process process = launch( dir, args );
        if( !process.waitFor( 30, TimeUnit.SECONDS ) )
        {
            process.destroyForcibly();
            throw new IllegalStateException( "bin/imr did not end" );
        }
        return process.exitValue();
    }

    static String output( Path dir )
        throws Exception
    {
        return Files.readString( dir.resolve( "out.txt" ) );
    }

    String output()
        throws Exception
    {
        return output( dir );
    }

    /** Ends the ImR as SIGTERM does, and waits for its end */
    public void close()
        throws Exception
    {
        process.destroy();
        process.waitFor( 30, TimeUnit.SECONDS );
    }

    /** The endpoints that the last register got back */
    EndpointProfile[] endpoints;

    /** registerPOA of a new server of impl for one POA, with one endpoint on port; returns its id */
    long register( String impl, String poaName, int port, Server srv )
        throws Exception
    {
        // lid goes in as 0 and comes back holding the id the ImR assigned.
        LongHolder lid = new LongHolder( 0 );
        Registration reg = new Registration();
        // The port is cast to short. The ports these tests use, 4001 to 4010, fit.
        reg.reg( new RegistrationInfo( impl, new EndpointProfile[] { new EndpointProfile( "127.0.0.1", (short)port ) },
                                       srv ) );
        EndpointProfileSeqHolder imrEndpoints = new EndpointProfileSeqHolder();
        admin.registerPOA( lid, new String[] { poaName }, reg, imrEndpoints );
        endpoints = imrEndpoints.value;
        return lid.value;
    }

    /** register of four new servers of impl for poaL, on ports 4001 to 4004, all at once */
    void registerAtOnce( String impl )
        throws Exception
    {
        // The barrier holds each task until all four are ready, so the four registerPOA calls
        // reach the ImR together.
        CyclicBarrier atOnce = new CyclicBarrier( 4 );
        List<CompletableFuture<Long>> ids = new ArrayList<>();
        for( int port = 4001; port <= 4004; port++ )
        {
            int p = port;
            Server srv = new TestServer().ref;
            ids.add( CompletableFuture.supplyAsync( () ->
            {
                try
                {
                    atOnce.await();
                    return register( impl, "poaL", p, srv );
                }
                catch( Exception ex )
                {
                    // join below rethrows this, so a failed register fails the test.
                    throw new IllegalStateException( ex );
                }
            } ) );
        }
        ids.forEach( CompletableFuture::join );
    }

    static ServerName impl( String name )
    {
        ServerName sname = new ServerName();
        sname.impl( name );
        return sname;
    }

    /** A Server object as a registering server hands it in; stop() makes it stop answering */
    static final class TestServer
        extends ServerPOA
    {
        final Server ref;

        TestServer()
            throws Exception
        {
            // servant_to_reference activates the servant on the RootPOA.
            ref = ServerHelper.narrow( poa.servant_to_reference( this ) );
        }

        /**
         * Only answering matters here, so the body is empty.
         */
        public void ping( long id )
        {
        }

        void stop()
            throws Exception
        {
            // After deactivation, calls on ref fail while this ORB keeps running, which the ImR
            // sees as a dead server.
            poa.deactivate_object( poa.servant_to_id( this ) );
        }
    }
}
