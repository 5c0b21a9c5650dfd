/*
 * Runs an implementation repository as a CORBA servant. For each implementation and POA-name key
 * it keeps implementation records and the server instances currently running, with their endpoint
 * profiles, and answers locate requests with those endpoints. main turns command-line options into
 * ORB properties. The constructor loads persisted data, starts the writer and timer machinery,
 * activates the servant under IMRPOA, writes its IOR file and then blocks in orb.run. Registration
 * calls update runningPOAs, runningServers and activityTable, set writePending and wake the daemon
 * Write thread, which saves repData through FilePersistence. When locate finds nothing local it
 * asks other ImRs found by IMRLocator, then an Activator, while timer tasks drop servers that stop
 * answering pings.
 */
package org.syrimex.imrutility.imr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;
import org.syrimex.config.SyriMexConfiguration;
import org.syrimex.imrutility.imr.persistence.FilePersistence;
import org.syrimex.imrutility.imr.persistence.RepositoryData;
import org.syrimex.imrutility.imr.policy.LBPolicy;
import org.syrimex.imrutility.imr.util.IMRLocator;
import org.syrimex.imrutility.imr.util.MulticastEvent;
import org.syrimex.imrutility.imr.util.MulticastListener;
import org.syrimex.imrutility.imr.util.MulticastServer;
import org.syrimex.orb.CDRInputStream;
import org.syrimex.orb.CDROutputStream;
import org.syrimex.orb.ORB;
import org.syrimex.poa.POA;
import org.omg.CORBA.LongHolder;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * This is the core class of the Implementation Repository which will be started by the main
 * method.  Basically it is a CORBA object that implements the RepositoryAdmin operations
 * so that servers may register and unregister themselves, activators register an
 * autoactivate server, and clients attempt to locate a server.
 * <p>
 * In using the IMR the role of a server (which may be a client too) is as follows:
 * <ul>
 * <li>When the POA is created with EndpointProfiles (so that it may contact this IMR) and registers
 * with the IMR with particular POAS - it calls the RepositoryImpl registerPOA operation</li>
 * <li> When the client resolves the reference for the 'ImplementationRepository' it simply sends the
 * objectkey and object ID in the client IOR to this RepositoryImpl who is then able to return the
 * required EndpointProfiles.</li>
 * </ul>
 * <b>
 * Automatic Registration
 * </b>
 * <br>
 * The following properties affect servers that are not yet known to the IMR:
 * <ul>
 * <li><b>syrimex.imr.allow_auto_register</b>
 * Where this is set the ImR will register the POA using the supplied EndpointProfiles</li>
 * <li><b>syrimex.imr.activator.start_timeout</b>
 * The time the ImR waits for a server started by an Activator to register</li>
 * </ul></p>
 * <b>
 * Make up of a Server Description
 * </b>
 * <br>
 * The server is defined by the implementation name (as in syrimex.implname) and an array of POA
 * names.  While the POAs held in the array may be defined as a hierarchical structure (POAs sub-classing
 * other POAs) i.e. rootPOA/myPOA1/myPOA2, the POAs may also be unrelated e.g.sPOA1, sPOA2 and sPOA3.
 * In the first case the POAS array would be <rootPOA, myPOA1, myPOA2> and in the second case
 * <sPOA1, sPOA2, sPOA3>.  Note that we use
 * the term POA as opposed to FQPOAN because by referring to it as an FQPOAN (which includes
 * the implementation as the prefix) it may seem that we are talking about two components rather
 * than one.
 * </p>
 * <p>
 * In registering a POA with the IMR, if the IMR already holds an ImplRecord associated with this
 * implementation name then the server is assumed to 'belong' to this implementation.  If an ImplRecord
 * is not held and automatic registration is allowed the server is registered as a new server.
 * </p>
 */
@SuppressWarnings("unchecked")
public class RepositoryImpl
    extends RepositoryAdminPOA
    implements MulticastListener
{
    /**
     * Persistent view of implementations, POA records, servers and activators. It is replaced by
     * persistence.read() on load, or created empty for a new file. Each change is followed by
     * setting writePending and waking writeThread.
     */
    protected RepositoryData  repData        = null;
    /**
     * Static so that main can create and assign it before the constructor runs; init relies on it
     * while reloading stored server and activator references.
     */
    protected static ORB orb                 = null;
    /**
     * Set by checkArgs from -i or from syrimex.imr.ior_file; the constructor writes the
     * stringified reference of this repository to this path.
     */
    protected static String iorfile          = null;
    /**
     * Set by -n in checkArgs; when true, init starts from an empty RepositoryData instead of
     * reading the data file.
     */
    protected static boolean newFile         = false;
    /**
     * Maps a server id (Long) to the time in milliseconds when that server was last seen.
     * Registration, ping() and PingTask refresh it, ActivityTask and PingTask remove entries, and
     * getServerState only tests whether the id is present.
     */
    protected HashMap activityTable          = new HashMap();
    /**
     * In milliseconds; overwritten in init from syrimex.imr.active_server_timeout under ON_EXPIRY.
     * It is both the ActivityTask period and its expiry threshold.
     */
    private   int     activeTimeout          = 120000;    //Two minutes
    /**
     * When false, registerPOA rejects servers whose implementation has no ImplRecord; when true,
     * such servers are recorded with default policy and mode.
     */
    private   boolean allowAuto              = false;
    /**
     * When true, locate and applyLoadBalancing ping the chosen server before returning its
     * endpoints; aliveness(ON_LOOKUP) switches it on.
     */
    private   boolean checkAlive             = false;
    /**
     * Cleared only for the duration of imrLocateRequest, so a locate forwarded from another ImR is
     * not forwarded again.
     */
    private   boolean checkOtherImRs         = true;
    private   AlivenessPolicy aliveness;
    private long      id;
    private MulticastServer ms;
    /**
     * Activator id to Activator reference, filled by addImpl and populateActivators; startProcess
     * looks activators up by ImplRecord.activatorID.
     */
    private final HashMap activators         = new HashMap();
    /**
     * Server id to RunningServer. An id stays here until deregisterAll, even after deregisterPOA
     * removes one of its POAs.
     */
    private final HashMap runningServers     = new HashMap();
    /**
     * POANameKey to an ArrayList of RunningPOA; the list holds more than one entry only when the
     * implementation record allows multiples.
     */
    private final HashMap runningPOAs        = new HashMap();
    private Timer     timer;
    /**
     * Guards against scheduling a second PingTask when aliveness is set to PING again.
     */
    private boolean   pinging                = false;
    /**
     * Period in milliseconds for PingTask; PING policy requires a non-zero value.
     */
    private int       heartbeat;
    /**
     * Zero or less leaves the multicast listener off; init only calls initMulticast for a positive
     * port.
     */
    private int       udpPort                = 0;    //Default off
    /**
     * Endpoints of the root POA, taken once the constructor has activated it, and handed back to
     * every caller of registerPOA.
     */
    private EndpointProfile[] imrEndpoints;
    private static final int maxPings       =    1;
    private Write     writeThread;
    /**
     * Set before each wake-up of writeThread and cleared by writeData; the Write loop waits only
     * while it is false.
     */
    private boolean   writePending;
    private Shutdown  shutdownThread;
    private final Logger logger;
    private final Logger stateLogger;
    private final Logger locateLogger;
    /**
     * Source of server and activator ids via nextID.
     */
    private final Random idGenerator = new Random( );
    /**
     * Reference to this servant. checkOtherImRs and getImRs compare its string form to skip this
     * ImR, and multicastEvent writes it into replies.
     */
    private org.omg.CORBA.Object imrObj;
    private final FilePersistence persistence;
    /**
     * Milliseconds startProcess sleeps after asking an Activator to start a server, default 5000.
     */
    private int startTimeout;
    /**
     * When true, successful registerPOA and deregisterPOA calls are replayed on every other ImR
     * returned by getImRs.
     */
    private boolean       replicationMaster   = false;
    /**
     * Cache for getImRs; null until the first call and rebuilt when a refresh is requested.
     */
    private List collectedImRs = null;

    /**
     * Creates the Repository, activates it in the IMRPOA, writes its IOR
     * to the IOR file and then runs the ORB.
     * @param configuration the configuration of the ImR
     */
    private RepositoryImpl (Configuration configuration)
        throws InvalidName,
               org.apache.avalon.framework.configuration.ConfigurationException,
               AdapterAlreadyExists,
               ServantAlreadyActive,
               ServantNotActive,
               AdapterInactive,
               FileNotFoundException,
               WrongPolicy,
               InvalidPolicy,
               ObjectAlreadyActive
    {
        logger          = configuration.getNamedLogger("syrimex.imr");
        stateLogger     = configuration.getNamedLogger("syrimex.imr.state");
        locateLogger    = configuration.getNamedLogger("syrimex.imr.locate");
        // Defaults to 5000 ms when syrimex.imr.activator.start_timeout is absent.
        startTimeout    = configuration.getAttributeAsInteger("syrimex.imr.activator.start_timeout", 5000);
        persistence     = new FilePersistence(configuration);

        // init runs before any POA work because it loads persisted data, which needs the static
        // orb, starts the writer thread and may schedule timer tasks.
        init(configuration);
        String identifier = configuration.getAttribute("syrimex.imr.identifier",null);

        // Cast to the package's own POA type because getEndpoints, used below to fill
        // imrEndpoints, is not part of the standard interface.
        final POA rootPOA = (POA)POAHelper.narrow( orb.resolve_initial_references( "RootPOA" ) );
        Policy[] policies = new Policy[2];
        policies[0] = rootPOA.create_lifespan_policy (LifespanPolicyValue.PERSISTENT);

        final org.omg.PortableServer.POA imrPOA;
        // With an identifier the object id is supplied by the code (its bytes, below), so together
        // with the PERSISTENT lifespan and the fixed POA name the object key is the same on every
        // start; without one the POA generates the id.
        if( identifier == null || identifier.length () == 0) {
            policies[1] = rootPOA.create_id_assignment_policy (IdAssignmentPolicyValue.SYSTEM_ID);
        } else {
            policies[1] = rootPOA.create_id_assignment_policy (IdAssignmentPolicyValue.USER_ID);
        }
        imrPOA = rootPOA.create_POA( "IMRPOA", rootPOA.the_POAManager(), policies);

        // The policy objects are only needed as input to create_POA, so they are destroyed
        // straight after.
        for(int i = 0; i < policies.length; i++) {
            policies[i].destroy();
        }

        if( identifier == null || identifier.length() == 0) {
            imrPOA.activate_object( this );
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Using identifier " + identifier);
            }
            imrPOA.activate_object_with_id(identifier.getBytes(), this );
        }
        // The IOR file is opened before the reference exists; if the path cannot be opened,
        // FileNotFoundException ends startup before anything is published.
        PrintWriter pw = new PrintWriter(new FileOutputStream(new File(iorfile)) );

        imrObj = imrPOA.servant_to_reference( this );
        // IMRPOA shares the root POA manager, so activating it lets requests reach this servant.
        rootPOA.the_POAManager().activate();

        String objString = orb.object_to_string( imrObj );

        // Registers the plain key "ImplementationRepository" with the ORB, mapped to this object's
        // string form.
        orb.addObjectKey( "ImplementationRepository", objString );

        pw.println( objString );
        pw.flush();
        pw.close();

        // Collected after the POA manager is active; registerPOA returns these endpoints to
        // servers.
        imrEndpoints = rootPOA.getEndpoints();

        // Blocks until orb.shutdown is called, so the constructor does not return while the ImR is
        // serving and main stays here.
        orb.run();
    }

    private void init(Configuration configuration)
        throws org.apache.avalon.framework.configuration.ConfigurationException
    {
        String temp = null;
        // Created before aliveness(ap) below, which may schedule PingTask or ActivityTask on it.
        timer      = new Timer();

        // Registered as a JVM shutdown hook so that shutdown(false) performs a final write and
        // backup when the process exits.
        shutdownThread = new Shutdown();
        shutdownThread.setDaemon( true );
        shutdownThread.setName("IMR Shutdown Thread");

        Runtime.getRuntime().addShutdownHook( shutdownThread );

        // Created here but started only after repData exists, because the first thing its loop
        // does is writeData.
        writeThread = new Write();
        writeThread.setName("IMR Write Thread");
        writeThread.setDaemon( true );

        // Integer code read from configuration, default NONE; the usage text lists 0 PING, 1
        // ON_LOOKUP, 2 ON_EXPIRY, 3 NONE.
        AlivenessPolicy ap = AlivenessPolicy.from_int(configuration.getAttributeAsInteger("syrimex.imr.aliveness_policy", AlivenessPolicy._NONE));

        // PING needs a heartbeat: a missing value or "0" throws INTERNAL and aborts startup, and a
        // non-numeric value fails in parseInt with NumberFormatException.
        if( ap.value() == AlivenessPolicy._PING ) {
            temp = configuration.getAttribute("syrimex.imr.heartbeat", null);
            if ((temp == null) || (Integer.parseInt(temp) == 0))
            {
                if( logger.isDebugEnabled())
                {
                    logger.error( "AlivenessPolicy is PING but heartbeat is not set" );
                }
                throw new org.omg.CORBA.INTERNAL( "AlivenessPolicy is PING but heartbeat is not set" );
            }
            else
            {
                heartbeat = Integer.parseInt(temp);
            }
        }
        else if( ap.value() == AlivenessPolicy._ON_EXPIRY ) {
            // For ON_EXPIRY the timeout is optional; an absent or empty value keeps the 120000 ms
            // default.
            temp = configuration.getAttribute("syrimex.imr.active_server_timeout", null);
            if (temp != null)
            {
                if (temp.length () > 0)
                {
                    activeTimeout = Integer.parseInt(temp);
                }
            }
        }
        // Called only after heartbeat and activeTimeout are set, because it uses them as the
        // periods of the tasks it schedules.
        aliveness( ap );
        allowAuto     = configuration.getAttributeAsBoolean("syrimex.imr.allow_auto_register", false);
        udpPort       = configuration.getAttributeAsInteger("syrimex.imr.udp_port", 0);

        if(udpPort > 0) {
            initMulticast(configuration);
        }
        replicationMaster = configuration.getAttributeAsBoolean("syrimex.imr.replication_master",false);
        // After loading, populateData has already pruned dead servers, POAs and activators from
        // repData; the writer's first pass then saves that pruned state.
        if( !newFile ) {
            populateData();
            writeThread.start();
            synchronized( writeThread ) {
                writeThread.notifyAll();
            }
        } else {
            // A fresh, empty RepositoryData; the writer's first pass persists it, creating the
            // data file.
            repData   = new RepositoryData();
            writeThread.start();
        }
    }

    private void populateData()
    {
        // Servers must be loaded first, because populatePOAs keeps a POA record only if its server
        // id made it into runningServers.
        populateServers();
        populatePOAs();
        populateActivators();
    }

    private void populateServers()
    {
        ServerRecord srecord  = null;
        Server       srv      = null;
        RunningServer rserver = null;
        Long         sID      = null;
        ArrayList    alist    = null;

        // Replaces repData with what FilePersistence reads; the POA and activator passes below
        // work on this same object.
        repData = persistence.read();
        Map servers = repData.getServers();

        Iterator iter = servers.entrySet().iterator();
        while( iter.hasNext() )
        {
            Map.Entry entry = (Map.Entry)iter.next();

            sID      = (Long)entry.getKey();
            srecord  = (ServerRecord)entry.getValue();
            // Each stored server IOR is turned back into a reference and pinged. A server that
            // answers is treated as running again, with registration and activity times set to
            // now.
            srv      = ServerHelper.narrow( orb.string_to_object( srecord.srv ) );

            try
            {
                srv.ping( 0 );
                rserver = new RunningServer( srv, System.currentTimeMillis(), srecord.pnKey.getImplName() );

                runningServers.put( sID, rserver );
                activityTable.put( sID, new Long( System.currentTimeMillis()));
            }
            catch( Exception ex )
            {
                // Any failure, whether unreachable or bad reference, marks the id for removal; ids
                // are collected and removed after the loop so the map being iterated is not
                // changed.
                if( alist == null )
                {
                    alist = new ArrayList();
                }
                alist.add( sID );
            }
        }
        if( alist != null )
        {
            repData.removeServers( alist );
        }
    }

    private void populatePOAs()
    {
        POANameKey pnkey   = null;
        HashSet set        = null;
        POARecord prec     = null;
        RunningServer rsrv = null;
        RunningPOA rpoa    = null;
        RegistrationInfo reg = null;
        ArrayList pset             = null;
        ArrayList alist            = null;

        EndpointProfile[] endpoints = null;


        // Values are HashSets of POARecord, one record per server instance registered under that
        // key.
        Map poas = repData.getPOAs();

        Iterator iter = poas.entrySet().iterator();

        while( iter.hasNext() )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            pnkey = (POANameKey)entry.getKey();
            set = (HashSet)entry.getValue();
            // Reset for each key so that RunningPOAs from one key never end up in another key's
            // list.
            pset = null;

            Iterator siter = set.iterator();
            while( siter.hasNext() )
            {
                prec = (POARecord)siter.next();

                // Records whose server did not answer in populateServers, or which have no
                // endpoints, are skipped.
                rsrv = (RunningServer)runningServers.get(new Long(prec.id));
                if( rsrv != null )
                {
                    endpoints = prec.endpoints;
                    if( endpoints != null )
                    {
                        reg = new RegistrationInfo( pnkey.getImplName(), endpoints, rsrv.srv );
                        rpoa = new RunningPOA( reg, prec.id );

                        if( pset == null )
                        {
                            pset = new ArrayList();
                        }
                        pset.add( rpoa );
                    }
                }
            }
            // A key with at least one surviving record goes into runningPOAs; a key with none is
            // removed from repData. For example, records for ids 5 and 9 where only 9 answered
            // give a one-element list for id 9.
            if( pset != null )
            {
                runningPOAs.put( pnkey, pset );
            }
            else
            {
                if( alist == null )
                {
                    alist = new ArrayList();
                }
                alist.add( pnkey );
            }
        }
        if( alist != null )
        {
            repData.removePOAs( alist );
        }
    }

    private void populateActivators()
    {
        Map acts   = repData.getActivators();
        Activator  act = null;
        Map map        = null;

        Iterator iter = acts.entrySet().iterator();
        while( iter.hasNext() )
        {
            Map.Entry entry = (Map.Entry)iter.next();

            Long key = (Long)entry.getKey();
            // Activators are stored as stringified references keyed by their id.
            String actIOR = (String)entry.getValue();

            try
            {
                // Only converts and narrows the reference without calling it, so an activator that
                // is down is still kept; only an unusable reference string lands in the catch.
                act = ActivatorHelper.narrow( orb.string_to_object( actIOR ) );
                activators.put( key, act );
            }
            catch( Exception ex )
            {
                if( map == null )
                {
                    map = new HashMap();
                }
                map.put( key, actIOR );
            }
        }

        // Failed entries are passed together, as id-to-IOR pairs, to removeActivators.
        if( map != null )
        {
            repData.removeActivators( map );
        }
    }

    private void initMulticast(Configuration configuration)
    {
        try
        {
            // On failure the error is only logged and ms stays null; shutdown checks for null
            // before closing it.
            ms = new MulticastServer(configuration,udpPort);
            ms.addMulticastListener(this);
        }
        catch( Exception ex )
        {
            if( logger.isDebugEnabled() )
            {
                logger.warn( "Failed to initialise MulticastServer", ex );
            }
        }
    }

    /**
     * Returns the time in milliseconds that the ImR will 'wait' before assuming that
     * a server is dead.
     */
    public int activeTimeout()
    {
        // Milliseconds; under ON_EXPIRY this is how old an activity timestamp must be before
        // ActivityTask pings the server.
        return activeTimeout;
    }

    /**
     * Sets the timeout time that the ImR will 'wait' before assuming that
     * a server is dead.
     */
    public void activeTimeout( int timeout )
    {
        // ActivityTask keeps the period it was scheduled with; only its age comparison reads the
        // new value.
        activeTimeout = timeout;
    }

    /**
     * Returns whether automatic registration of servers is allowed
     */
    public boolean allowAuto()
    {
        // Consulted by registerPOA when no ImplRecord exists for the implementation-level key.
        return allowAuto;
    }
    /**
     * Sets whether automatic registration of servers is allowed
     */
    public void allowAuto( boolean auto )
    {
        // Takes effect on the next registerPOA call; it is not persisted.
        allowAuto = auto;
    }

    /**
     * Returns whether the flag indicating whether the ImR will ping a server
     * to determine if it is alive when loccating.
     */
    public boolean checkAlive()
    {
        // Read by locate and applyLoadBalancing each time they choose a server.
        return checkAlive;
    }
    /**
     * Sets the flag indicating whether the ImR will ping a server to determine
     * if it is alive when loccating.
     */
    public void checkAlive( boolean check )
    {
        // aliveness(ON_LOOKUP) also sets this to true; nothing in the policy setter clears it
        // again.
        checkAlive = check;
    }

    /**
     * Removes the server with the name passed in from those held by the Repository.
     * If there are still running servers for it ImplActive is thrown.
     * If the server is not registered NotFound is thrown.
     */
    public void removeImpl(final ServerName name, final Activator act) throws ImplActive, NotFound
    {
        // One ServerName may map to several keys; each key is checked and removed in turn.
        POANameKey[] pnKey = POANameKey.serverNameToKeys( name );

        for( int i = 0; i < pnKey.length; i++ )
        {
            // Any running instance registered under the key blocks removal with ImplActive.
            ArrayList rpoas = (ArrayList)runningPOAs.get( pnKey[i] );
            if( rpoas != null && rpoas.size() > 0 )
            {
                //Still got running servers
                throw new ImplActive();
            }

            // When the ServerName carries an implementation name, any running server of that
            // implementation also blocks removal, even if none is listed under this key.
            if( name.discriminator() )
            {
                synchronized( runningServers )
                {
                    Iterator iter = runningServers.values().iterator();
                    while( iter.hasNext() )
                    {
                        RunningServer rsrv = (RunningServer)iter.next();
                        if( rsrv.impl.equals( name.impl() ))
                        {
                            throw new ImplActive();
                        }
                    }
                }
            }

            // Keys are removed one at a time, so an exception on a later key leaves earlier keys
            // already removed from repData.
            ImplRecord irec = repData.removeImpl( pnKey[i] );

            if( irec == null )
            {
                stateLogger.error( pnKey[i].toString() + " not found" );
                throw new NotFound( pnKey[i].toString() + " not found" );
            }
            else
            {
                if( stateLogger.isDebugEnabled() )
                {
                    stateLogger.debug( "IMR :: removing poa " + pnKey[i] );
                }
            }
        }
        // Set before the notify so that the writer, once woken, sees pending work; notifyAll needs
        // the writer's monitor.
        writePending = true;
        synchronized( writeThread )
        {
            writeThread.notifyAll();
        }
    }

    /**
     * Add an ImplRecord to the internal HashMap.
     */
    public void addImpl(final ImplInfo info, final Activator act) throws AlreadyRegistered
    {
        // All keys derived from the name share one ImplRecord instance.
        POANameKey[] pnKeys       = POANameKey.serverNameToKeys( info.name );
        ImplRecord   irec      = new ImplRecord( info.multiples, info.lbPolicy.value(), info.activation.value());

        for( int i = 0; i < pnKeys.length; i++ )
        {
            // Duplicate check per key: if a later key already exists, earlier keys have already
            // been added when AlreadyRegistered is thrown.
            if( repData.getImpl( pnKeys[i] ) != null )
            {
                //Already have an entry for it
                throw new AlreadyRegistered( info.name );
            }

            if( act != null )
            {
                // An activator that reports id 0 has none yet and gets a random one, which is
                // written back to it. On the next key act.id() returns that value, so every key of
                // one call shares the same activator id.
                long aid = act.id();  //Returns the id of the activator it is registered with
                if( aid == 0 )
                {
                    aid = nextID();
                }
                act.id( aid );

                irec.activatorID = aid;
                Long actID = new Long( aid );

                synchronized( activators )
                {
                    activators.put( actID, act );
                }

                // The activator's stringified reference is stored under its id so that
                // populateActivators can restore it after a restart.
                repData.addActivator( actID, orb.object_to_string( act ) );
            }

            // The shared record, now carrying activatorID when an activator was given, is stored
            // under this key.
            repData.addImpl(pnKeys[i], irec);
        }

        writePending = true;
        synchronized( writeThread )
        {
            writeThread.notifyAll();
        }
    }

    /**
     * Deregister all servers with the id passed in
     */
    public void deregisterAll(long lid) throws NotFound
    {
        boolean found = false;
        // Removes server id lid from every key's running list and from runningServers.
        Iterator iter = runningPOAs.entrySet().iterator();
        synchronized( runningPOAs )
        {
            while( iter.hasNext() )
            {
                Map.Entry entry = (Map.Entry)iter.next();
                POANameKey pnkey = (POANameKey)entry.getKey();

                // The list is cloned, edited and put back instead of changed in place, so a list
                // already held by a caller such as locate keeps its entries.
                ArrayList activeServers = (ArrayList)((ArrayList)entry.getValue()).clone();
                Iterator siter = activeServers.iterator();
                while( siter.hasNext() )
                {
                    RunningPOA rpoa = (RunningPOA)siter.next();
                    if( rpoa.id == lid )
                    {
                        siter.remove();
                        found = true;
                    }
                }
                // found is never reset per key, so after the first match each later key is re-put
                // with its clone, which has the same contents.
                if( found )
                {
                    runningPOAs.put( pnkey, activeServers );
                }
            }
        }

        synchronized( runningServers )
        {
            // Being present only in runningServers, with no POA entries, still counts as found.
            if( runningServers.remove( new Long(lid) ) != null )
            {
                found = true;
            }
        }
        // activityTable is not touched here; PingTask and ActivityTask remove their own entry
        // through the iterator before calling this method.
        if( found )
        {
            writePending = true;
            repData.removeServer( lid );
            synchronized( writeThread )
            {
                writeThread.notifyAll();
            }
        }
        else
        {
            // Thrown when the id was in neither runningPOAs nor runningServers.
            throw new NotFound();
        }
    }

    /**
     * Returns an array of EndpointProfiles for the POA with the key passed
     * in if one exists.
     * If no server is registered to this repository under this named key passed in
     * (i.e. implname and POANames) the other ImRs are asked and, failing that, an
     * Activator registered to that key is used to start the server.
     *
     * @return EndpointProfile[]
     */
    public EndpointProfile[] locate( String impl, String[] poas )
    {
        ArrayList activeServers      = null;
        EndpointProfile[] endpoints  = null;
        long oldID                   = 0;
        boolean swap                 = false;
        RunningPOA rpoa              = null;
        boolean                    tryStart                        = false;
        // The full key of implementation plus POA names, which is how runningPOAs is keyed.
        POANameKey                 pnKey                   = new POANameKey(impl, poas );

        synchronized( runningPOAs )
        {
            // Only fetching the list is locked; the list is read afterwards without the lock, and
            // deregisterAll replaces lists rather than editing them.
            activeServers = (ArrayList)runningPOAs.get(pnKey);
        }

        if( activeServers != null && (activeServers.size() > 0 ))
        {
            if( locateLogger.isDebugEnabled() )
            {
                locateLogger.debug( "Found " + activeServers.size() + " servers for " + pnKey.toString() );
            }

            // With one instance its endpoints are returned directly, unless checkAlive requires a
            // ping first.
            if( activeServers.size() == 1 )
            {
                rpoa = (RunningPOA)activeServers.get(0);
                oldID = rpoa.id;

                if( checkAlive() )
                {
                    if( locateLogger.isDebugEnabled() )
                    {
                        locateLogger.debug( "Checking if server alive for " + pnKey.toString() );
                    }
                    // A failed ping, or a server id missing from runningServers, deregisters the
                    // instance; when checkOtherImRs is set, tryStart allows other ImRs and then
                    // the activator to be tried.
                    try
                    {
                        ((RunningServer)runningServers.get(new Long(rpoa.id))).srv.ping(0);
                        swap = true;
                    }
                    catch( Exception ex )
                    {
                        try
                        {
                            deregisterAll( oldID );
                        }
                        catch( NotFound nf ) {
                            if( locateLogger.isDebugEnabled() )
                            {
                                locateLogger.debug( "Unexpected NotFound exception" );
                            }
                        }

                        //Arrived where an old reference is held by the client but
                        //the other ImR may have the entry and the server be able to
                        //answer the request
                        if( checkOtherImRs )
                        {
                            tryStart = true;
                        }
                    }
                }
                else
                {
                    swap = true;
                }
            }
            else
            {
                // With several instances the load-balancing policy picks one. If that fails, swap
                // stays false and tryStart stays false, so only other ImRs are asked and no
                // activator is used.
                try {
                    rpoa = applyLoadBalancing( activeServers, pnKey);
                    swap = true;
                }
                catch( StartupFailed sf )
                {
                    if( locateLogger.isDebugEnabled() )
                    {
                        locateLogger.debug( sf.reason );
                    }
                }
                catch( Exception ex )
                {
                    if( locateLogger.isDebugEnabled() )
                    {
                        locateLogger.debug( "Exception locating server " + ex );
                    }
                }
            }
        }
        else
        {
            // Nothing running under this key, so other ImRs and then an activator may be tried.
            tryStart = true;
        }

        // Other ImRs are asked before any activator; this path includes the fixed 3000 ms wait in
        // checkOtherImRs.
        if( !swap && checkOtherImRs )
        {
            //No endpoints may be returned to this ImR if the ImR qre federated
            endpoints = checkOtherImRs( impl, poas );
        }

        // The activator is used only when no local server was chosen and other ImRs gave nothing.
        // Example: nothing running and another ImR returns two profiles, so tryStart is true but
        // those two profiles are returned without starting anything.
        if( !swap && (endpoints == null || endpoints.length == 0 ) && tryStart )
        {
            try {
                rpoa = startProcess(pnKey);
            }
            catch( Exception ex2 )
            {
                if( locateLogger.isDebugEnabled() )
                {
                    locateLogger.debug( "Exception starting " + pnKey.toString(), ex2 );
                }
            }

            if( rpoa != null )
            {
                swap = true;
            }
        }

        // A locally chosen or newly started instance supplies the endpoints, replacing anything
        // held in endpoints.
        if( swap )
        {
            if( locateLogger.isDebugEnabled() )
            {
                locateLogger.debug( "Found Server id " + rpoa.id + " - getting endpoints");
            }

            endpoints = rpoa.reg.endpoints;
        }
        // A CORBA sequence result cannot be marshalled as null, so not found is reported as an
        // empty array.
        if( endpoints == null )
        {
            endpoints = new EndpointProfile[0];
        }
        return endpoints;
    }

    /**
     * Performs a locate on behalf of another IMR
     */
    public EndpointProfile[] imrLocateRequest(String impl, String[] poas)
    {
        if( locateLogger.isDebugEnabled() )
        {
            locateLogger.debug( "Received request from other IMR");
        }
        // The flag is an instance field, so while it is false any locate running on this servant
        // skips other ImRs, not only the nested call below.
        checkOtherImRs = false;
        EndpointProfile[] endpoints = locate( impl, poas);
        checkOtherImRs = true;
        return endpoints;
    }

    /**
     * Registers a POA under the supplied key with this RepositoryImpl.
     * If this key was already registered with a live server of this ImR
     * ImplActive is thrown unless multiples are allowed.
     * If allowAuto is switched on (and the FQPOAN passed in does not already
     * exist) the RepositoryImpl will create a new POANameKey with no activation
     * capabilities and the Endpoints of the client.
     */
    public void registerPOA(LongHolder lid, final String poas[], Registration reg, EndpointProfileSeqHolder endpoints)
        throws NotFound, ImplActive, AlreadyRegistered
    {
        POANameKey            pnKey              = null;
        RegistrationInfo      regInfo            = null;
        ImplRecord            irec               = null;
        ArrayList             regServers         = null;
        POANameKey            ipnKey             = null;
        long                  longID             = lid.value;

        // Set first, so every successful registration returns the ImR's own endpoints whatever
        // path is taken below.
        endpoints.value = imrEndpoints;

        // Without the discriminator the Registration carries full RegistrationInfo (impl name,
        // endpoints, server reference); with it, only the id in lid identifies an earlier
        // registration to reuse.
        if( !reg.discriminator() )
        {
            //Client wanted to automatically register server
            pnKey   =  new POANameKey( reg.reg().impl, poas );
            regInfo =  reg.reg();
        }
        else
        {
            //Client registering its endpoint objects with the ImR so that the ImR can
            //return then when required
            if( (longID == -1) || (longID == 0) )
            {
                //No server id - reported as NotFound below
            }
            else
            {
                // The impl name of the running server with this id completes the key; an unknown
                // id gives a key with an empty impl name, which only matches POAs registered that
                // way.
                RunningServer rsrv = (RunningServer)runningServers.get(new Long(longID));
                if( rsrv != null )
                {
                    pnKey = new POANameKey(rsrv.impl, poas);
                }
                else
                {
                    // With no match in the list below, regInfo stays null and NotFound is thrown.
                    pnKey = new POANameKey("", poas);
                }

                regServers = (ArrayList)runningPOAs.get( pnKey );

                if( regServers != null )
                {
                    Iterator iter = regServers.iterator();
                    while( iter.hasNext() )
                    {
                        RunningPOA rpoa = (RunningPOA)iter.next();
                        // Reuses the RegistrationInfo that this id registered earlier under the
                        // same key.
                        if( rpoa.id == lid.value )
                        {
                            regInfo = rpoa.reg;
                            break;
                        }
                    }
                }
            }
        }

        // Also reached when lid is 0 or -1 in the id-based form, where pnKey is still null.
        if( regInfo == null )
        {
            stateLogger.error( "Registration details not held for " + pnKey );
            throw new NotFound( "Registration details not held for " + pnKey );
        }

        if( stateLogger.isDebugEnabled() )
        {
            stateLogger.debug( "RegisterPOA and registering " + pnKey.toString() );
        }

        // The implementation-level key: the impl name alone when the key has one, otherwise the
        // POA names alone.
        ipnKey =  getIPOANameKey( pnKey );
        irec   =  repData.getImpl( ipnKey );

        // No ImplRecord: with allowAuto the server is accepted with policy 0 and mode 0, and
        // internalRegisterPOA creates the record.
        if( irec == null )
        {
            if( !allowAuto )
            {
                stateLogger.error( "Implementation not found and not auto allowed: " + pnKey.toString() );
                throw new NotFound( "Implementation not found and not auto allowed: " + pnKey.toString() );
            }
            else
            {
                //The implementation has autoregistered;
                lid.value = internalRegisterPOA( ipnKey, pnKey, regInfo, 0, 0, longID );
            }
        }
        else
        {
            //Require the ArrayList to see if Multiples registered
            if( regServers == null )
            {
                regServers = (ArrayList)runningPOAs.get( pnKey );
            }

            // Instances already running: multiples allows another; otherwise only a
            // re-registration of the same id is allowed, or a replacement of a first instance that
            // no longer answers.
            if( regServers != null && (regServers.size() > 0 ))
            {
                //Some servers already registered for this POA
                if( irec.multiples )
                {
                    //Any number allowed - hand off rest to the internal register
                    lid.value = internalRegisterPOA(ipnKey, pnKey, regInfo, irec.lb_policy, irec.mode, longID );
                }
                else if( !irec.multiples )
                {
                    //Check if reregistration (i.e. server died and has retried) - ping to check
                    boolean remap = false;
                    // Example: multiples off, list holds id 7 and the caller brings id 12. 7 is
                    // pinged; if it answers, ImplActive is thrown, and if not, 7 is deregistered
                    // and 12 is registered.
                    RunningPOA rpoa = (RunningPOA)regServers.get(0);

                    if( longID == rpoa.id )
                    {
                        remap = true;
                    }
                    else
                    {
                        try
                        {
                            rpoa.reg.srv.ping(0);
                        }
                        catch( Exception ex )
                        {
                            //If not contactable redirect
                            deregisterAll( rpoa.id );

                            remap = true;
                        }
                    }

                    if( !remap )
                    {
                        stateLogger.error( "Implementation already active: Duplicates not allowed: " + pnKey.toString() );
                        throw new ImplActive( "Implementation already active: Duplicates not allowed: " + pnKey.toString() );
                    }
                    lid.value = internalRegisterPOA(ipnKey, pnKey, regInfo, irec.lb_policy, irec.mode, longID );
                }
            }
            else
            {
                //No servers are registered for this POA as yet
                lid.value = internalRegisterPOA(ipnKey, pnKey, regInfo, irec.lb_policy, irec.mode, longID );
            }
        }
        // lid now holds the id assigned here, so the copies on other ImRs are registered under the
        // same id.
        if( replicationMaster )
        {
            // Cached list of other ImRs; the first failure stops the loop, leaving the rest
            // unreplicated, and refreshes the cache for the next call.
            List imrs = getImRs( false );

            try {
                for ( int i = 0; i < imrs.size(); i++ )
                {
                    final Repository rep = (Repository) imrs.get( i );

                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "Replicating POA id: " + lid + " registration to the " + rep + " repository" );
                    }
                    rep.registerPOA( lid, poas, reg, new EndpointProfileSeqHolder() );
                }
            } catch ( final Exception e ) {
                logger.error( "Error during registerPOA replication: ", e );
                getImRs( true );
            }
        }
    }

    /**
     * This operation deregisters a particular POA of a dying server
     * with the ImR.
     */
    public void deregisterPOA(long lid, final String poas[]) throws NotFound
    {
        // The server's impl name is needed to rebuild the full key for these POA names.
        RunningServer rsrv = (RunningServer)runningServers.get(new Long(lid));

        if( rsrv != null )
        {
            POANameKey pnkey = new POANameKey(rsrv.impl, poas);
            ArrayList activeServers = (ArrayList)runningPOAs.get( pnkey );

            // No list for the key gives NotFound; an id that is not in the list is not an error,
            // and nothing is removed.
            if( activeServers == null )
            {
                throw new NotFound();
            }
            Iterator iter = activeServers.iterator();
            synchronized( runningPOAs )
            {
                while( iter.hasNext() )
                {
                    RunningPOA rpoa = (RunningPOA)iter.next();
                    if( rpoa.id == lid )
                    {
                        iter.remove();
                    }
                }
            }
            // Only this POA's entry goes; runningServers and activityTable keep the id because the
            // server may still host other POAs.
            writePending = true;
            repData.removePOA( lid, pnkey );
            synchronized( writeThread )
            {
                writeThread.notifyAll();
            }
            // Replayed with the same id and POA names; errors stop the loop and refresh the cached
            // ImR list.
            if( replicationMaster )
            {
                List imrs = getImRs( false );

                try {
                    for ( int i = 0; i < imrs.size(); i++ )
                    {
                        final Repository rep = (Repository) imrs.get( i );

                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "Replicating POA id: " + lid + " deregistration to the " + rep + " repository" );
                        }
                        rep.deregisterPOA( lid, poas );
                    }
                } catch ( final Exception e ) {
                    logger.error( "Error during deregisterPOA replication: ", e );
                    getImRs( true );
                }
            }
        }
        else
        {
            throw new NotFound();
        }
    }

    /**
     * Returns the next ID used by the activator id, ServerManager...
     */
    public long nextID()
    {
        // A random 64-bit value; it is not checked against ids in use, and 0 or -1 would be read
        // as no id by registerPOA and internalRegisterPOA.
        return idGenerator.nextLong();
    }

    /**
     * Returns the aliveness policy to be applied.
     */
    public AlivenessPolicy aliveness()
    {
        // Returns the policy last passed to aliveness(policy), which init sets from configuration.
        return aliveness;
    }

    /**
     * Sets the aliveness policy to be applied.
     */
    public void aliveness(AlivenessPolicy policy)
    {
        // Scheduling depends on the policy: PING with a positive heartbeat starts one PingTask at
        // once, repeating every heartbeat ms.
        aliveness = policy;
        if( aliveness.value() == AlivenessPolicy._PING && heartbeat > 0 )
        {
            if( !pinging )
            {
                timer.schedule( new PingTask(), 0, heartbeat );
                pinging = true;
            }
        }
        else if( aliveness.value() == AlivenessPolicy._ON_EXPIRY )
        {
            // ON_EXPIRY schedules an ActivityTask starting at once with period activeTimeout;
            // unlike PING, nothing records that one is already scheduled.
            timer.schedule( new ActivityTask(), 0, activeTimeout );
        }
        else if( aliveness.value() == AlivenessPolicy._ON_LOOKUP )
        {
            // ON_LOOKUP turns on checking at locate time; switching policy later does not cancel
            // tasks or clear checkAlive.
            checkAlive(true);
        }
    }

    /**
     * Shutsdown the RepositoryImpl ensuring all registered
     * data is persisted before shutting down.
     */
    public void shutdown(boolean wait)
    {
        // Write.run holds this monitor except while it is waiting, so this block waits until the
        // writer is idle; it then wakes, writes once more, sees done and returns.
        synchronized( writeThread )
        {
            writeThread.shutdown();
            writeThread.notifyAll();
        }
        // Joining ensures the final write has finished before the backup below.
        try
        {
            //The daemon write thread saves the data a last time before the ImR ends
            writeThread.join();
        }
        catch( InterruptedException ie ) {}
        // Stops PingTask and ActivityTask; the Timer cannot be used again afterwards.
        timer.cancel();

        if( ms != null )
        {
            ms.removeMulticastListener(this);
            ms.close();
            ms = null;
        }

        // Backup of the data as it stands after the final write.
        persistence.backup( repData );

        if( orb != null )
        {
            // Passing false does not wait for pending requests; orb.run in the constructor then
            // returns.
            orb.shutdown( false );
        }
    }

    /**
     * Passes in the time interval in milliseconds between the ImR checking
     * that the Servers that are registering are still active when the
     * aliveness policy is applied.
     */
    public void heartbeat(int beat)
    {
        // Only stored; an already scheduled PingTask keeps its period, and a PingTask is started
        // only through aliveness(policy).
        heartbeat = beat;
    }
    /**
     * Returns the time interval in milliseconds between the ImR checking
     * that the Servers that are registering are still active when the
     * aliveness policy is applied.
     */
    public int heartbeat()
    {
        return heartbeat;
    }

    /**
     * Returns the ID of the Repository
     */
    public long id()
    {
        // Only stored and returned by these accessors.
        return id;
    }
    /**
     * Sets the ID of the Repository
     */
    public void id(long id_)
    {
        id = id_;
    }

    /**
     * Method used by Servers - to inform the Repository that they are
     * still alive if the aliveness policy is applied.
     * The Servers must invoke this method at an interval equal to or less
     * than the heartbeat established for this Repository.
     */
    public void ping(long sid)
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Got pinged by server " + sid );
        }

        // Only ids present in runningServers are timestamped, so a ping from an unknown or
        // deregistered id is ignored.
        synchronized( activityTable )
        {
            if( runningServers.containsKey( new Long( sid ) ) )
            {
                activityTable.put( new Long( sid ), new Long( System.currentTimeMillis() ) );
            }
            else if( logger.isDebugEnabled() )
            {
                logger.debug( "IMR Got pinged by unknown server :: id " + sid);
            }
        }
    }

    /**
     * List the POAs registered with this Repository for the
     * server named.
     */
    public POAInfo[] listPOAs(long server)
    {
        ArrayList arrayList  =  new ArrayList();
        POANameKey pnKey     = null;
        ArrayList rpoas      = null;
        POANameKey ipnKey    = null;
        POAInfo pinfo        = null;
        ImplRecord irec      = null;

        // Walks every key, and for each instance with this server id builds a POAInfo carrying the
        // load-balancing policy of its implementation record.
        Iterator iter = runningPOAs.entrySet().iterator();
        while( iter.hasNext() )
        {
            Map.Entry entry = (Map.Entry)iter.next();

            pnKey  = (POANameKey)entry.getKey();
            rpoas  = (ArrayList)entry.getValue();

            Iterator poaIter = rpoas.iterator();
            while( poaIter.hasNext() )
            {
                RunningPOA rpoa = (RunningPOA)poaIter.next();

                if( rpoa.id == server )
                {
                    ipnKey = getIPOANameKey(pnKey);
                    irec = repData.getImpl( ipnKey );

                    // Keys whose implementation record has been removed are skipped and only
                    // logged.
                    if( irec != null )
                    {
                        LoadBalancingPolicy lb_policy = LoadBalancingPolicy.from_int(irec.lb_policy);

                        pinfo = new POAInfo( pnKey.toString(), lb_policy );

                        arrayList.add( pinfo );
                    }
                    else
                    {
                        if( logger.isDebugEnabled() )
                        {
                            logger.warn( "Listing POAS and implementation details not  found for " + pnKey.toString() );
                        }
                    }
                }
            }
        }
        // An unknown server id yields an empty array.
        POAInfo[] pinfos = new POAInfo[arrayList.size()];
        return (POAInfo[] )arrayList.toArray( pinfos );
    }

    /**
     * List the servers associated with the name passed in.
     */
    public ServerInfo[] listServers(ServerName  sname)
        throws NotFound
    {
        ServerInfo[]    sinfos     = null;
        boolean         hasImpl    = false;
        // Servers missing from activityTable are reported DEAD under any policy other than NONE,
        // and UNKNOWN under NONE.
        boolean         aliveCheck = aliveness.value() != AlivenessPolicy._NONE;
        POANameKey[]    keys       = null;
        ArrayList arrayList        = new ArrayList();
        Iterator iter              = runningPOAs.entrySet().iterator();
        ArrayList serverIDs        = new ArrayList();
        Long      serverID         = null;

        // With an implementation name every key of that implementation matches; otherwise only the
        // keys derived from the ServerName do.
        if( sname.discriminator() ) {
            hasImpl = true;
        } else {
            keys = POANameKey.serverNameToKeys( sname );
        }

        while( iter.hasNext() ) {
            Map.Entry entry = (Map.Entry)iter.next();
            POANameKey key = (POANameKey)entry.getKey();

            if( hasImpl ) {
                if( sname.impl().equals( key.getImplName() ) ) {
                    ArrayList rpoas = (ArrayList) entry.getValue();

                    Iterator poaIter = rpoas.iterator();

                    while( poaIter.hasNext() ) {
                        RunningPOA rpoa = (RunningPOA)poaIter.next();

                        serverID = new Long( rpoa.id );

                        // A server hosting several POAs appears once, because ids already listed
                        // are skipped.
                        if( !serverIDs.contains( serverID ) ) {
                            serverIDs.add( serverID );

                            ServerInfo sinfo = new ServerInfo( rpoa.id, getServerState( rpoa.id, aliveCheck), rpoa.reg.srv);
                            arrayList.add( sinfo );
                        }
                    }
                }
            } else {
                // This loop sits inside the walk over runningPOAs, so it runs once per entry;
                // serverIDs keeps each id listed only once.
                for( int i = 0; i < keys.length; i++ ) {
                    ArrayList rpoas = (ArrayList)runningPOAs.get( keys[i] );

                    if( rpoas != null ) {
                        Iterator  poaIter = rpoas.iterator();

                        while( poaIter.hasNext() ) {
                            RunningPOA rpoa = (RunningPOA)poaIter.next();

                            serverID = new Long( rpoa.id );

                            if( !serverIDs.contains( serverID ) ) {
                                serverIDs.add( serverID );

                                ServerInfo sinfo = new ServerInfo( rpoa.id, getServerState( rpoa.id, aliveCheck), rpoa.reg.srv);
                                arrayList.add( sinfo );
                            }
                        }
                    }
                }
            }
        }
        // NotFound is declared but never thrown; no match gives an empty array.
        sinfos = new ServerInfo[arrayList.size()];
        return (ServerInfo[])arrayList.toArray( sinfos );
    }

    /**
     * Shutting down a server is not supported; this does nothing.
     */
    public void shutdownServer(long server)
    {
    }

    private ServerState getServerState(long id, boolean aliveCheck)
    {
        // Only presence in activityTable counts, not the age of the timestamp. Example: present
        // gives ACTIVE; absent under PING gives DEAD; absent under NONE gives UNKNOWN.
        ServerState state = ServerState.UNKNOWN;

        if( activityTable.containsKey( new Long(id) ) )
        {
            state = ServerState.ACTIVE;
        }
        else
        {
            if( aliveCheck )
            {
                state = ServerState.DEAD;
            }
        }
        return state;
    }
    /**
     * Returns copies of all the implementations registered with this
     * Repository
     */
    public ImplInfo[] listAllImpls()
    {
        ArrayList  alist = new ArrayList();
        ImplInfo iinfo   = null;
        POANameKey pnKey = null;
        ImplRecord irec  = null;

        // One ImplInfo is built per stored implementation-level key, turning the stored integer
        // codes back into enums.
        Set regImpls = repData.getImpls().entrySet();
        Iterator iter = regImpls.iterator();
        while( iter.hasNext() )
        {
            Map.Entry entry = (Map.Entry)iter.next();

            pnKey = (POANameKey)entry.getKey();
            irec  = (ImplRecord)entry.getValue();

            iinfo = new ImplInfo( pnKey.keyToServerName(), irec.multiples,
                                   LoadBalancingPolicy.from_int(irec.lb_policy),
                                   ActivationMode.from_int(irec.mode) );
            alist.add( iinfo );
        }

        ImplInfo[] iinfos = new ImplInfo[alist.size()];
        return (ImplInfo[])alist.toArray( iinfos );
    }

    /**
     * Not yet implemented.
     */
    public ServerInfo[] listActivators()
    {
        throw new RuntimeException( "Not yet implemented" );
    }

    //*******************************************************************************************

    /**
     * Method called by registerPOA to add to the internal HashMaps.
     */
    private synchronized long internalRegisterPOA( POANameKey ipnKey, POANameKey pnKey, RegistrationInfo rinfo, int lb_policy, int act_mode, long sID)
        throws NotFound
    {
        // Integer codes turned into enums; they are used only for a new ImplRecord below.
        LoadBalancingPolicy policy = LoadBalancingPolicy.from_int(lb_policy);
        ActivationMode mode        = ActivationMode.from_int(act_mode);
        boolean replacement        = false;
        long    regID              = 0;

        // Set at once, so the next wake-up of the writer persists everything changed below; the
        // method is synchronized, so two registrations never interleave here.
        writePending = true;

        // Auto-registration path: a new record is created with multiples switched off.
        if( repData.getImpl( ipnKey ) == null )
        {
            ImplRecord irec = new ImplRecord(false, policy.value(), mode.value());
            repData.addImpl( ipnKey, irec );
        }

        // 0 and -1 mean no id and get a random one; any other value is kept, so a restarted server
        // that brings its old id keeps it. Example: sID 42 gives regID 42.
        if( (sID != 0) && (sID != -1) )
        {
            regID = sID;
        }
        else
        {
            regID = nextID();
        }

        if( stateLogger.isDebugEnabled() )
        {
            stateLogger.debug( "Registering POA with id " + regID + " and key " + pnKey.toString() );
        }

        //An existing registration with the same id is replaced
        ArrayList rpoas = (ArrayList)runningPOAs.get( pnKey );
        if( rpoas != null )
        {
            RunningPOA rpoa = null;
            for( int i = 0; i < rpoas.size(); i++ )
            {
                rpoa = (RunningPOA)rpoas.get(i);
                // The same id under the same key is a replacement: the new RegistrationInfo and
                // endpoints overwrite the old ones instead of adding a second instance.
                if( rpoa.id == regID )
                {
                    //Replacement
                    rpoa.reg    = rinfo;
                    POARecord precord = new POARecord( rinfo.endpoints, regID );

                    repData.replacePOA( pnKey, precord);
                    replacement = true;
                    break;
                }
            }
            // A new id is appended, which is how multiples produce several instances under one
            // key.
            if( !replacement )
            {
                POARecord  precord = new POARecord( rinfo.endpoints, regID );
                rpoa = new RunningPOA( rinfo, regID );
                rpoas.add( rpoa );
                repData.addPOA( pnKey, precord );
            }
        }
        else
        {
            POARecord  precord = new POARecord( rinfo.endpoints, regID );
            RunningPOA rpoa = new RunningPOA( rinfo, regID );
            rpoas = new ArrayList();
            rpoas.add( rpoa );
            runningPOAs.put( pnKey, rpoas );
            repData.addPOA( pnKey, precord );
        }

        // runningServers and activityTable are overwritten for this id with the current time;
        // regTime later orders instances in applyLoadBalancing.
        RunningServer rserver = new RunningServer( rinfo.srv, System.currentTimeMillis(), pnKey.getImplName() );
        // The stored record keeps the server's IOR and the implementation-level key;
        // populateServers uses that key's impl name after a restart.
        ServerRecord srecord = new ServerRecord( (orb.object_to_string( rinfo.srv ) ), ipnKey );

        synchronized( runningServers )
        {
            runningServers.put( new Long( regID ), rserver );
        }

        synchronized( activityTable )
        {
            activityTable.put( new Long( regID ), new Long( System.currentTimeMillis() ) );
        }

        repData.addServer(regID, srecord);

        synchronized( writeThread )
        {
            writeThread.notifyAll();
        }

        // The caller stores this id back into the LongHolder so the server can use it for later
        // calls.
        return regID;
    }


    /**
     * Asks the other ImRs that can be located whether they can handle
     * the request and returns the first endpoints obtained.
     */
    private EndpointProfile[] checkOtherImRs(String impl, String[] poas)
    {
        List imrs                      = null;
        Repository rep                 = null;
        EndpointProfile[] endpoints    = null;
        // This ImR's own reference string, used below to skip itself in the located list.
        String thisIMR                 = orb.object_to_string( imrObj );
        String   otherIMR              = null;
        IMRLocator locator             = null;

        if( locateLogger.isDebugEnabled() )
        {
            locateLogger.debug( "In checkOtherImRs" );
        }

        try {
            // Discovery is started and then a fixed 3000 ms sleep follows before results are read,
            // so every locate that reaches this point waits at least that long.
            locator = new IMRLocator(orb);

            locator.findIMRs();

            //Multicast takes a while to arrive and we must wait for it to return
            try
            {
                Thread.sleep(3000);
            }
            catch( InterruptedException ie ) {}
        }
        catch( Exception ex ) {
            if( logger.isDebugEnabled() )
            {
                logger.error( "IMRLocator got an exception finding ImRs", ex );
            }
        }
        imrs = locator.getIMRs();
        if( locateLogger.isDebugEnabled() )
        {
            locateLogger.debug( "Found " + imrs.size() + " other ImRs" );
        }

        for( int i = 0; i < imrs.size(); i++ )
        {
            try {
                otherIMR = orb.object_to_string( (org.omg.CORBA.Object)imrs.get(i) );

                // The remote side runs imrLocateRequest, which does not forward further, so
                // requests never bounce between ImRs.
                if( !thisIMR.equals( otherIMR ) )
                {
                    rep       = RepositoryHelper.narrow((org.omg.CORBA.Object)(imrs.get(i)));
                    endpoints = rep.imrLocateRequest( impl, poas );

                    if( locateLogger.isDebugEnabled() )
                    {
                        locateLogger.debug( "Got " + endpoints + " endpoints from other IMR" );
                    }
                }
                // The first non-empty answer is returned; failures are logged and the next ImR is
                // tried. With no answers the result is null or an empty array.
                if( endpoints != null && endpoints.length > 0 )
                {
                    return endpoints;
                }
            }
            catch( Exception ex )
            {
                locateLogger.warn( "An exception occurred with remote ImR. ", ex );
            }
        }
        return endpoints;
    }

    /**
     * Starts the server whose POANameKey is passed in by passing the server name
     * to the Activator where one is associated with the POANameKey.
     */
    private RunningPOA startProcess(POANameKey pnKey)
    {
        Activator activator  = null;
        RunningPOA rpoa      = null;
        ServerName sname     = null;

        if( locateLogger.isDebugEnabled() )
        {
            locateLogger.debug( "IMR :: startProcess for POA " + pnKey.toString() );
        }

        POANameKey ipnKey = getIPOANameKey( pnKey );

        try
        {
            // Only implementations in AUTOMATIC mode whose activator id is known can be started.
            ImplRecord irec = repData.getImpl( ipnKey );
            if( irec != null && (irec.mode == ActivationMode._AUTOMATIC ) )
            {
                activator = (Activator)activators.get( new Long( irec.activatorID ) );
            }

            if( activator != null )
            {
                sname = pnKey.keyToServerName();
                // After asking the activator, the thread sleeps startTimeout ms; the started
                // server is expected to call registerPOA in that time and fill runningPOAs for
                // this key.
                activator.startServer( sname, true );

                Thread.sleep( startTimeout );
                // If nothing registered in time the list is null; the resulting exception ends in
                // the generic handler below, which reports INTERNAL.
                ArrayList activeServers = (ArrayList)runningPOAs.get( pnKey );
                if( activeServers.size() == 1 )
                {
                    rpoa = (RunningPOA)activeServers.get(0);
                }
                else if( activeServers.size() > 1 )
                {
                    rpoa = applyLoadBalancing( activeServers, pnKey );
                }

                // Tells the activator the start attempt is over, on success as well as on every
                // failure path below.
                updateActivator( activator, sname );
            }
            else if( irec != null )
            {
                // No activator is registered under the record's id, so the id is reset to 0 in
                // memory; writePending is not set here.
                irec.activatorID = 0;
            }
            return rpoa;
        }
        catch( StartupFailed sf )
        {
            if( locateLogger.isDebugEnabled() )
            {
                locateLogger.debug( "Activator failed to start server. ", sf );
            }

            // Each failure calls updateActivator and then throws INTERNAL, which locate catches
            // and only logs.
            updateActivator( activator, sname );
            throw new org.omg.CORBA.INTERNAL( "Activator failed to start server " + sf.reason );
        }
        catch( UnknownServer us )
        {
            if( locateLogger.isDebugEnabled() )
            {
                locateLogger.debug( ipnKey.toString() + " not registered with Activator" );
            }
            updateActivator( activator, sname );
            throw new org.omg.CORBA.INTERNAL( ipnKey.toString() + " not registered with Activator" );
        }
        catch( Exception ex )
        {
            if( locateLogger.isDebugEnabled() )
            {
                locateLogger.debug( ex.getMessage() );
            }
            // activator may be null in this branch; updateActivator's own catch absorbs the
            // resulting failure.
            updateActivator( activator, sname );
            throw new org.omg.CORBA.INTERNAL( "Activator failed to start server " + ex );
        }
    }

    private void updateActivator( Activator activator, ServerName sname ) {
        // Errors from the activator are only logged at debug level and never propagate.
        try {
            activator.serverStarted( sname );
        }
        catch( UnknownServer us )
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "updateActivator got UnknownServer : " + sname );
            }
        }
        catch( Exception ex )
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "updateActivator got Exception : " + sname +  ex );
            }
        }
    }

    /**
     * If the POA has been registered at least once and the implementation has
     * the multiples policy set then the LoadBalancingPolicy must be applied.
     * @return RunningPOA
     */
    private RunningPOA applyLoadBalancing(ArrayList activeServers, POANameKey pnKey)
        throws StartupFailed
    {
        RunningPOA rpoa      = null;
        Long      sID        = null;
        RunningServer rsrv   = null;
        Map selected         = null;
        boolean activeServerFound = false;
        // The implementation-level key selects the ImplRecord, whose policy chooses the LBPolicy.
        POANameKey ipnKey    = getIPOANameKey( pnKey );

        // Ordered by registration time, oldest first, with server id as value; the policy chooses
        // from this map.
        TreeMap serverTimes = new TreeMap();

        Iterator iter = activeServers.iterator();
        while( iter.hasNext() )
        {
            long id = ((RunningPOA)iter.next()).id;

            rsrv = (RunningServer)runningServers.get( new Long(id) );

            //Servers registered in the same millisecond each keep an entry of their own
            long regTime = rsrv.regTime;
            // Times must be unique keys: two servers registered at 1000 ms are stored under 1000
            // and 1001.
            while( serverTimes.containsKey( new Long(regTime) ) )
            {
                regTime++;
            }
            serverTimes.put( new Long(regTime), new Long(id) );
        }

        LoadBalancingPolicy lbpolicy = LoadBalancingPolicy.from_int(repData.getImpl( ipnKey ).lb_policy);
        // LBPolicyRegistry maps the enum to the policy object that makes the choice.
        LBPolicy policy = LBPolicyRegistry.lookup( lbpolicy );

        try
        {
            Map.Entry entry = null;
            int servers = 0;
            // At most one attempt per instance; the count is fixed here because dead picks are
            // removed from serverTimes inside the loop.
            final int initSize = serverTimes.size();  //serverTimes is modified within the loop i.e. entries removed

            while( !activeServerFound && servers < initSize ) {
                sID = null;
                servers++;
                selected = policy.getSelectedServer(ipnKey.toString(), serverTimes );
                if( locateLogger.isDebugEnabled() ) {
                    locateLogger.debug( "Applying load balancing and " + selected.size() + " servers found" );
                }

                if( selected.size() > 0 ) {
                    // The value of the first entry the policy returns is the chosen server id; an
                    // empty selection leaves sID null and the loop tries again.
                    entry = (Map.Entry)selected.entrySet().iterator().next();
                    sID = (Long)entry.getValue();
                }

                if( locateLogger.isDebugEnabled() ) {
                    locateLogger.debug( "Applying load balancing check alive is " + checkAlive + " server id is " + sID );
                }

                // With checkAlive the pick is pinged. On failure it is deregistered and its time
                // entry dropped. Example: three instances, first pick dead, two left for the
                // second attempt.
                if( checkAlive() && sID != null ) {
                    //If load balanced by the time invoked the server may be dead
                    try {
                        ((RunningServer)runningServers.get(sID)).srv.ping(0);
                        activeServerFound = true;

                        if( locateLogger.isDebugEnabled() ) {
                            locateLogger.debug( "Apply load balancing active server found" );
                        }
                    } catch( Exception ex ) {
                        try {
                            if( locateLogger.isDebugEnabled() ) {
                                locateLogger.debug( "Apply load balancing and deregistering server id " + sID.longValue() );
                            }
                            deregisterAll( sID );
                        } catch( NotFound nf ) {
                            if( locateLogger.isDebugEnabled() )
                            {
                                locateLogger.debug( "NotFound deregistering server id " + sID.longValue() );
                            }
                        }
                        serverTimes.remove( entry.getKey() );
                    }
                } else if( sID != null )
                    if( runningServers.get(sID) != null ) {
                        activeServerFound = true;
                    }
            }
        }
        catch( Exception ex )
        {
            if( locateLogger.isDebugEnabled() )
            {
                locateLogger.debug( "Exception applying load balancing ", ex );
            }

        }

        // No usable server gives StartupFailed, which locate catches and logs.
        if( !activeServerFound ) {
            throw new StartupFailed( "Selected server is not active.  AutoActivate multiples NYI" );
        } else {
            // The list passed in is not changed by deregisterAll, which stores a clone, so the
            // chosen id is searched among the original entries.
            iter = activeServers.iterator();
            while( iter.hasNext() )
            {
                rpoa = (RunningPOA)iter.next();
                if( rpoa.id == sID.longValue() ) break;
            }
        }
        return rpoa;
    }

    /**
     * A MulticastEvent has been received by the MulticastServer - if the data
     * is not in the format expected an empty packet is returned.
     */
    public byte[] multicastEvent(MulticastEvent me)
    {
        byte[] returnPacket        = null;
        byte[] requestPacket       = null;

        if( locateLogger.isDebugEnabled() ) {
            locateLogger.debug( "Got the multicast event \n" );
        }

        try {
            requestPacket = me.getData();

            // The request encapsulation is opened and closed without reading its contents, so any
            // packet that parses gets the same reply.
            CDRInputStream clientRequest = new CDRInputStream( orb, requestPacket );
            clientRequest.openEncapsulatedArray();
            clientRequest.close();

            CDROutputStream serverResponse = new CDROutputStream( orb );
            serverResponse.beginEncapsulatedArray();
            // Reply: an encapsulation holding the key string followed by this repository's
            // reference.
            serverResponse.write_string( "ImplementationRepository" );
            RepositoryHelper.write( serverResponse, RepositoryHelper.narrow(imrObj) );

            returnPacket = serverResponse.getBufferCopy();
            serverResponse.close();
        }
        catch( Exception ex )
        {
            if( locateLogger.isDebugEnabled() )
            {
                locateLogger.debug( "Error handling MulticastEvent: ", ex );
                locateLogger.debug( ex.getMessage() );
            }
            // A packet that cannot be parsed, or any failure building the reply, yields an empty
            // byte array.
            returnPacket = new byte[0];
        }

        return returnPacket;
    }


    /**
     * Not yet implemented.
     */
    public void registerIMR(Repository rep)
    {
        throw new RuntimeException( "NYI" );
    }

    private POANameKey getIPOANameKey( POANameKey pnKey )
    {
        // Example: impl "A" with POAs p1 and p2 gives a key for "A" alone; a key without an impl
        // gives a key of p1 and p2 alone.
        if( pnKey.hasImpl() )
        {
            return new POANameKey( pnKey.getImplName() );
        }
        return new POANameKey( pnKey.getPOAS() );
    }

    //************************ Write Thread ****************************

    protected void writeData()
    {
        // Runs on the Write thread. If write throws, writePending stays true, so the loop does not
        // wait and tries again at once.
        persistence.write( repData );
        writePending = false;
    }


    //************************ Main method *****************************

    public static void main(String[] args)
    {
        try {
            // Fixed ORB properties are set first so that checkArgs can add to them before the ORB
            // is initialised.
            java.util.Properties props = new java.util.Properties();
            props.put( "syrimex.implname", "theImR" );
            props.put( "syrimex.use_imr",  "off" );
            props.put( "syrimex._is_imr_", "on");

            props.put( "syrimex.disableServiceContextNegotiation", "on" );

            checkArgs(args, props);

            // Assigned to the static field before the constructor, whose init needs it.
            orb = (ORB)org.omg.CORBA.ORB.init(args,props);
            Configuration configuration = SyriMexConfiguration.getConfiguration(props, orb, false);
            // Does not return while the ImR runs, because the constructor ends in orb.run.
            new RepositoryImpl (configuration);
        }
        catch(Exception ex) {
            // Any startup failure is printed and the process exits with status 1.
            System.out.println( "Exception starting ImR : " + ex );
            ex.printStackTrace();
            System.exit(1);
        }
    }

    private static String getArgument(String[] args, int index)
    {
        // A flag at the end of args prints usage, which exits, so a valid index is always used
        // below. Example: args ["-p"] gives index 1, and the message names "-p".
        if(index >= args.length)
        {
            System.out.println("Incorrect number of arguments for parameter "+args[index-1]+" supplied");
            usage();
        }
        return args[index];
    }

    private static void checkArgs(String[] args, Properties props)
        throws org.apache.avalon.framework.configuration.ConfigurationException
    {
        String imrPort   = null;
        String udpPort   = null;
        String timeOut   = null;
        String policy    = null;
        String dataFile  = null;

        // Configuration read without the command-line properties; its port and host become OAPort
        // and OAIAddr, which -p may override.
        Configuration singletonConfig = SyriMexConfiguration.getConfiguration(null, null, false);
        String temp = singletonConfig.getAttribute("syrimex.imr.port_number", "");
        if (temp != null && temp.length() > 0)
        {
            props.setProperty("OAPort", temp);
        }

        temp = singletonConfig.getAttribute("syrimex.imr.host", null);
        if (temp != null && temp.length() > 0)
        {
            props.setProperty("OAIAddr", temp);
        }

        try
        {
            for(int i = 0; i < args.length; i++)
            {
                if( args[i].equals("-h")
                    ||
                    args[i].equals( "--help" ) )
                {
                    usage();
                }
                else if(args[i].equals("-n")
                        ||
                        args[i].equals("--imr_new"))
                {
                    // -n and -f exclude each other in either order; the process exits with status
                    // 0.
                    if(dataFile!=null)
                    {
                        System.out.println( "New file not appropriate if data file specified" );
                        System.exit(0);
                    }
                    else
                    {
                        newFile = true;
                    }
                }
                else if( args[i].equals("-p")
                         ||
                         args[i].equals( "--port" )
                    )
                {
                    // The port is set both as the ImR property and as the ORB's listening port.
                    imrPort = getArgument(args,++i);
                    if( imrPort != null )
                    {
                        props.setProperty("syrimex.imr.port_number", imrPort);
                        props.setProperty("OAPort", imrPort);
                    }
                }
                else if(args[i].equals("-i")
                        ||
                        args[i].equals("--imr_ior"))
                {
                    iorfile = getArgument(args,++i);
                }
                else if(args[i].equals("-a")||args[i].equals("--aliveness"))
                {
                    // An out-of-range number is reported and ignored; a non-numeric one makes
                    // isValidPolicy print usage and exit.
                    policy = getArgument(args,++i);
                    if(policy != null)
                    {
                        if(isValidPolicy(policy))
                        {
                            props.setProperty("syrimex.imr.aliveness_policy",policy);
                        }
                        else
                        {
                            policy = null;
                        }
                    }
                }
                else if( args[i].equals("-t")
                         ||
                         args[i].equals("--timeout"))
                {
                    // Kept until parsing ends, because whether it becomes a heartbeat or an expiry
                    // timeout depends on the policy.
                    timeOut = getArgument(args,++i);
                }
                else if( args[i].equals("-v")
                         ||
                         args[i].equals("--activator_timeout"))
                {
                    props.setProperty( "syrimex.imr.activator.start_timeout",
                                       getArgument( args, ++i ) );
                }

                else if(args[i].equals("-u")
                        ||
                        args[i].equals("--udp_port"))
                {
                    udpPort = getArgument(args,++i);
                }
                else if(args[i].equals("-s")
                        ||
                        args[i].equals("--auto"))
                {
                    props.setProperty( "syrimex.imr.allow_auto_register", getArgument(args,++i) );
                }
                else if(args[i].equals( "-f" )
                        ||
                        args[i].equals("--imr_data"))
                {
                    if(newFile)
                    {
                        System.out.println( "Data file name not appropriate if new file specified" );
                        System.exit(0);
                    }
                    else
                    {
                        dataFile = getArgument(args,++i);
                        props.setProperty("syrimex.imr.imr_data_file", dataFile);
                    }

                }else if(args[i].equals("-b")
                        ||
                        args[i].equals("--imr_backup"))
                {
                    props.setProperty("syrimex.imr.imr_backup_file",getArgument( args, ++i ));
                }
                else
                {
                    System.out.println("Unknown or missing arguments. Failed to parse at: "+args[i]);
                    usage();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception during parsing prints usage, which exits.
            e.printStackTrace();
            usage();
        }

        // Example: "-a 0 -t 5000" sets a heartbeat of 5000; "-a 2 -t 5000" sets an active server
        // timeout. Without -a, the configured policy decides, and other policies ignore the
        // timeout.
        if( timeOut != null )
        {
            if( policy != null )
            {
                int ipolicy = Integer.parseInt(policy);
                if( ipolicy == AlivenessPolicy._ON_EXPIRY )
                {
                    props.setProperty("syrimex.imr.active_server_timeout", timeOut);
                }
                else if( ipolicy == AlivenessPolicy._PING )
                {
                    props.setProperty("syrimex.imr.heartbeat", timeOut);
                }
            }
            else
            {
                if( singletonConfig.getAttributeAsInteger("syrimex.imr.aliveness_policy", AlivenessPolicy._NONE) == AlivenessPolicy._ON_EXPIRY )
                {
                    props.setProperty("syrimex.imr.active_server_timeout", timeOut);
                }
                else if( singletonConfig.getAttributeAsInteger("syrimex.imr.aliveness_policy", AlivenessPolicy._NONE) == AlivenessPolicy._PING )
                {
                    props.setProperty("syrimex.imr.heartbeat", timeOut);
                }
            }
        }

        // An IOR file is required, either from -i or from configuration; without one usage is
        // printed and the process exits.
        if(RepositoryImpl.iorfile == null)
        {
            RepositoryImpl.iorfile = singletonConfig.getAttribute("syrimex.imr.ior_file", null);
            if(iorfile==null)
            {
                System.out.println("ImR IOR file location not known");
                usage();
            }
        }
        else
        {
            // A path given with -i is also stored as a property so the configuration sees it.
            props.setProperty("syrimex.imr.ior_file", RepositoryImpl.iorfile);
        }

        // Only a port given on the command line is set here; otherwise configuration supplies it.
        if(udpPort != null)
        {
            props.setProperty("syrimex.imr.udp_port", udpPort);
        }
    }

    private static boolean isValidPolicy(String policy)
    {
        // The array has no null entries, so every value from 0 to 3 is valid.
        String[] policies = new String[] {"0","1","2","3"};
        int pv      = -1;

        try
        {
            pv = Integer.parseInt(policy);
        }
        catch(NumberFormatException e)
        {
            System.out.println("Failed to parse numeric argument. Was attempting to parse "+policy);
            usage();
        }
        if(pv < 0 || pv > 3)
        {
            System.out.println("Invalid aliveness policy value (should 0,1,2 or 3)");
            return false;
        }
        return policies[pv] != null;
    }

    /**
     * Returns the other locatable ImRs.  The list is cached and only
     * located again when refresh is set.
     */
    private List getImRs( final boolean refresh ) {
        locateLogger.info("In getImRs");

        // Returns the cached list unless a refresh is asked for, as registerPOA and deregisterPOA
        // do after a replication error.
        if ( collectedImRs != null && ! refresh )
            {
            return collectedImRs;
            }

        List locatedImRs = null;
        // The cache is reset before locating, so later failures leave whatever was collected so
        // far as the new cache.
        collectedImRs = new ArrayList();

        Repository rep                 = null;
        String thisIMR                 = orb.object_to_string( imrObj );
        String   otherIMR              = null;
        IMRLocator locator             = null;

        if( locateLogger.isDebugEnabled() )
        {
            locateLogger.debug( "In getImRs" );
        }

        try {
            locator = new IMRLocator(orb);

            // Unlike checkOtherImRs, there is no sleep between findIMRs and getIMRs here.
            locator.findIMRs();
        }
        catch( Exception ex ) {
            if( logger.isDebugEnabled() )
            {
                logger.error( "IMRLocator got an exception finding ImRs", ex );
            }
        }

        locatedImRs = locator.getIMRs();
        if( locateLogger.isDebugEnabled() )
        {
            locateLogger.info( "Found " + locatedImRs.size() + " other ImRs" );
        }

        for( int i = 0; i < locatedImRs.size(); i++ )
        {
            try {
                otherIMR = orb.object_to_string( (org.omg.CORBA.Object)locatedImRs.get(i) );

                // This ImR is excluded by comparing stringified references.
                if( !thisIMR.equals( otherIMR ) )
                {
                    rep       = RepositoryHelper.narrow((org.omg.CORBA.Object)(locatedImRs.get(i)));
                    collectedImRs.add( rep );
                }
            }
            catch( Exception ex )
            {
                locateLogger.warn( "An exception occurred with remote ImR. ", ex );
            }
        }

        return collectedImRs;
    }

    /**
     * The usage method that explains the options to be entered when installing the
     * ImR.
     * <br>
     * If an option is incorrect the usage is printed and then the System.exit.
     */
    public static void usage()
    {
        String separator =  "--------------------------------------------------------------";
        System.out.println();
        System.out.println(separator);
        System.out.println("Usage:                                                        ");
        System.out.println();
        System.out.println("[ -p | --port ] <port number>  The port number on which the   ");
        System.out.println("                               IMR is to listen               ");
        System.out.println(separator);
        System.out.println("[ -i | --imr_ior ] <filename>  The filename for the IOR for   ");
        System.out.println("                               this Repository                ");
        System.out.println(separator);
        System.out.println("[ -f | --imr_data ] <filename> The filename in which the      ");
        System.out.println("                               Repository data is to be       ");
        System.out.println("                               saved                          ");
        System.out.println(separator);
        System.out.println("[ -b | --imr_backup ] <filename> The filename in which the    ");
        System.out.println("                               Repository data is to be       ");
        System.out.println("                               backed up - if required        ");
        System.out.println(separator);
        System.out.println("[ -n | --imr_new ]            If set a new file will be       ");
        System.out.println("                               created for the Repository data");
        System.out.println("                               - if not set data in any       ");
        System.out.println("                               existing file will be loaded   ");
        System.out.println(separator);
        System.out.println("[ -a | --aliveness ] <policy> The aliveness policy to be      ");
        System.out.println("                              applied i.e. when/if the ImR    ");
        System.out.println("                              pings the server to see if it is");
        System.out.println("                              alive.                          ");
        System.out.println("                                                              ");
        System.out.println("                                0 = PING                      ");
        System.out.println("                                1 = ON_LOOKUP                 ");
        System.out.println("                                2 = ON_EXPIRY                 ");
        System.out.println("                                3 = NONE                      ");
        System.out.println(separator);
        System.out.println("[ -t | --timeout ] <timeout>  The time interval to be applied ");
        System.out.println("                              when the aliveness policy is    ");
        System.out.println("                              ON_EXPIRY or PING               ");
        System.out.println("                              (time in milliseconds)          ");
        System.out.println(separator);
        System.out.println("[ -u | --udp_port ] <port>    The port number on which the    ");
        System.out.println("                              MulticastServer is to run for   ");
        System.out.println("                              this ImR.                       ");
        System.out.println(separator);
        System.out.println("[ -s | --auto ] <on/off>     Flag indicating whether automatic");
        System.out.println("                             registration of servers is       ");
        System.out.println("                             allowed                          ");
        System.out.println("                                values on or off              ");
        System.out.println(separator);
        System.out.println("[ -v | --activator_timeout ] <timeout>                        ");
        System.out.println("                              The time interval that the      ");
        System.out.println("                              Repository should wait for a    ");
        System.out.println("                              server to be autoactivated      ");
        System.out.println("                              (time in milliseconds)          ");
        System.out.println(separator);
        System.out.println("[ -h | --help ]               Displays this help              ");
        System.out.println(separator);

        // Every path that prints usage ends the process here with status 0, including invalid
        // arguments.
        System.exit( 0 );
    }

    //************************* Inner Classes **********************************

    private class PingTask extends TimerTask
    {
        /**
         * Runs every heartbeat ms while holding the activityTable lock, so ping() calls wait until
         * the pass is over.
         */
        public void run()
        {
            Long                  srvID           = null;
            RunningServer rsrv                    = null;

            synchronized( activityTable )
            {
                Iterator iter = activityTable.entrySet().iterator();

                while( iter.hasNext() )
                {
                    Map.Entry entry = (Map.Entry)iter.next();

                    srvID   = (Long)entry.getKey();
                    try
                    {
                        rsrv = (RunningServer)runningServers.get( srvID );
                        // pingCount is raised before the ping and reset on success; a failure
                        // right after a success leaves it at 1, which removes the server on its
                        // first missed ping.
                        rsrv.pingCount++;
                        rsrv.srv.ping(0);
                        rsrv.pingCount = 0;

                        // A successful ping refreshes the last-seen time.
                        entry.setValue( new Long( System.currentTimeMillis() ) );
                    }
                    catch( Exception ex )
                    {
                        //If not contactable remove
                        if( rsrv == null || (rsrv.pingCount == 1) )
                        {
                            // Removed through the iterator before deregisterAll, which does not
                            // touch activityTable.
                            iter.remove();
                            try
                            {
                                deregisterAll( srvID.longValue() );
                            }
                            catch( NotFound nf )
                            {
                                if( logger.isDebugEnabled() )
                                {
                                    logger.debug( "Ping - got NotFound " + srvID.longValue() );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private class ActivityTask extends TimerTask
    {
        /**
         * Runs every activeTimeout ms under the activityTable lock, pinging only servers not seen
         * for longer than activeTimeout.
         */
        public void run()
        {
            Long                  sid       = null;
            RunningServer         rsrv      = null;
            Long                  time      = null;

            synchronized( activityTable )
            {
                Iterator iter = activityTable.entrySet().iterator();

                while( iter.hasNext() )
                {
                    Map.Entry entry = (Map.Entry)iter.next();

                    sid   = (Long)entry.getKey();
                    time   = (Long)entry.getValue();

                    // Example: timeout 120000 and last seen 130 s ago, so the server is pinged. A
                    // successful ping does not refresh the timestamp, so it is pinged again on
                    // each run until the server calls ping().
                    if( ( (System.currentTimeMillis() - time.longValue() )) > activeTimeout )
                    {
                        try
                        {
                            rsrv = (RunningServer)runningServers.get(sid);
                            rsrv.pingCount++;
                            rsrv.srv.ping(0);
                            rsrv.pingCount = 0;
                        }
                        catch( Exception ex )
                        {
                            //If not contactable remove
                            if( rsrv == null || rsrv.pingCount == 1 )
                            {
                                // Removed through the iterator before deregisterAll, as in
                                // PingTask.
                                iter.remove();
                                try
                                {
                                    deregisterAll( sid.longValue() );
                                }
                                catch( NotFound nf )
                                {
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( "ActivityTask unable to remove " + sid.longValue() );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    //***************************** Inner Classes ******************************

    protected class Shutdown extends Thread
    {
        public void run()
        {
            // Run as the JVM shutdown hook; it delegates to shutdown, which performs the final
            // write and backup.
            if ( logger.isWarnEnabled() ) logger.warn("ImR: Shutting down");
            synchronized ( this )
            {
                shutdown( false );
            }
        }
    }

    protected class RunningServer
    {
        /**
         * Server reference used for pings, the time it registered in milliseconds, which orders
         * load balancing, and its implementation name.
         */
        Server srv;
        long   regTime;
        String impl;
        /**
         * Pings in progress since the last success; PingTask and ActivityTask drop the server when
         * a failure leaves it at 1.
         */
        int    pingCount          = 0;

        public RunningServer( Server in_srv, long in_time, String in_impl )
        {
            srv = in_srv;
            regTime = in_time;
            impl = in_impl;
        }
    }

    protected class RunningPOA
    {
        /**
         * RegistrationInfo with the endpoints and server reference of one instance, plus the
         * server id that owns it.
         */
        RegistrationInfo reg;
        long id;

        public RunningPOA( RegistrationInfo in_reg, long in_id )
        {
            reg = in_reg;
            id = in_id;
        }
    }

    private class Write
        extends Thread
    {
        /**
         * Set by shutdown(); checked after each write so the last pass always saves before the
         * thread ends.
         */
        boolean done;

        public Write()
        {
        }

        /**
         * Synchronized on this thread object, so shutdown's synchronized block can only enter
         * while this loop is waiting. Each wake-up writes once, then waits only when no new change
         * is pending.
         */
        public synchronized void run()
        {
            while(true)
            {
                try
                {
                    writeData();
                }
                catch( Exception ex )
                {
                    logger.warn( "Exception writing data", ex );
                }

                if (done) return;

                if (!writePending)
                {
                    try
                    {
                        synchronized (this)
                        {
                            wait();
                        }
                    }
                    catch(InterruptedException e) {}
                }
            }
        }

        public void shutdown()
        {
            // Only sets the flag; the caller must also notify the thread, as shutdown does, to get
            // it past wait.
            done = true;
        }
    }
}
