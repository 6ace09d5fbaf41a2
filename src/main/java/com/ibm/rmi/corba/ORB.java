/*
 * Base CORBA ORB that turns init arguments and layered property sources into configuration fields,
 * then starts its plugins, interceptors and initial references. set_parameters stores the
 * arguments, properties or applet and calls orbParameters. orbParameters sets the state to ACTIVE,
 * reads properties through the builtin property manager, parses them, picks the transport mode,
 * initializes plugins in a fixed order and finally sets INITIALIZED. Most public CORBA operations
 * (TypeCode and NVList factories, object/string conversion, connect, disconnect, deferred
 * requests) first call checkState, which rejects an uninitialized, shut-down or destroyed ORB.
 * Subclasses supply the CDR stream factories and client GIOP.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.AsynchronousServantPlugin;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.iiop.SocketTimerThread;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Validator;
import com.ibm.rmi.util.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;


/**
 * Abstract CORBA ORB: property parsing, plugin set-up and the standard ORB operations.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider {

    /**
     * Class name passed as the source identifier to every Trc call in this class.
     */
    private static final String CLASS = ORB.class.getName();

    /**
     * Plugin class names used as keys into pluginRegistry; the lazy getters such as getLSDPlugin,
     * getPMIServer and getWLMPlugin look them up.
     */
    public static final String LSD_PLUGIN             = LSDPlugin.class.getName();
    public static final String PMI_PLUGIN             = PMIPlugin.class.getName();
    public static final String ASYNCH_PLUGIN          = AsynchronousServantPlugin.class.getName();
    public static final String WLM_PLUGIN             = WLMPlugin.class.getName();
    public static final String J2EE_CONTAINER_PLUGIN  = J2EEContainerPlugin.class.getName();

    /**
     * Keys for the transport-layer plugins, used only during startup. decideTransportMode checks
     * which of these were configured; initializePrereqPlugins initializes the matching set and
     * stores the instances through setThreadPool, setReaderPool and setTransport.
     */
    private static final String THREADPOOL_PLUGIN     = ThreadPool.class.getName();
    private static final String TRANSPORT_PLUGIN      = Transport.class.getName();
    private static final String READERPOOL_PLUGIN     = ReaderPool.class.getName();
    private static final String IIOPCHANNEL_PLUGIN    = IIOPChannelPlugin.class.getName();
    private static final String GIOPCHANNEL_PLUGIN    = GIOPChannelPlugin.class.getName();

    /**
     * Initialized first, in array order, by initializePrereqPlugins, before any subcontract is
     * registered.
     */
    private static final String[] FIRST_PREREQ_PLUGINS = {
        PMIPlugin.class.getName(),
        PropertyManager.class.getName(),
        AsynchronousServantPlugin.class.getName()
    };

    /**
     * Initialized after the first group and before
     * getSubcontractRegistry().registerDefaultSubcontracts() runs.
     */
    private static final String[] SECOND_PREREQ_PLUGINS = {
        SubcontractInit.class.getName(),
    };

    /**
     * Requests handed to send_multiple_requests_deferred whose responses get_next_response has not
     * yet returned; get_next_response scans and removes entries while holding this Vector's lock.
     */
    private Vector _dynamicRequests;

    /**
     * Flag plus monitor linking notifyResponse to get_next_response: notifyResponse sets it and
     * wakes one waiter, and get_next_response resets it before each scan and waits on it when
     * nothing is ready.
     */
    SynchVariable _svResponseReceived;

    /**
     * Bootstrap host and port from com.ibm.CORBA.BootstrapHost and BootstrapPort (or their
     * deprecated org.omg names); when unset, the host is the applet host or the local address and
     * the port is 2809.
     */
    protected String ORBInitialHost = null;
    protected int ORBInitialPort;

    /**
     * Listener host and port, set by parseLocalHost and parseListenerPort and possibly replaced by
     * parseListenEndpoints; a port of 0 remains when no port was given and is traced as system
     * assigned.
     */
    protected String ORBServerHost = null;
    protected int ORBServerPort = 0;

    /**
     * Filled only by the applet form of set_parameters, and only when the applet passed is not
     * null.
     */
    protected String appletHost = null;
    protected java.net.URL appletCodeBase = null;

    /**
     * Native char and wchar code sets advertised through getCodeSetComponentInfo;
     * parseORBCharEncoding and parseORBWCharDefault may replace them, and wcharDefault stays 0
     * unless ORBWCharDefault is UCS2 or UTF16.
     */
    protected int charEncoding = CodeSetMapping.ISO_8859_1;
    protected int wcharEncoding = CodeSetMapping.UCS_2;
    protected int wcharDefault = 0;
    /**
     * Stays -1 unless org.omg.CORBA.ORBServerId (or the deprecated com.ibm.CORBA.ServerId) is
     * parsed, which happens only outside applets.
     */
    private int serverId = -1;
    private String orbId = null;
    private boolean noProprietaryActivation = false;

    /**
     * Kept so readProperties can read the ORB.init properties, command line or applet parameters
     * again each time a property manager asks for its property set.
     */
    protected String[] arguments = null;
    protected Properties initProps = null;
    protected java.applet.Applet initApplet = null;

    /**
     * Default buffer size; parseProperties enforces a minimum of 24 bytes.
     */
    protected int bufferSize = 2048;
    /**
     * Fragment and large-data buffer sizes start at the encoder's default buffer size;
     * orbParameters builds a dedicated buffer pool only for a positive size that differs from that
     * default.
     */
    protected int fragmentSize = EncoderOutputStream.getDefaultBufferSize();
    protected int largeDataBufferSize = fragmentSize;
    /**
     * Capacities of the fragment pool and of the large-data pool built in orbParameters.
     */
    protected int outputBufferListSize = 100;
    protected int outputLargeDataBufferListSize = 20;
    // Specifies whether locate requests are sent on the wire.
    protected boolean useLocateRequest = false;

    /**
     * Server socket backlog from com.ibm.CORBA.ServerSocketQueueDepth; after
     * parseServerSocketQueueDepth it is either 0 or passed through a lower bound of 50.
     */
    protected int queueDepth = 0;
    /**
     * Index into {false, true, always} for com.ibm.CORBA.DynamicStubs: useProxyStubs is true for 1
     * or 2, forceProxyStubs only for 2.
     */
    protected int proxyStubs = 0;
    private boolean alwaysUseOMG4796 = false;
    private boolean useOMG5689 = true;
    private boolean allowUserInterrupt = false;
    private boolean enableWCharSend = false;
    private boolean enableWCharReceive = false;
    /**
     * Created in orbParameters and null before that, which is why the plugin getters test it
     * before use.
     */
    protected PluginRegistry pluginRegistry;
    protected SubcontractRegistry subcontractRegistry;
    protected InterceptorManager interceptorManager;

    // Supplied through the com.ibm.CORBA.ObjectResolver ORB.init property; null otherwise.
    protected ObjectResolver objectResolver = null;

    // Default bootstrap port
    static final int defaultInitialServicesPort = 2809;

    protected boolean debug = false;
    protected boolean isRunningInApplet = false;

    /**
     * run() waits on this monitor and returns only when another thread notifies it or the waiting
     * thread is interrupted.
     */
    protected java.lang.Object shutdownObj = new java.lang.Object();

    /**
     * Holds the initial references: registration, default references from arguments and
     * properties, the services URL and remote resolution.
     */
    protected InitialReferenceClient initialReferenceClient;

    /**
     * Static, so TypeCodes stored with setTypeCode are shared by every ORB instance of this class,
     * and a later put for the same id replaces the earlier one.
     */
    private static java.util.concurrent.ConcurrentHashMap typeCodeMap = new java.util.concurrent.ConcurrentHashMap();
    private String savedId  = null;
    private TypeCodeImpl savedCode = null;

    /**
     * Maps repository id to ValueFactory; register_value_factory fills it and lookup_value_factory
     * consults it first.
     */
    protected java.util.concurrent.ConcurrentHashMap valueFactoryCache = new java.util.concurrent.ConcurrentHashMap();

    /**
     * Thread pool settings from the com.ibm.CORBA.ThreadPool properties; parseThreadPoolSettings
     * keeps the minimum no larger than the maximum and refuses a zero maximum unless the pool is
     * growable.
     */
    private int tpMaxSize     = Integer.MAX_VALUE;
    private int tpMinSize     = 1;
    private int tpTimeOut     = -1;
    private boolean tpIsGrowable = false;
    /**
     * The retry count is bounded to 1..MAX_RETRY_COUNT and the retry delay, in milliseconds, to
     * 0..MAX_RETRY_DELAY.
     */
    private int requestRetriesCount = 1;
    private int requestRetriesDelay = 0;  // 0 ms default
    /**
     * Request and locate-request timeouts are kept in seconds and returned in milliseconds by
     * their getters, so 30 is returned as 30000; 0 is the default.
     */
    private int requestTimeout = 0;
    private int locateRequestTimeout = 0;
    private int fragmentTimeout     = DEFAULT_FRAGMENT_TIMEOUT; // 5 minute default
    private int connectTimeout      = 0;
    private int socketWriteTimeout  = 0; // Default is no timeout.
    // Socket Linger Time can be specified independently for server
    // and client sockets.
    private int serverSocketLingerTime = 0;
    private int clientSocketLingerTime = 0;
    /**
     * Created and started by orbParameters only when socketWriteTimeout is positive; null
     * otherwise.
     */
    private SocketTimerThread socketTimer = null;
    private int initialReadTimeOut  = 10; // 10 seconds on initial read
    private int maxRetryInitialReadTimeout = 0;  // no retries on initial read timeout

    private boolean clientCallback      = false;
    /**
     * Cache some ORB properties that are checked very frequently to determine
     * behavior.
     */
    private boolean noLocalInterceptors = false;
    private boolean cbSupported = true;
    private boolean usingDefaultLocalHost = true;
    private boolean usingDefaultListenerPort = true;
    private boolean usingEndpointHost = false;
    private boolean usingEndpointPort = false;
    private boolean codebaseURLEnabled = false;
    // Save object references locally without making copies.
    private boolean noLocalCopies = false;
    private boolean serverKeepAlive = false;
    private boolean useSchema = false;
    private boolean useVarIntEncodoingforWStrings = false;

    /**
     * True only when com.ibm.CORBA.SendConnectionContexts, possibly copied from the deprecated
     * sendCodeSetContext, equals "always" in any case.
     */
    private boolean alwaysSendConnectionContexts = false;
    private static java.util.HashMap sendConnectionContextsMap;  // Maps values of the deprecated "com.ibm.CORBA.sendCodeSetContext"

    static {
        // Translates old boolean values into the new names so checkForDeprecatedProperty can
        // compare and copy them: sendCodeSetContext=true becomes SendConnectionContexts=always and
        // false becomes once; any other old value maps to null and is not copied.
        sendConnectionContextsMap = new java.util.HashMap();
        sendConnectionContextsMap.put("true", "always");
        sendConnectionContextsMap.put("false", "once");
    }

    private int connectionMultiplicity = DEFAULT_MULTIPLICITY; // Number of connections per server endpoint+policies map
    private int highWaterMark = DEFAULT_HIGH_WATER_MARK; // Max number of open connections cached in connectionTable
    private int lowWaterMark  = DEFAULT_LOW_WATER_MARK; // Min number of open connections cached in connectionTable

    /**
     * Set only when com.ibm.CORBA.ConnectionMultiplicity is absent; the multiplicity then becomes
     * DEFAULT_AUTONOMIC_MULTIPLICITY.
     */
    private boolean autonomicMode = false;
    private static final int DEFAULT_AUTONOMIC_MULTIPLICITY = 20; // number of connections used when ConnectionMultiplicity is not specified

    /**
     * Plugin instances cached by their getters. Each checked flag turns true once a lookup found
     * the plugin or ran after the ORB left ACTIVE; after that the cached value, possibly null, is
     * returned with no further lookup.
     */
    private WLMPlugin      fWLMPlugin;
    private PMIPlugin      pmiServer;
    private LSDPlugin      lsdPlugin;
    private J2EEContainerPlugin j2EEPlugin;
    private AsynchronousServantPlugin asynchPlugin;
    private boolean checkedPMIPlugin      = false;
    private boolean checkedLSDPlugin      = false;
    private boolean checkedWLMPlugin      = false;
    private boolean checkedJ2EEPlugin     = false;
    private boolean checkedAsynchPlugin   = false;

  /**
   * Null unless orbParameters created them for a non-default fragment or large-data buffer size.
   */
  private com.ibm.rmi.iiop.BufferPool bufferPool;
  private com.ibm.rmi.iiop.BufferPool largeDataBufferPool;

    /**
     * GIOP addressing disposition, bounded to 0..2 by parseProperties and replaceable later
     * through setAddressingDisposition.
     */
    private short addressingDisposition = 0;

    /**
     * CodeBase servants created on demand by getCodeBaseServant, one for partners without wchar
     * support and one for partners with it.
     */
    protected ObjectImpl servantOld = null;
    protected ObjectImpl servantNew = null;
    private DisconnectedDelegate disconnectedDelegate = null;

    /**
     * Defaults to true; while true, parseInitialReferencesURL rejects
     * com.ibm.CORBA.InitialReferencesURL.
     */
    private boolean isSINOClient = true;

    /**
     * Highest GIOP minor version offered; com.ibm.CORBA.MaxGIOPMinor can only choose 1 or 2,
     * because this value is passed as both the upper bound and the default.
     */
    private byte maxGIOPMinor = 2;


    /**
     * -1 means not yet computed; getPartnerExtended fills it once with non-negative flag bits.
     */
    private short extendedVersionId = -1;

    /**
     * Encoded PARTNER_VERSION service context, built once by getPartnerServiceCtx and reused
     * afterward.
     */
    private ServiceContext partnerVersionCtx = null;

    /**
     * The mode is first set from com.ibm.CORBA.TransportMode and then overridden by
     * decideTransportMode when transport or channel plugins are configured.
     */
    private final TransportPolicy transportPolicy = new TransportPolicy();
    /**
     * Replaced by the IIOP channel plugin's policy in CFW mode; only NEVER makes useWorkQueue
     * return false.
     */
    private com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy workQueueUsePolicy =
      com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy.ALWAYS;

    // Added fields to support delayed ORB RAS initialization
    private static BufferedTrcLogger traceBuffer = null;

    /**
     * Built on the first call of getCodeSetComponentInfo from the encodings in force at that
     * moment.
     */
    private CodeSetComponentInfo nativeCodeset = null;

    // Cached root POA, created on first resolve_initial_references("RootPOA").
    private POAImpl rootPOA;

    /**
     * JVM-wide flag; once it is TRUE, initializeORBRas returns without touching the loggers.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * Property set read by the builtin property manager and handed to parseProperties.
     */
    protected Properties propList;
    /**
     * Maps each property name to the PropertyManager that owns it; readProperties fills it, and
     * getProperty and setProperty route through it.
     */
    protected Map propManagers;
    protected BuiltinPropertyManager orbPropMgr;


    /**
     * The subcontract registry is built from a cast of this object to com.ibm.CORBA.iiop.ORB, so a
     * concrete subclass must also be of that type or construction fails with ClassCastException.
     */
    protected ORB() {
        super();

        _dynamicRequests = new Vector();
        _svResponseReceived = new SynchVariable();

        // Exists before set_parameters, because orbParameters sets default references and
        // registers CodecFactory, PICurrent and DynAnyFactory through it.
        initialReferenceClient = new InitialReferenceClient(this);

    subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
    }


    public int  getSocketWriteTimeout(){
        return socketWriteTimeout;
    }

    // Linger times are controlled by individual properties.
    public int getServerSocketLingerTime(){
        return serverSocketLingerTime;
    }

    public int getClientSocketLingerTime(){
        return clientSocketLingerTime;
    }    

    /**
     * With the default of 10 seconds this returns 10000.
     */
    public int getInitialReadTimeout(){
        return initialReadTimeOut * 1000; // seconds -> MS conversion
    }

    public int getMaxRetriesInitialReadTimeout(){
        return maxRetryInitialReadTimeout;
    }

    public SocketTimerThread getSocketTimer() {
        return socketTimer;
    }

    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }

    /**
     * checkState(false) throws BAD_INV_ORDER before initialization or after shutdown to INACTIVE;
     * initializeInterceptors reaches this while the state is ACTIVE, which passes.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        checkState(false);

        return interceptorManager;
    }

    /**
     * Same field without the state check, for callers that may run before initialization or after
     * shutdown.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManagerWithoutStateCheck(){
        return interceptorManager;
    }

    /**
     * Built on the first call and then shared; objectToIOR and disconnect treat a stub holding
     * this delegate as not connected.
     */
    public DisconnectedDelegate getDisconnectedDelegate(){
        if(null==disconnectedDelegate)
            disconnectedDelegate = new DisconnectedDelegate();
        return disconnectedDelegate;
    }

    /**
     * Initialize pre-req plug-ins
     */
    private void initializePrereqPlugins(String[] plugins) {

        // Plugins are initialized in array order, so an entry may rely on those before it.
        for (int i = 0; i < plugins.length; i++) {
            pluginRegistry.initPlugin(plugins[i]);
        }
    }

    /**
     * Initialize ThreadPool plugin. 
     * 
     * This is a separate method to allow the thread pool to be initialized
     * both with and without CFW.
     */
    private void initializeThreadPoolPlugin() {

        // The plugin is initialized before its instance is fetched; setThreadPool then cleans up
        // and replaces any different previous pool.
        pluginRegistry.initPlugin(THREADPOOL_PLUGIN); 
	// need to have a reference ...
	setThreadPool( (ThreadPool)pluginRegistry.getInstance(THREADPOOL_PLUGIN) ); 
    }

    //=======================================================================
    // Returns if the work queue is used or not
    //========================================================================
    public boolean useWorkQueue(){
      // Any policy other than NEVER counts as using the work queue.
      return (workQueueUsePolicy != com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy.NEVER );
    }


    /*
     * Initializes the prerequisite plugins, registers the default subcontracts
     * and then sets up either the channel framework plugins or the thread pool,
     * reader pool and transport plugins, depending on the transport mode.
     */
    private void initializePrereqPlugins() {
        // Order matters: the PMI, property manager and asynchronous servant plugins come first,
        // then SubcontractInit, and only then are the default subcontracts registered and queried
        // below.
        initializePrereqPlugins(FIRST_PREREQ_PLUGINS);

        initializePrereqPlugins(SECOND_PREREQ_PLUGINS);


        // Registers the client subcontract, server subcontract, interceptor subcontract and poa server subcontract.
        getSubcontractRegistry().registerDefaultSubcontracts();


        // Create the bootstrap server when the default server subcontract is a plain ServerDelegate.
        if( getSubcontractRegistry().getServerSubcontract( 0 ).getClass() == ServerDelegate.class )
        {
            ((com.ibm.CORBA.iiop.ORB)this).createBootstrapServer( null );
        }

        // In CFW mode the channel plugins decide whether a thread pool is needed; otherwise the
        // thread pool, reader pool and transport plugins are all initialized, with
        // setTransportMode running before the transport plugin.
        if (useCFW() ) {
            pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN); 
            pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN); 

      //get the work queue use policy
      IIOPChannelPlugin icp = (IIOPChannelPlugin)
          getPlugin(IIOPCHANNEL_PLUGIN);

      // getPlugin calls checkState(), which passes because orbParameters has already set the state
      // to ACTIVE.
      workQueueUsePolicy = icp.getOrbWorkQueueUsePolicy();

      
      // With a NEVER policy no thread pool is set, so a later getThreadPool call throws
      // NullPointerException.
      if (useWorkQueue())
      {
        //Initialize the Threadpool plug in and  then setThreadPool
        initializeThreadPoolPlugin();
      }


          //------------------------------------------------------------------
          // set the CommsMode
          //------------------------------------------------------------------
          setTransportMode(); 
        }
        else {
            initializeThreadPoolPlugin(); 	
            pluginRegistry.initPlugin(READERPOOL_PLUGIN); 
	    
            // need to have a reference ...
	    setReaderPool( (ReaderPool)pluginRegistry.getInstance(READERPOOL_PLUGIN) ); 


          //------------------------------------------------------------------
          // set the CommsMode
          //------------------------------------------------------------------
          setTransportMode();


            // The transport plugin is initialized last, after setTransportMode.
            pluginRegistry.initPlugin(TRANSPORT_PLUGIN); 
	    // need to have a reference ...
	    setTransport( (Transport)pluginRegistry.getInstance(TRANSPORT_PLUGIN) ); 
        }

        if (Trc.enabled()) Trc.info(Trc.FINE, pluginRegistry, CLASS, "initializePrereqPlugins:681");
    }

    /**
     * Initialize plug-ins.
     */
    private void initializePlugins() {

        // Initializes the remaining instantiated plugins; orbParameters calls this only after
        // interceptors have run.
        pluginRegistry.initPlugins();

        if (Trc.enabled()) Trc.info(Trc.FINE, pluginRegistry, CLASS, "initializePlugins:692");
    }

    /**
     * CodecFactory and PICurrent are registered before the initializers run, so code run by
     * runPreInit and runPostInit can resolve them; runPreInit returns the list that runPostInit
     * consumes, and initComplete receives the same PICurrent.
     */
    protected void initializeInterceptors(java.util.List pis) {
        if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "initializeInterceptors:703");

        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);

        com.ibm.rmi.pi.CurrentImpl current = new com.ibm.rmi.pi.CurrentImpl(this);

        try {
            register_initial_reference("CodecFactory", codecFactory);
            register_initial_reference("PICurrent", current);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {

            // Can never happen
            Trc.ffdc(e, CLASS, "initializeInterceptors:714");
            // An InvalidName from registration becomes INTERNAL with COMPLETED_NO.
            throw new INTERNAL("initializeInterceptors:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        com.ibm.rmi.pi.InterceptorManager interceptorManager = (com.ibm.rmi.pi.InterceptorManager) getInterceptorManager();

        java.util.List scList = interceptorManager.runPreInit(pis);

        interceptorManager.runPostInit(scList);

        interceptorManager.initComplete(current);

        if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "initializeInterceptors:733");
    }

    /**
     * Any exception from creating or registering the factory becomes INTERNAL.
     */
    private void initializeDynAnyFactory() {
        if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "initializeDynAnyFactory:745");

        try {
            register_initial_reference("DynAnyFactory", new com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl(this));
        } catch(Exception e) {

            // Can never happen
            Trc.ffdc(e, CLASS, "initializeDynAnyFactory:753");
            throw new INTERNAL("initializeDynAnyFactory:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        if (Trc.enabled(5)) Trc.complete(Trc.FINE, CLASS, "initializeDynAnyFactory:760");
    }

    /**
     * Synchronized on the ORB, so concurrent first requests for RootPOA create and register one
     * root POA; POACurrent is registered before the POA is created.
     */
    private synchronized void initializePOA() {
        if (Trc.enabled()) Trc.begin1(Trc.FINE, Trc.clz(rootPOA), CLASS, "initializePOA:771");

        if (rootPOA == null) {
            // Initialize POACurrent and rootPOA on first call
            try {
                // Register POACurrent and RootPOA with ORB
                register_initial_reference("POACurrent", new com.ibm.rmi.poa.POACurrent());
                rootPOA = POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this);
                register_initial_reference("RootPOA", rootPOA);
            } catch (Exception e) {

                // Can never happen
                Trc.ffdc(e, CLASS, "initializePOA:783");
                throw new INTERNAL("initializePOA:" + e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
            }
        }

        if (Trc.enabled()) Trc.complete(Trc.FINE, Trc.clz(rootPOA), CLASS, "initializePOA:790");
    }

    // Delayed ORB RAS initialization; runs only once per JVM
    private static void initializeORBRas(String orbRasManagerClassName, boolean isInApplet) {
      // A null or empty class name, or a class that cannot be loaded and instantiated, falls back
      // to DefaultORBRasManager, and a load failure is printed to stderr.
      synchronized (ORBRasInitialized) {
        if ( !ORBRasInitialized.booleanValue() ) {

          ORBRasManager orbRasMgr = null;
            boolean useStdRasManagerNow = false;

            if ( orbRasManagerClassName == null ||
                 orbRasManagerClassName.equals("") ) {
                useStdRasManagerNow = true;
            } else {
                try {
                    // Loaded with no codebase and no class loader; newInstance needs an accessible
                    // no-argument constructor, and any failure lands in the catch below.
                    orbRasMgr = (ORBRasManager)
                        javax.rmi.CORBA.Util.loadClass
                            (orbRasManagerClassName, null, null).newInstance();
                } catch (Exception e) {
                    useStdRasManagerNow = true;

                   String msg = "Could not start RAS Manager " + orbRasManagerClassName;
                   System.err.println(msg);
                   e.printStackTrace();
                }
            }

            if ( useStdRasManagerNow ) {
                orbRasMgr = new DefaultORBRasManager();
            }

            // A buffering logger is kept so traceBufferedTrace can replay what was written before
            // these loggers replace it.
            if (Trc.logger() instanceof BufferedTrcLogger) {
                traceBuffer = (BufferedTrcLogger) Trc.logger();
            }


            // Logging is turned off here; buffered early trace is written out
            // later by traceBufferedTrace().
            Trc.logger().setLogging(false);
            // Message and trace loggers are replaced together; the previous logger was switched
            // off first so it receives no further output.
            Trc.msgLogger(orbRasMgr.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
            Trc.logger(orbRasMgr.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));
            Trc.inApplet(isInApplet);

          ORBRasInitialized = Boolean.TRUE;
        }
      }
    }

    protected int getServerId() {
        return serverId;
    }

    protected String getORBId() {
        return orbId;
    }

    // Delegate property access to the property manager registered for the name.
    protected String getProperty( String propName){
        // Returns null for a null name or for a name no property manager has claimed.
        if( propName != null && propManagers.containsKey(propName))
            return ((PropertyManager)propManagers.get(propName)).getProperty(propName);
        return null;
    }

    /**
     * Returns false when no property manager owns the name; otherwise the owning manager decides
     * the result.
     */
    public boolean setProperty(String propName, String propValue){
        if ( propName != null && propManagers.containsKey(propName))
            return ((PropertyManager)propManagers.get(propName)).setProperty(propName,propValue);
        return false;
    }



    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    protected String getLocalHost() {
       return ORBServerHost;
    }

    // Returns the host only if "com.ibm.CORBA.LocalHost" (or a listen endpoint host) was specified
    public String getUserSpecifiedLocalHost(){
        return usingDefaultLocalHost ? null : ORBServerHost;
    }

    protected int getBootstrapPort() {
        return ORBInitialPort;
    }

    protected URL getInitialReferencesURL() {
        return initialReferenceClient.getServicesURL();
    }

    /**
     * Synchronized on the ORB instance.
     */
    public synchronized int getListenerPort() {
       return ORBServerPort;
    }

    public boolean usingEndpointHost(){
        return usingEndpointHost;
    }

    public boolean usingEndpointPort(){
        return usingEndpointPort;
    }
  
    private ThreadPool fThreadPool = null;
    private Boolean fThreadPoolKey = new Boolean(true);

    /**
     * Throws NullPointerException with a localized message if no thread pool was set, as happens
     * in CFW mode with a NEVER work-queue policy.
     */
    public ThreadPool getThreadPool()
    {
      if(this.fThreadPool == null)
      {
          String excepReason = Utility.getMessage ("ORB.NullgetThreadPool");

	  if(Trc.enabled())
            Trc.fail(excepReason,  
		           " useWorkQueue=", Trc.str(useWorkQueue()) ,
	            CLASS, "getThreadPool:1003" );

          throw new NullPointerException(excepReason);
      }


      // Read under the same lock that setThreadPool writes under.
      synchronized (fThreadPoolKey)
      {
        return fThreadPool;
      }
    }

    /**
     * Rejects null; when a different pool replaces a non-null one, the old pool's cleanup runs
     * first, while passing the current pool again changes nothing.
     */
    protected void setThreadPool(ThreadPool tp) {
      if (tp == null ) {
          String excepReason = Utility.getMessage ("ORB.NullsetThreadPool");

          if (Trc.enabled())
            Trc.fail(excepReason, CLASS, "setThreadPool:1024" );

          throw new NullPointerException(excepReason);
      }
      
      
      synchronized (fThreadPoolKey) {

          if (Trc.enabled())
            Trc.info(Trc.FINE, "Setting ThreadPool plugin=", 
		     tp, CLASS, "setThreadPool:1030");

          // clean up the previous thread pool
          if ( tp != fThreadPool )
          	if ( fThreadPool != null ) {
            	  fThreadPool.cleanup();
          	}

          // now set the new threadPool
          fThreadPool = tp;
        
      }
    }

    /*
     * Methods for accessing the reader pool plug-in
     */

    private ReaderPool fReaderPool = null;
    /**
     * Lock guarding fReaderPool in getReaderPool and setReaderPool.
     */
    private Boolean fReaderPoolKey = new Boolean(true);

    /**
     * Set only outside CFW mode by initializePrereqPlugins; otherwise this throws
     * NullPointerException with a localized message.
     */
    public ReaderPool getReaderPool() {
      if(this.fReaderPool == null){

          String excepReason = Utility.getMessage ("ORB.NullgetReaderPool");

          if (Trc.enabled())
            Trc.fail(excepReason, CLASS, "getReaderPool:1062" );

          throw new NullPointerException(excepReason);
      }


      synchronized (fReaderPoolKey) {
        return fReaderPool;
      }
    }

    /**
     * Rejects null and stores the pool under fReaderPoolKey, without any cleanup of a previous
     * pool.
     */
    private void setReaderPool(ReaderPool tp) {
      if (tp == null) {
          String excepReason = Utility.getMessage ("ORB.NullsetReaderPool");

          if (Trc.enabled())
            Trc.fail(excepReason, CLASS, "setReaderPool:1082" );

          throw new NullPointerException(excepReason);
      }

      synchronized (fReaderPoolKey) {
        if (Trc.enabled())
          Trc.info(Trc.FINE, "Setting reader pool plugin = ", 
            tp, CLASS, "setReaderPool:1088" );

        fReaderPool = tp;
      }
    }

    /*
     * Methods for accessing the transport plug-in
     */

    private Boolean fTransportKey = new Boolean(true);
    /**
     * Property-name prefixes for ORB initializer and plugin classes; extractPlugins matches the
     * same prefixes and takes the rest of the name as the class name.
     */
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";
    /**
     * Largest seconds value whose millisecond form still fits an int: 2147483 × 1000 = 2147483000,
     * just below 2147483647.
     */
    private static final int MAX_TIMEOUT = 2147483;
    /**
     * Upper bounds for the retry count and for the retry delay in milliseconds.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_RETRY_DELAY = 60000;
    /**
     * Kept in seconds and converted to milliseconds by the getters, so the same int limit applies
     * as for MAX_TIMEOUT.
     */
    private static final int MAX_REQUEST_TIMEOUT = 2147483;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = 2147483;
    /**
     * Fragment timeout bounds in seconds: default 300 and maximum 600, so getFragmentTimeout
     * returns 300000 ms by default.
     */
    private static final int MAX_FRAGMENT_TIMEOUT = 600;
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300;
    /**
     * Connect timeout upper bound in seconds, 300000 ms at most.
     */
    private static final int MAX_CONNECT_TIMEOUT = 300;
    /**
     * Defaults for connection multiplicity and for the high and low water marks of the connection
     * table.
     */
    private static final int DEFAULT_MULTIPLICITY = 1;
    private static final int DEFAULT_HIGH_WATER_MARK = 240;
    private static final int DEFAULT_LOW_WATER_MARK = 100;
    private static final int MIN_HIGH_WATER_MARK = 0;
    /**
     * Smallest accepted non-zero server socket queue depth.
     */
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;


    /**
     * Rejects null, then passes the plugin to the object returned by getTransport while holding
     * fTransportKey.
     */
    protected void setTransport(Transport tp) {
      if (tp == null ) {
          String excepReason = Utility.getMessage ("ORB.NullsetTransport");

          if (Trc.enabled())
            Trc.fail(excepReason, CLASS, "setTransport:1118" );

          throw new NullPointerException(excepReason);   
      }

      synchronized (fTransportKey) {
        if (Trc.enabled())
          Trc.info(Trc.FINE, "Setting Transport plugin = ", 
            tp, CLASS, "setTransport:1125" );

        getTransport().setTransport(tp);
      }
    }
  
  
    /*
     * Indicates whether the Channel Framework is used.
     */ 
    public boolean useCFW()
    {
        // True only when the transport policy mode is CFW, as set by parseTransportMode or
        // decideTransportMode during initialization.
        return transportPolicy.getMode() == TransportPolicy.CFW;
    }

    /**
     * Lookups made while the state is still ACTIVE are not cached, so a call during initialization
     * is repeated on the next call; once the plugin is found, or the ORB is INITIALIZED or later,
     * the result, null included, is fixed for the life of the ORB.
     */
    public WLMPlugin getWLMPlugin()
    {
        // return WLMPlugin if already initialized
        if (checkedWLMPlugin) {
          return fWLMPlugin;
        }

        // checkState(true) accepts an INACTIVE ORB but still throws when NOTREADY or DESTROYED.
        int State = checkState(true);

        // return WLMPlugin if found
        if ( pluginRegistry != null ) {
          fWLMPlugin =
              (com.ibm.CORBA.iiop.WLMPlugin)pluginRegistry.getInstance(WLM_PLUGIN);
        }
        
        if ( fWLMPlugin != null || State > ACTIVE ) {
          checkedWLMPlugin = true;
        }
        
        return fWLMPlugin;
    }

    protected ObjectResolver getObjectResolver(){
        return objectResolver;
    }

    public void register(org.omg.CORBA.Object obj, Profile profile) {
        if (Trc.enabled()) Trc.begin1(Trc.FINE, obj.getClass().getName(), CLASS, "register:1210" );

      // objectResolver is set only when the ORB.init properties carried
      // com.ibm.CORBA.ObjectResolver; without it registration fails with OBJ_ADAPTER.
      if(objectResolver == null){
    if (Trc.enabled()) Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1215");
      throw new OBJ_ADAPTER
          ("error registering - objectResolver is null",
                   1229126548, CompletionStatus.COMPLETED_NO);
      }

        try {
            // Server subcontract 1 creates the object reference with no user key; any failure is
            // wrapped in OBJ_ADAPTER.
            getSubcontractRegistry().getServerSubcontract(1).createObjref(null, obj, profile);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "register:1228");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(), 1229126539, CompletionStatus.COMPLETED_NO);
        }

        if (Trc.enabled()) Trc.complete(Trc.FINE, "File read successfully", CLASS, "register:1236" );
    }

    /**
     * Wraps the raw key bytes in a UserKeyImpl and delegates to the UserKey overload.
     */
    public void register(org.omg.CORBA.Object obj, byte[] userKey, Profile profile) {
        register(obj, new UserKeyImpl(userKey), profile);
    }

    public void register(org.omg.CORBA.Object obj, UserKey userKey, Profile profile) {
        if (Trc.enabled()) Trc.begin1(Trc.FINE, obj.getClass().getName(), CLASS, "register:1264" );

      if(objectResolver == null){
        if (Trc.enabled(5)) Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1269" );
          throw new OBJ_ADAPTER
              ("error registering - objectResolver is null",
                   1229126549, CompletionStatus.COMPLETED_NO);
      }

        try {
            // Same as the profile-only register, but the user key is passed to server subcontract
            // 1.
            getSubcontractRegistry().getServerSubcontract(1).createObjref(userKey, obj, profile);
         } catch (Exception e) {
            Trc.ffdc(e, CLASS, "register:1283") ;
          throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - "+
                    "register() couldn't get Server Subcontract:" +
                    e.toString(), 1229126540,
                    CompletionStatus.COMPLETED_NO);
          }

        if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "register:1291" );
    }

    /**
     * Any exception from disconnect, OBJ_ADAPTER included, is wrapped in a new OBJ_ADAPTER marked
     * COMPLETED_MAYBE.
     */
    public void unregister(org.omg.CORBA.Object obj) {
        try {
        disconnect(obj);
        } catch (Exception e){
    Trc.ffdc(e, CLASS, "unregister:1308");
          throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - "+
                    "unregister() - disconnect call:" + e.toString(),
                1229126541, CompletionStatus.COMPLETED_MAYBE);

        }
    }

    /**
     * Set ORB parameters.
     */
    protected void set_parameters(java.applet.Applet app, java.util.Properties props) {

        // Applet mode makes readProperties take applet parameters instead of system properties and
        // command-line arguments; the ObjectResolver property is not read in this form.
        isRunningInApplet = true;
        initApplet = app;
        initProps = props;
        // Host and codebase come from the applet's codebase URL; with a null applet they stay
        // null, and so does the default bootstrap host.
        if (app != null) {
          appletHost = app.getCodeBase().getHost();
          appletCodeBase = app.getCodeBase();
        }

        orbParameters(null, app, props);

    }

    protected void set_parameters(String[] args, java.util.Properties props) {

        // get, not getProperty, is used because the resolver is an object value; a value of any
        // other type fails with ClassCastException.
        isRunningInApplet = false;
        arguments = args;
        initProps = props;
        if(props != null){
            objectResolver =
             (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");
        }
        orbParameters(args, null, props);

        // Transports are initialized at once only when a listener port was given, through
        // ListenerPort or ORBListenEndpoints.
        if(!usingDefaultListenerPort)
      getTransport().initTransports();
    }

    /**
     * Method to initialise the ORB Parameters and properties.
     */
    private void orbParameters(String[] args, java.applet.Applet app, java.util.Properties props) {
        // ACTIVE is set first so methods called during startup pass checkState; INITIALIZED is set
        // only at the end, so an exception part way through leaves the ORB ACTIVE.
        setState(ACTIVE);

        // The plugin registry and interceptor manager are replaced on each call, and both exist
        // before any property is read.
        pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB) this);
    interceptorManager = new com.ibm.rmi.pi.InterceptorManager(this);

    java.util.List pis = new java.util.ArrayList();
    java.util.List pluginplugins = new java.util.ArrayList();

        //Populate the map with the default property managers
        propManagers = new java.util.HashMap();
        orbPropMgr = new BuiltinPropertyManager(this);


    // initialize the properties through builtin property manager.
        propList = orbPropMgr.getProperties();
    // Interceptor and plugin class names are gathered here straight from the raw sources,
    // separately from the property managers.
    extractPlugins(pis, pluginplugins, getSysProps(), props);

    // Parsed sizes decide whether the buffer pools below are built.
    parseProperties(propList);

    //final work with fragmentSize
    if(fragmentSize > 0 && fragmentSize != EncoderOutputStream.getDefaultBufferSize())
    {
      // A pool is built only for a positive size other than the encoder default; a FragmentSize of
      // 0, or one equal to the default, leaves bufferPool null.
      bufferPool = new com.ibm.rmi.iiop.BufferPool("fragBufferPool",fragmentSize, outputBufferListSize);
    }

    if(largeDataBufferSize > 0 && largeDataBufferSize != EncoderOutputStream.getDefaultBufferSize())
    {
      if (Trc.enabled())
            Trc.info(Trc.FINE, "Creating a pool of ",
                     Trc.str(largeDataBufferSize),
                     "-byte buffers. The capacity of the pool is ",
                     Trc.str(outputLargeDataBufferListSize),
                     CLASS, "orbParameters:1448");

        // Same rule for large-data buffers: the pool holds up to outputLargeDataBufferListSize
        // buffers of largeDataBufferSize bytes.
        largeDataBufferPool = new com.ibm.rmi.iiop.BufferPool("LargeDataBufferPool",
                                                               largeDataBufferSize,
                                                               outputLargeDataBufferListSize);

    }

    //instantiate all the plugins before initializing them
    instantiatePlugins(pluginplugins);

    //begin setting the commsMode
    decideTransportMode();

    //------------------------------------------------------------------
    // initialize the pre-requisite plugins
    //------------------------------------------------------------------
    initializePrereqPlugins();

    // Need to know all bootstrap references before running interceptors
    initialReferenceClient.setDefaultRefs(args);
    // Default references from the command line are set first, then those from the ORB.init
    // properties.
    initialReferenceClient.setDefaultRefsFromProperties(props);

    initializeDynAnyFactory(); // Register before interceptors are run

    initializeInterceptors(pis);

    initializePlugins();
    
    // Start the socket timer, if needed
    if (socketWriteTimeout > 0){
        // The timeout is in seconds and is widened to long before multiplying, so 30 gives 30000L
        // ms; CFW mode already forced it to 0 in parseProperties, so no timer starts there.
        socketTimer = 
           new SocketTimerThread(getTransport().getConnectionTable(), 
                                 ((long)socketWriteTimeout)*1000);
        socketTimer.start();
    }


        setState(INITIALIZED);

    }

    //begin setting the commsMode based on the transportPolicy
    //and the existence or absence of plugins
    private void decideTransportMode() {
 
        //------------------------------------------------------------------
        // determine the CommsMode
        //------------------------------------------------------------------
        List tpList = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
        // A non-null list from getUnloadedInstanceList counts as that kind of plugin being
        // configured.
        List ipList = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
        List gpList = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);

        boolean transportPlugins = false;
        boolean ipchannelPlugins = false;
        boolean gpchannelPlugins = false;

        if ( tpList != null )
        {
            transportPlugins = true;
        }

        if ( ipList != null )
        {
            ipchannelPlugins = true;
        }

        if ( gpList != null )
        {
            gpchannelPlugins = true;
        }

         
        // Transport plugins exclude both channel plugins; configuring both kinds stops
        // initialization with INTERNAL.
        if ( transportPlugins && ( ipchannelPlugins || gpchannelPlugins ) )
        {
            StringBuffer msg = new StringBuffer("Plugin ");
            if ( ipchannelPlugins )
            {
                msg.append(IIOPCHANNEL_PLUGIN);
                if ( gpchannelPlugins )
                {
                    // Offset 6 is just past "Plugin", so the prefix becomes "Plugins " when both
                    // channel plugins are named.
                    msg.insert( 6, 's');
                    msg.append(" and ").append(GIOPCHANNEL_PLUGIN);
                    msg.append(" are ");
                }
                else 
                {
                    msg.append(" is ");
                }
            }
            else
            {
                msg.append(GIOPCHANNEL_PLUGIN);
                msg.append(" is ");
            }
       
            msg.append("not compatible with plugin ");
            msg.append(TRANSPORT_PLUGIN);
            msg.append(". Review the specified ORB properties ");
            msg.append("to resolve this conflict.");

            String excepReason = msg.toString(); 
            Trc.ffdc(excepReason, CLASS, "decideTransportMode:1528");
            throw new INTERNAL(excepReason,
                                1229125016,
                                CompletionStatus.COMPLETED_NO);
	}

        // Configured plugins outrank com.ibm.CORBA.TransportMode: transport plugins give
        // PLUGGABLE, channel plugins give CFW, and only with neither does the parsed or default
        // mode stay.
        if (transportPlugins) {
            transportPolicy.setMode(TransportPolicy.PLUGGABLE);
        }
        else if (ipchannelPlugins || gpchannelPlugins)
        {
            transportPolicy.setMode(TransportPolicy.CFW);
        }
        else transportPolicy.setMode(transportPolicy.getMode());

    }

    private void instantiatePlugins(List pluginplugins) {
        pluginRegistry.instantiatePlugins(pluginplugins);

        if (Trc.enabled()) Trc.info(Trc.FINE, pluginRegistry, CLASS, "instantiatePlugins:1551");
    }

    // No -ORB argument is currently treated as a stand-alone flag.
    private boolean singleParam(String action) {
        return false;
    }


    /**
     * Each "-ORB" argument takes the next argument as its value and is stored under two names;
     * "-ORBInitialPort 2809" gives org.omg.CORBA.ORBInitialPort=2809 and
     * com.ibm.CORBA.InitialPort=2809. Only names listed in syntheticSettings reach props.
     */
    private void loadSettingsFromArgs(java.util.Properties props,
                                      String[] args, String[] syntheticSettings) {
        if (args == null)
            return;

    java.util.Properties argProps = new java.util.Properties();

        for (int i = 0; i < args.length; i++) {
            // An entry without the prefix is skipped on its own, so the argument after it is still
            // examined.
            if (args[i] == null || !args[i].startsWith("-ORB")) {
                continue;
            }

            if (singleParam(args[i])) {
                argProps.put("org.omg.CORBA." + args[i].substring(1),
                             args[i]);
                argProps.put("com.ibm.CORBA." + args[i].substring(4),
                             args[i]);
            } else {
                // This is a little loose.  We should look for:
                // option:value, option = value, etc.  That's way too
                // many syntactic rules to track down.
                if (i + 1 < args.length && args[i+1] != null) {
                    // A trailing -ORB option with no following value, or one followed by null, is
                    // dropped.
                    argProps.put("org.omg.CORBA." + args[i].substring(1),
                                 args[i + 1]);
                    argProps.put("com.ibm.CORBA." + args[i].substring(4),
                                 args[i + 1]);
                    // Skips the value just consumed so it is not read as an option.
                    i += 1;
                }
            }
        }

        loadSettings(props, argProps, syntheticSettings);
    }

    /**
     * Get property values from the HTML applet tag
     */
    private void loadSettingsFromApplet(java.util.Properties props,
                                        java.applet.Applet app,
                                        String[] syntheticSettings,
                                        String[] syntheticURLSettings) {
        // Only the listed keys are read, each as an applet parameter of the same name.
        if (app == null)
            return;

    java.util.Properties argProps = new java.util.Properties();

    for (int i = 0; i < syntheticSettings.length; i++) {
      String avalue = app.getParameter(syntheticSettings[i]);
      if (avalue != null)
        argProps.put(syntheticSettings[i], avalue);
    }

        // Applet values override everything loaded earlier into props.
        loadSettings(props, argProps, syntheticSettings);

    // For any URL specifications that are relative, make them
    // absolute now and put out all the other ones unchanged.
        for (int i = 0; i < syntheticURLSettings.length; i++) {
      String avalue = props.getProperty(syntheticURLSettings[i]);
      if (avalue != null) {
        try {

                    java.net.URL dbase = app.getDocumentBase();

                    // Relative values are resolved against the applet's document base, not its
                    // codebase.
                    java.net.URL qualified = new java.net.URL(dbase, avalue);
          props.put(syntheticURLSettings[i],
                    qualified.toExternalForm());
        } catch (java.net.MalformedURLException e) {
          // Don't do anything with bad URLs.
        }
      }
    }
    }

    /**
     * Privileged read, so a security manager checks this code's own permissions rather than the
     * caller's.
     */
    private static String getSystemProperty(final String name) {
      return (String) AccessController.doPrivileged(
        new PrivilegedAction() {
          public Object run() {
            return System.getProperty(name);
          }
        }
      );
    }

    /**
     * Privileged read of the whole system property set.
     */
    private static Properties getSysProps() {
        return (Properties) AccessController.doPrivileged
            (new PrivilegedAction() {
                public Object run() {
                    return System.getProperties();
                }
            });
    }


    /**
     * Registers pPropMgr as owner of each listed name, telling any earlier owner through override,
     * then layers sources so later ones win: classpath orb.properties, java.home/lib, user.home,
     * ORBPropertyFilePath, system properties, ORB.init, then command line. Applets skip system
     * properties and read applet parameters last.
     */
    protected Properties readProperties(final PropertyManager  pPropMgr, final String[] pProperties, String[] uRLprops) {
      if (Trc.enabled()) Trc.begin1(Trc.FINE, pPropMgr.getClass().getName(), CLASS, "readProperties:1702");

            com.ibm.rmi.util.SourcedProperties props = new com.ibm.rmi.util.SourcedProperties();

            // An empty or null name list returns an empty set before the manager is checked or
            // registered.
            if(pProperties == null || pProperties.length == 0)
                return props;
            if (pPropMgr == null)
                throw new BAD_PARAM
                        ("PropertyManager is null",
                         1229124129, CompletionStatus.COMPLETED_NO);

            // For a name already owned, the newest manager takes ownership.
            for (int i = 0; i < pProperties.length; i++) {
                if ( propManagers.containsKey(pProperties[i])){
                    ((PropertyManager)propManagers.get(pProperties[i])).override(pProperties[i], pPropMgr);
                }
                propManagers.put(pProperties[i], pPropMgr);
            }

            // User defined location of orb.properties
            String systemPropertyFile = getSystemProperty("com.ibm.CORBA.ORBPropertyFilePath");
            // This path is used only when the property is non-null and non-empty.
            String systemProperty = systemPropertyFile + java.io.File.separator + "orb.properties";

            StringBuffer locString = new StringBuffer();
            locString.append(System.getProperty("java.home"));
            locString.append(File.separator);
            locString.append("lib");
            locString.append(File.separator);
            locString.append("orb.properties");
            String javahome = locString.toString();

            locString = new StringBuffer();
            locString.append(System.getProperty("user.home"));
            locString.append(File.separator);
            locString.append("orb.properties");
            String usershome = locString.toString();

            // setDefaultSource labels every value put afterward with its origin, which the trace
            // and deprecation messages report.
            if (!isRunningInApplet) {

                props.setDefaultSource("File: " +
                       System.getProperty("java.class.path", "Classpath_NOT_SET"));
                loadSettings(props, loadPropertiesFromClasspath(), pProperties);

                // Pick up settings from the orb.properties files
                props.setDefaultSource("File: "+javahome);
                loadSettings(props, loadPropsFromFile(javahome),  pProperties);
                props.setDefaultSource("File: "+usershome);
                loadSettings(props, loadPropsFromFile(usershome), pProperties);

                // Pick up settings from the user defined orb.properties file
                if(systemPropertyFile != null && !systemPropertyFile.isEmpty()) {
                    props.setDefaultSource("File: "+systemProperty);
                    loadSettings(props, loadPropsFromFile(systemProperty), pProperties);
                }

        // Get settings from sysprops
        props.setDefaultSource("System properties");
                // Read after all orb.properties files, so a system property overrides any file
                // value.
                loadSettings(props, getSysProps(), pProperties);

                // Pick up settings from the ORB.init properties
                props.setDefaultSource("ORB.init");
                loadSettings(props, initProps, pProperties);

                // Pick up settings from the command line args
                props.setDefaultSource("Command line args");
                // Command-line arguments come last and override every other source.
                loadSettingsFromArgs(props, arguments, pProperties);
            } else {
                props.setDefaultSource("File: "+
                        System.getProperty("java.class.path", "Classpath_NOT_SET"));
                loadSettings(props, loadPropertiesFromClasspath(), pProperties);

                // Pick up settings from the orb.properties files
                props.setDefaultSource(javahome);
                loadSettings(props, loadPropsFromFile(javahome),  pProperties);
                props.setDefaultSource(usershome);
                loadSettings(props, loadPropsFromFile(usershome), pProperties);

                // Pick up settings from the user defined orb.properties file
                if(systemPropertyFile != null && !systemPropertyFile.isEmpty()) {
                    props.setDefaultSource("File: "+systemProperty);
                    loadSettings(props, loadPropsFromFile(systemProperty), pProperties);
                }

                // Pick up settings from the ORB.init properties
                props.setDefaultSource("ORB.init");
                loadSettings(props, initProps, pProperties);

                // Pick up settings from the Applet parameters
                props.setDefaultSource("Applet parameter");
                loadSettingsFromApplet(props, initApplet,
                                       pProperties, uRLprops);

            }

            // Cleared so later puts into props are not attributed to the last source.
            props.setDefaultSource(null);

            if (Trc.enabled()){
                if(orbPropMgr != null)
                    orbPropMgr.traceProperties(props );
            }

      // Reads noLocalCopies from every property set read here, whichever manager asked for it.
      checkForSupportedWASProperties(props);

            return props;
    }

    /**
     * Returns an empty set for a missing file; a read error is reported through ffdc and whatever
     * was loaded is returned.
     */
    private Properties loadPropsFromFile(final String fileName) {
        Properties props =  (Properties) AccessController.doPrivileged
            (new PrivilegedAction() {
                public Object run() {
                    if (Trc.enabled())
                        Trc.info(Trc.FINE, "Looking for file: '", fileName,  "'", CLASS, "loadPropsFromFile:1809");

                    Properties props = new Properties();

                    try {
                        java.io.File inputFile = new java.io.File(fileName);

                        if (!inputFile.exists()) {
                            if (Trc.enabled())
                                Trc.info(Trc.FINE, "File '", fileName, "' not found", CLASS, "loadPropsFromFile:1815");
                            return props;
                        }

                        java.io.FileInputStream inputStream =
                            new java.io.FileInputStream(inputFile);

                        try {
                            props.load(inputStream);
                        }
                        finally{
                            inputStream.close();
                        }

                        if (Trc.enabled()) {
                            Trc.info(Trc.FINE, "File '", fileName, "' read successfully", CLASS, "loadPropsFromFile:1829");
                        }

                    } catch (java.io.IOException e) {

          if (Trc.enabled()) Trc.warn("File '", fileName, "' could not be read", CLASS, "loadPropsFromFile:1833");
                        Trc.ffdc(e, CLASS, "loadPropsFromFile:1834") ;
                    }

                    return props;
                }
            });

        return props;
    }



    private void loadSettings(java.util.Properties target,
                              java.util.Properties source,
                              String[] keys) {
        loadSettings(target, source, keys, null);
    }

    /**
     * Copies the given keys from source to target.
     * When pattern is non-null, keys not matching it are skipped.
     */
    private void loadSettings(java.util.Properties target,
                              java.util.Properties source,
                              String[] keys, String pattern) {
        // A null source contributes nothing; otherwise only listed keys present in the source are
        // copied, so an unlisted key never reaches the target.
        if (source == null)
            return;

        for (int i = 0; i < keys.length; i++) {
            // The pattern is a regular expression that must match the whole key.
            if ( (pattern == null) || (keys[i].matches(pattern)) ) {
              String value = source.getProperty(keys[i]);
          if (value != null) {
            // Validate property length
            if (Validator.isValidPropertyKeyLength(keys[i]) && Validator.isValidPropertyValueLength(value)) {
              // A key or value failing the length checks is dropped without a message.
              target.put(keys[i], value);
            }
          }
        }

    }
    }

    /**
     * Read properties from the orb.properties file found on the Classpath
     *
     * @return	the loaded Java Properties object
     */
    private Properties loadPropertiesFromClasspath() {
        // Uses the system class loader, so only the first orb.properties it finds is read.
        String fileName = "orb.properties";

        if (Trc.enabled())
            Trc.info(Trc.FINE, "Looking for file: '", fileName,  "' on classpath", CLASS, "loadPropsFromClasspath:1896");

        Properties props = new Properties();
        InputStream inputStream = null;
        try {
            // Any exception, such as a SecurityException, leaves inputStream null, and an empty
            // set is returned.
            inputStream = ClassLoader.getSystemResourceAsStream(fileName);
        }
        catch (Exception e)
        {
          // Handle a potential SecurityException just like any other Exception.
          if (Trc.enabled())
          {
            Trc.warn(e, CLASS, "loadPropsFromClasspath1904");
          }
        }

        if ( inputStream == null )
        {
          if (Trc.enabled()) Trc.info(Trc.FINE, "File '", fileName, "' not found on classpath", CLASS, "loadPropsFromClasspath:1910" );
          return props;
        }

        try
        {
          try
          {
            props.load(inputStream);
          }
          finally
          {
            inputStream.close();
          }
        }
        catch (IOException e)
        {
          // The stream is closed before the failure is reported; keys loaded before the error
          // remain.
          Trc.ffdc(e, CLASS, "loadPropsFromClasspath:1921");
        }

        if (Trc.enabled()) Trc.info(Trc.FINE, "File '", fileName, "' read successfully from Classpath", CLASS, "loadPropsFromClasspath:1925");


        return props;
    }



    /**
     * Collect a list of interceptors that need to be initialized
     * and a list of plug-ins to be instantiated.
     *
     * Sources, in order:
     *   orb.properties on the classpath
     *   java.home/lib/orb.properties
     *   user.home/orb.properties
     *   orb.properties in com.ibm.CORBA.ORBPropertyFilePath
     *   system properties
     *   ORB.init properties
     *
     * Keys: org.omg.PortableInterceptor.ORBInitializerClass.NAME = interceptor
     *       com.ibm.CORBA.ORBPluginClass.NAME = plug-in
     */
    private void extractPlugins(java.util.List pis, java.util.List pluginplugins, Properties sysProps, Properties initProps) {

        // Same file order as readProperties, but command-line arguments and applet parameters are
        // not consulted, so plugins and interceptors cannot be named there.
        StringBuffer sb = new StringBuffer();

        sb.append(getSystemProperty("java.home"));
        sb.append(File.separator);
        sb.append("lib");
        sb.append(File.separator);
        sb.append("orb.properties");
        String javahome = sb.toString();

        sb.setLength(0);
    sb.append(getSystemProperty("user.home"));
    sb.append(File.separator);
    sb.append("orb.properties");
        String usershome = sb.toString();

        // User defined location of orb.properties
        String systemPropertyFile = getSystemProperty("com.ibm.CORBA.ORBPropertyFilePath");
        String systemProperty = systemPropertyFile + File.separator + "orb.properties";

        // A later source can add entries or remove earlier ones by setting the value to false.
        extractPlugins(pis, pluginplugins, loadPropertiesFromClasspath());

        extractPlugins(pis, pluginplugins, loadPropsFromFile(javahome));
        extractPlugins(pis, pluginplugins, loadPropsFromFile(usershome));

        //get properties from user defined orb.properties file
        if(systemPropertyFile != null && !systemPropertyFile.isEmpty()) {
            extractPlugins(pis, pluginplugins, loadPropsFromFile(systemProperty));
        }

        //sysProps
        extractPlugins(pis, pluginplugins, sysProps);

        //initProps
        extractPlugins(pis, pluginplugins, initProps);
    }

    /**
     * The class name is the part of the key after the prefix; the value matters only when it is
     * "false" in any case. For example com.ibm.CORBA.ORBPluginClass.my.pkg.Probe=true adds
     * "my.pkg.Probe", and a later source setting it to FALSE removes it.
     */
    private void extractPlugins(java.util.List pis, java.util.List pluginplugins, Properties props) {

        if (props == null)
            return;

        Enumeration pnames = props.propertyNames();

        while (pnames.hasMoreElements()) {
            String name = (String) pnames.nextElement();

            if (name.startsWith("org.omg.PortableInterceptor.ORBInitializerClass.")) {
                String value = name.substring("org.omg.PortableInterceptor.ORBInitializerClass.".length());
                String val = (String) props.get(name);

                // A value of "false" disables the interceptor.
                boolean enabled = true;

                if (val != null && val.equalsIgnoreCase("false"))
                    enabled = false;

                // An empty suffix is ignored.
                if (value.length() > 0) {
                    if (!enabled) { // Disabling the interceptor
                        if (Trc.enabled())
                            Trc.info(Trc.FINE, "Disable interceptor: ", value, CLASS, "extractPlugins:1989");

                        try {
                            pis.remove(value);
                        } catch (IllegalArgumentException e) {
                            if (Trc.enabled())
                                Trc.info(Trc.FINE, "interceptor: ", value,
                                         " not on list", CLASS, "extractPlugins:1997");
                        }
                    } else { // Enabling the interceptor
                        // A class named twice is kept once, at its first position; the warning
                        // marks the repeat.
                        if (pis.contains(value)) { // Only 1 specified
                            if (Trc.enabled())
                                Trc.warn("Already specified - skipping interceptor: ", value, CLASS, "extractPlugins:2003" );
                        } else {
                            if (Trc.enabled())
                                Trc.info(Trc.FINE, "Add interceptor: ", value, CLASS, "extractPlugins:2008");

                            pis.add(value);
                        }
                    }
                }
            } else if (name.startsWith("com.ibm.CORBA.ORBPluginClass.")) {
                String value = name.substring("com.ibm.CORBA.ORBPluginClass.".length());
                String val = (String) props.get(name);

                // A value of "false" disables the plugin.
                boolean enabled = true;

                if (val != null && val.equalsIgnoreCase("false"))
                    enabled = false;

                if (value.length() > 0) {
                    if (!enabled) { // Disabling the plugin
                        try {
                            if (Trc.enabled())
                                Trc.info(Trc.FINE, "Disable Plugin: ", value, CLASS, "extractPlugins:2027");

                            // Removes the plugin if an earlier source added it; nothing happens
                            // otherwise.
                            pluginplugins.remove(value);
                        } catch (IllegalArgumentException e) {
                            if (Trc.enabled())
                                Trc.info(Trc.FINE, "Plugin ", value, " not on list", CLASS, "extractPlugins:2034");
                        }

                    } else {  // Enabling the plugin
                        if (pluginplugins.contains(value) ) {
                            if (Trc.enabled())
                                Trc.warn("Already specified - skipping plugin: ", value, CLASS, "extractPlugins:2040");
                        } else {
                            if (Trc.enabled())
                                Trc.info(Trc.FINE, "Add Plugin: ", value, CLASS, "extractPlugins:2045");

                            // List order follows the order of discovery across sources.
                            pluginplugins.add(value);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handling deprecated properties.
     */
    private void checkForDeprecatedProperty(com.ibm.rmi.util.SourcedProperties parsed,
                                            String preferred,
                                            String deprecated) {
        // Overload without value mapping.
        checkForDeprecatedProperty(parsed, preferred, deprecated, null);
    }

    /**
     * A non-empty preferred value wins, and a differing deprecated value, compared after mapping
     * and ignoring case, is reported as an error. With only the deprecated value set, its mapped
     * value is copied to the preferred name and labeled as deprecated; an unmapped value is
     * skipped with a warning.
     */
    private void checkForDeprecatedProperty(com.ibm.rmi.util.SourcedProperties parsed,
                                            String preferred, String deprecated,
                                            java.util.HashMap values_map) {
        String prefer_val = parsed.getProperty(preferred);
        String depre_val  = parsed.getProperty(deprecated);

        String depre_mapped_val = null;

        // A null deprecated value maps to null here.
        if (values_map != null)
            depre_mapped_val = (String) values_map.get(depre_val);

        if (prefer_val != null && !prefer_val.equals("")) {
            if (!(depre_val == null)) {
                // Both properties set: the deprecated one is ignored if it differs
          if (!prefer_val.equalsIgnoreCase(((depre_mapped_val != null) ?
                                              depre_mapped_val : depre_val))) {
            orbPropMgr.tracePropertyError(deprecated, depre_val, prefer_val,
                                  parsed.getSource(deprecated), "checkForDeprecatedProperty:2117",
                                  "Deprecated property '" + deprecated + "' clashes with property '" +
                                  preferred + "' - property ignored.");
          }
        }
        } else if (depre_val != null) {
            // Only the deprecated property is set:
            // set the preferred property from the deprecated one

            String new_val = depre_val;
            if (values_map != null)
                new_val = depre_mapped_val;

            if (new_val == null) {
                if (Trc.enabled())
                    Trc.warn("Invalid value (", depre_val, ") given for deprecated property ", deprecated,
                             ". The property will not be set.", CLASS, "checkForDeprecatedProperty:2100");
            }
            else {
                // The source label combines getLatestSource(parsed) with the deprecated property
                // name.
                BuiltinPropertyManager.setSourcedProperty(parsed, preferred, new_val,
                                 BuiltinPropertyManager.getLatestSource(parsed) + " (" + deprecated + ": Deprecated)");
            }
        }
    }

    private void checkForDeprecatedProperties(com.ibm.rmi.util.SourcedProperties props) {
        // Each pair gives the preferred name first and the deprecated one second.
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost",
                                   "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort",
                                   "org.omg.CORBA.ORBInitialPort");

        checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL",
                                   "org.omg.CORBA.ORBInitialServices");

        checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort",
                                   "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost",
                                   "com.sun.CORBA.ORBServerHost");
        checkForDeprecatedProperty(props,
                         "com.ibm.CORBA.SendConnectionContexts",    // New one first
                         "com.ibm.CORBA.sendCodeSetContext",        // Old one second
                         sendConnectionContextsMap);

    checkForDeprecatedProperty(props, "org.omg.CORBA.ORBServerId", "com.ibm.CORBA.ServerId");

  }

    /**
     * Only reports, through ffdc, that the property is present; its value is not used here.
     */
    private void checkForUnimplementedProperty(java.util.Properties props,
                                               String propname) {
        if (props != null &&
            props.containsKey(propname)) {
      Trc.ffdc("PLEASE NOTE that '" + propname +
        "' is currently not implemented and has no effect on ORB behaviour.",
        CLASS, "checkForUnimplementedProperty:2173" );
    }
    }

    /**
     * Report unimplemented properties to trace.
     * @param props
     */
    private void checkForUnimplementedProperties(java.util.Properties props) {

        checkForUnimplementedProperty(props, "org.omg.CORBA.ORBNoProprietaryActivation");

    }

  private void checkForSupportedWASProperties(com.ibm.rmi.util.SourcedProperties props)
  {
      
      // Parsed only when present, so the field keeps its value and nothing is traced when the key
      // is absent.
      if(props.containsKey("com.ibm.CORBA.iiop.noLocalCopies"))
      noLocalCopies =  parseBooleanProperty(noLocalCopies, "com.ibm.CORBA.iiop.noLocalCopies",
      props,"checkForSupportedWASProperties:2202");  
    
  }

    /**
     * In an applet this is the applet's codebase host, otherwise the local address.
     */
    private String defaultBootstrapHost() {
        return (isRunningInApplet ? appletHost : defaultLocalHost());
    }

    private int defaultBootstrapPort() {
        return defaultInitialServicesPort;
    }

    /**
     * Returns the local host's textual IP address rather than its name; a lookup failure becomes
     * INTERNAL.
     */
    private String defaultLocalHost() {
        String retHost;
        try {
            InetAddress localHostAddress = InetAddress.getLocalHost();
            retHost = localHostAddress.getHostAddress();
    } catch (Exception e) {
      Trc.ffdc(e, CLASS, "defaultLocalHost:2234");
            throw new INTERNAL("defaultLocalHost:"+ e.toString(),
                               1229124995, CompletionStatus.COMPLETED_NO);
        }

        return retHost;
    }

    /**
     * RAS loggers and debug settings are set up before any other property, so property trace goes
     * to the chosen logger. Several fields depend on ones parsed before them: parseListenEndpoints
     * on the listener host and port, lowWaterMark on highWaterMark, and SocketWriteTimeout on the
     * transport mode.
     */
    private void parseProperties(java.util.Properties initProps0)
    {
       com.ibm.rmi.util.SourcedProperties initProps1 = toSourcedProperties(initProps0);
      
      
      String rasMgr = null;
      // If we are not printing to stdout/stderr, set RasManager accordingly
      String debugProp = initProps1.getProperty("com.ibm.CORBA.Debug.Output");
      // The RAS manager class is honored only when debug output is not sent to stdout or stderr.
      if (!("stderr".equals(debugProp)) &&
        !("stdout".equals(debugProp)) ) {
        rasMgr = initProps1.getProperty("com.ibm.CORBA.RasManager");
      }
      initializeORBRas(rasMgr, isRunningInApplet);      

      // Returns a description of the debug state for traceDebugProperties.
      String debugState = parseDebugProperties(initProps1);

      // Versions are logged and checked only after the new loggers and debug state are in place.
      Version.logVersions();
      Version.checkVersions();

      // Write out the trace buffered before RAS initialization
      traceBufferedTrace();

        if (Trc.enabled()){
            Trc.info(Trc.FINE, "ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"), CLASS, "parseProperties:2302");

          checkForUnimplementedProperties(initProps1);
        }

      // Shared integer parser; its bounded forms check the range and, where asked, that the value
      // is a multiple.
      BuiltinPropertyManager.IntParser intParser = orbPropMgr.intParser;

      //Note: boolean debug was already extracted by parseDebugProperties.
      traceDebugProperties(initProps1, debugState, "parseProperties:2314");
      // Runs before any preferred name below is read, so a value given only under a deprecated
      // name reaches the parsers.
      checkForDeprecatedProperties(initProps1);

      serverKeepAlive = parseBooleanProperty(serverKeepAlive,
          "com.ibm.CORBA.EnableServerKeepAlive", initProps1, "parseProperties:2323");

      codebaseURLEnabled = parseBooleanProperty(codebaseURLEnabled,
          "com.ibm.CORBA.CodebaseURLEnabled", initProps1, "parseProperties:2326");

     isSINOClient = parseBooleanProperty(isSINOClient,
     "com.ibm.CORBA.SINOClient", initProps1, "parseProperties:2331");

      // The current value, 2, is both the upper bound and the default, so only 1 or 2 can result.
      maxGIOPMinor = (byte) intParser.boundedValueOf(initProps1,
          "com.ibm.CORBA.MaxGIOPMinor",
          1, maxGIOPMinor,
          maxGIOPMinor, "parseProperties:2337" , false);

      // com.ibm.CORBA.BootstrapHost

    ORBInitialHost = parseStringProperty(initProps1, "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(),                       "parseProperties:2343");

      // com.ibm.CORBA.BootstrapPort
    ORBInitialPort = intParser.valueOf(initProps1, "com.ibm.CORBA.BootstrapPort",
                                         defaultBootstrapPort(), "parseProperties:2347");

      // Listener host and port are parsed before parseListenEndpoints, which may override both.
      parseLocalHost(initProps1);
      parseListenerPort(initProps1);

      // If not set, null is correct -> corbaservices by default

    parseInitialReferencesURL(initProps1);
    parseORBCharEncoding(initProps1);

    if (Trc.enabled()) {
      traceCharEncoding();
    }

       parseORBWCharDefault(initProps1);

      clientCallback = parseBooleanProperty(clientCallback,
          "com.ibm.CORBA.enableClientCallbacks", initProps1, "parseProperties:2361");

      useLocateRequest = parseBooleanProperty(useLocateRequest,
                         "com.ibm.CORBA.enableLocateRequest", initProps1,
                         "parseProperties:2365") ;

      noLocalInterceptors = parseBooleanProperty(noLocalInterceptors,
          "com.ibm.CORBA.NoLocalInterceptors", initProps1, "parseProperties:2369");

      // com.ibm.CORBA.BufferSize = #  // Minimum of 24 bytes.
    bufferSize = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.BufferSize",
                                      24, Integer.MAX_VALUE, bufferSize, "bytes", "parseProperties:2373", false);

      //com.ibm.CORBA.FragmentSize = size in bytes
    if("0".equals(initProps1.getProperty("com.ibm.CORBA.FragmentSize")))
        fragmentSize = 0;  // Don't bother to check
    else
        fragmentSize = intParser.boundedMultipleValueOf(initProps1, "com.ibm.CORBA.FragmentSize", 64, Integer.MAX_VALUE, fragmentSize, 8, "bytes", "parseProperties:2382", false);

    //com.ibm.CORBA.MaxBufferPoolSize = maximum size of buffer pool
    outputBufferListSize = intParser.valueOf(initProps1, "com.ibm.CORBA.MaxBufferPoolSize", outputBufferListSize, "parseProperties:2388");
    // Large-data buffers must be at least the encoder default size and a multiple of 8.
    largeDataBufferSize = intParser.boundedMultipleValueOf(initProps1, "com.ibm.CORBA.LargeDataBufferSize", EncoderOutputStream.getDefaultBufferSize(), Integer.MAX_VALUE, largeDataBufferSize, 8, "bytes", "parseProperties:2395", false);
    // The large-data pool holds at least one buffer.
    outputLargeDataBufferListSize = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 1, Integer.MAX_VALUE, outputLargeDataBufferListSize, "parseProperties:2400", true);

    // Retries count from 1, so the default means a single attempt count of 1.
    requestRetriesCount = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.requestRetriesCount", 1, MAX_RETRY_COUNT, requestRetriesCount, "parseProperties:2405", false);

    // Delay in milliseconds, from 0 to 60000.
    requestRetriesDelay = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.requestRetriesDelay", 0, MAX_RETRY_DELAY, requestRetriesDelay, "ms", "parseProperties:2410", false);

    // Timeouts in this group are in seconds and may be 0.
    requestTimeout = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.RequestTimeout", 0, MAX_REQUEST_TIMEOUT, requestTimeout, "s", "parseProperties:2415", false);

    locateRequestTimeout = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.LocateRequestTimeout", 0, MAX_LOCATE_REQUEST_TIMEOUT, locateRequestTimeout, "s", "parseProperties:2421", false);

    fragmentTimeout = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.FragmentTimeout", 0, MAX_FRAGMENT_TIMEOUT, fragmentTimeout, "s", "parseProperties:2427", false);

    connectTimeout = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.ConnectTimeout", 0, MAX_CONNECT_TIMEOUT, connectTimeout, "s", "parseProperties:2432", false);

    // org.omg.CORBA.ORBServerId is only parsed outside applets
    if (!isRunningInApplet) {
      // -1 is accepted as the lower bound and is also the unset value.
      serverId = intParser.boundedValueOf(initProps1, "org.omg.CORBA.ORBServerId", -1, Integer.MAX_VALUE, serverId, "parseProperties:2439", true);
    }

      // Autonomic connection multiplicity when the property is not set
    if (initProps1.get("com.ibm.CORBA.ConnectionMultiplicity") == null) {
          // Without the property the multiplicity is 20 and autonomic mode is on; with it, any
          // value from 1 up is accepted and autonomic mode stays off.
          connectionMultiplicity = DEFAULT_AUTONOMIC_MULTIPLICITY;
          autonomicMode = true;
      } else {
          connectionMultiplicity = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.ConnectionMultiplicity",
                                                            1, Integer.MAX_VALUE, connectionMultiplicity, "parseProperties:2450", true);
      }

    // High and low water marks keep the size of the connection table down
    highWaterMark = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.MaxOpenConnections",
                                             MIN_HIGH_WATER_MARK, Integer.MAX_VALUE, highWaterMark, "parseProperties:2458", false);
    // The low mark's upper bound is the high mark parsed just above; MaxOpenConnections=50 limits
    // MinOpenConnections to 0..50.
    lowWaterMark = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.MinOpenConnections",
                                            0, highWaterMark, lowWaterMark, "parseProperties:2464", false);

    parseServerSocketQueueDepth(initProps1, intParser);
 
    // Only 0, 1 and 2 are accepted.
    addressingDisposition = (short)intParser.boundedValueOf(initProps1, "com.ibm.CORBA.GIOPAddressingDisposition",
    0, 2, addressingDisposition, "parseProperties:2471", true);

    cbSupported = parseBooleanProperty(cbSupported,
       "com.ibm.CORBA.SendingContextRunTimeSupported", initProps1, "parseProperties:2476" );

    // 0=false, 1=true, 2=always
    proxyStubs = parseStringPropertyIndex(initProps1,
                      "com.ibm.CORBA.DynamicStubs",
                  new String[]{"false", "true", "always"},
                      0, false, "parseProperties:2481");

    // Get thread pool settings
    parseThreadPoolSettings(initProps1, intParser);

    // -1 is the lowest accepted value and the default.
    tpTimeOut = intParser.boundedValueOf(initProps1, "com.ibm.CORBA.ThreadPool.InactivityTimeout", -1, Integer.MAX_VALUE, tpTimeOut, "ms", "parseProperties:2491", false);

 // "once" gives index 0 and "always" index 1; an unset or unknown value yields the default 0, so
 // only "always" turns this on.
 alwaysSendConnectionContexts =  (1 == parseStringPropertyIndex(initProps1,
                                    "com.ibm.CORBA.SendConnectionContexts",
                          new String[]{"once", "always"},
                              0, false, "parseProperties:2496"));

    alwaysUseOMG4796 = parseBooleanProperty(alwaysUseOMG4796,
        "com.ibm.CORBA.AlwaysUseOMG4796", initProps1, "parseProperties:2500");

    useOMG5689 = parseBooleanProperty(useOMG5689,
      "com.ibm.CORBA.UseOMG5689", initProps1, "parseProperties:2504");

        // Look for TransportMode
    parseTransportMode(initProps1);

    // 0 means no timeout on writes
    socketWriteTimeout = intParser.boundedValueOf(initProps1,
                          "com.ibm.CORBA.SocketWriteTimeout",
                  0,  MAX_TIMEOUT,
                  socketWriteTimeout, "s", "parseProperties:2512", false);
    // Disable socketWriteTimeout support if CFW is used
    if (socketWriteTimeout > 0 && transportPolicy.getMode()== TransportPolicy.CFW) {
        // Socket write timeouts are turned off in CFW mode, which is why parseTransportMode runs
        // just before this.
        Trc.ffdc("Disregarding SocketWriteTimeout value because ChannelFramework is used ", 
                 CLASS, "parseProperties");
        socketWriteTimeout = 0;
    }

    // Get time in seconds for Server Socket Linger Time
    serverSocketLingerTime = intParser.boundedValueOf(initProps1,  
                       "com.ibm.CORBA.server.SocketLingerTime",  0, MAX_TIMEOUT, 
                       serverSocketLingerTime, "s", "parseProperties:2527", false);

    // Get time in seconds for Client Socket Linger Time
    clientSocketLingerTime = intParser.boundedValueOf(initProps1,  
                       "com.ibm.CORBA.client.SocketLingerTime",  0, MAX_TIMEOUT, 
                       clientSocketLingerTime, "s", "parseProperties:2535", false);

    // Seconds, returned in milliseconds by getInitialReadTimeout.
    initialReadTimeOut = intParser.boundedValueOf(initProps1,
		"com.ibm.CORBA.initialReadTimeout",
			 0, MAX_TIMEOUT,
			 initialReadTimeOut, "s", "parseProperties:2542", false);
	
    maxRetryInitialReadTimeout = intParser.boundedValueOf(initProps1,
		"com.ibm.CORBA.initialReadTimeoutRetriesCount",
		 0, Integer.MAX_VALUE, maxRetryInitialReadTimeout, "parseProperties:2547", false);
		
		
    allowUserInterrupt =
      parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt",
        initProps1, "parseProperties:2550");
	
    // DisableOMG3681 enables sending and receiving wchar data over GIOP 1.0
        if(parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", initProps1, "parseProperties:2553")) {
	// One property enables both directions at once.
	enableWCharReceive = true;
	enableWCharSend     = true;
        }

    // Null when unset.
    orbId = parseStringProperty(initProps1, "org.omg.CORBA.ORBId", null, "parseProperties:2559");

      // allow org.omg.CORBA.ORBListenEndpoints to specify
      // ORB server host and port
      parseListenEndpoints(initProps1);

    noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", initProps1, "parseProperties:2565");

        useSchema =
          parseBooleanProperty(useSchema, "com.ibm.CORBA.UseSchemaIDR",
          initProps1, "parseProperties:2568");

        initProps1.setDynamicProperty("com.ibm.CORBA.CommTrace");
        
        interop.readProperties();
    
        // Runs last so every property read above is already marked as used.
        traceUnparsedProperties(initProps1);
    }

    /**
     * A plain Properties object is wrapped with the source "[unknown]"; a SourcedProperties is
     * used as it is, keeping its source labels.
     */
    private com.ibm.rmi.util.SourcedProperties toSourcedProperties(java.util.Properties props) {
      if (props instanceof com.ibm.rmi.util.SourcedProperties)
        return (com.ibm.rmi.util.SourcedProperties)props;
      //else
      return new com.ibm.rmi.util.SourcedProperties(props, "[unknown]");
    }

    /**
     * Lists each property no parser read; output appears only when trace is enabled.
     */
    private void traceUnparsedProperties(SourcedProperties props) {

      java.util.Set<String> unused = props.getUnusedProperties();
        java.util.Iterator<String> iter = unused.iterator();

        String prop;
        while (iter.hasNext()) {
          prop = iter.next();

          if (Trc.enabled())
            Trc.info(Trc.FINE, "The following property was not parsed during ORB init: ", prop, CLASS, "traceUnusedProperties:2613");
        }
      }


    private final String debugPropName     = "com.ibm.CORBA.Debug";
    private final String outputPropName    = "com.ibm.CORBA.Debug.Output";
    private final String hpvPropName    = "com.ibm.CORBA.HidePropertyValues";
    private final String componentPropName = "com.ibm.CORBA.Debug.Component";


    /*
    ** Parse debug properties and setup Trc logging/messaging
    */
    private String parseDebugProperties(com.ibm.rmi.util.SourcedProperties props) {

      // If trace is already on, debug is forced true and the property is not parsed again.
      String state = null;

      if (Trc.enabled()) {
        debug = true;
        return "true (already enabled by an earlier ORB)";
      }
      else
      {
        // Debug is a boolean, but "trace" and "message" are also accepted
        state = Boolean.toString(debug);
        // "trace" or "message", in any case, select one logger; anything else returns -1 and is
        // tried as a boolean. skipTrace is true so a boolean value is not reported as an invalid
        // choice.
        switch (parseStringPropertyIndex(props, debugPropName,
          new String[] {"trace", "message"}, -1, true, "parseDebugProperties:2661"))
      {
            // Trace only: the trace logger is on and the message logger off.
            case 0:
              state = "trace";
        debug = true;
              Trc.logger().setLogging(true);
              Trc.msgLogger().setLogging(false);
              break;
            case 1:
              state = "message";
        debug = true;
              Trc.logger().setLogging(false);
              Trc.msgLogger().setLogging(true);
              break;
            default:
        // A true value turns both loggers on and records the component list from
        // com.ibm.CORBA.Debug.Component; false leaves both loggers as they were.
        debug = parseBooleanProperty(debug, debugPropName, props, "parseDebugProperties:2678");
        if (debug)
        {
              Trc.trace_comp_list = props.getProperty(componentPropName);
              state = "true";
              Trc.logger().setLogging(true);
              Trc.msgLogger().setLogging(true);
            }
            break;
      }
      }

      // Set logging output to stdout, stderr, file name, or URL
      String val = props.getProperty(outputPropName);
      // Applies to both loggers, whether or not debug is on.
      if (val != null)
      {
        Trc.logger().setLoggingOutput(val);
        Trc.msgLogger().setLoggingOutput(val);
      }

      // Handle com.ibm.CORBA.HidePropertyValues setting
      val = props.getProperty(hpvPropName);
      // Comma-separated names, so "a.b,c.d" adds two hidden properties.
      if (val != null) {
        java.util.StringTokenizer st = new java.util.StringTokenizer(val,",");
        while (st.hasMoreElements()) {
            orbPropMgr.addHiddenProperty((String)st.nextElement());
      }
      }

      return state;
    }

    private void traceDebugProperties(com.ibm.rmi.util.SourcedProperties props, String state, String location)
    {
      String prop   = null;
      String value  = null;
      String source = null;

      // master debug property
      prop   = debugPropName;
      // The master property is always traced with the computed state, even when unset; the others
      // are traced only when set.
      value  = props.getProperty(prop);
      source = props.getSource(prop);
      if (value != null)
    orbPropMgr.traceProperty(prop, state, source, location);
      else
    orbPropMgr.traceProperty(prop, state, location);

      prop   = outputPropName;
      value  = props.getProperty(prop);
      source = props.getSource(prop);
      if (value != null)
      orbPropMgr.traceProperty(prop, value, source, location);

      // and the associated remaining properties
      prop   = componentPropName;
      value  = props.getProperty(prop);
      source = props.getSource(prop);
      if (value != null)
    orbPropMgr.traceProperty(prop, value, source, location);

      prop = hpvPropName;
      value  = props.getProperty(prop);
      source = props.getSource(prop);
      if (value != null)
    orbPropMgr.traceProperty(prop, value, source, location);
    }

    /**
     * Write out and discard the trace buffered before ORB RAS initialization.
     * Synchronized so that the buffer cannot be cleared while it is being written.
     */
    private static synchronized void traceBufferedTrace()
    {
        // Static and synchronized; the buffered trace is replayed only when trace is enabled, but
        // the buffer is cleared and dropped either way, so it is written at most once.
        if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "traceBufferedTrace:2758" );

      if (traceBuffer != null) {
          if (Trc.enabled()) {
            traceBuffer.traceTo(Trc.logger());
        }
          traceBuffer.clear();
          traceBuffer = null;
      }

        if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "traceBufferedTrace:2768" );
    }

    private void parseServerSocketQueueDepth(com.ibm.rmi.util.SourcedProperties props, BuiltinPropertyManager.IntParser intParser)
    {
      // 0 is kept; a non-zero value below 50 is parsed again with 50 as its lower bound, so 10
      // falls outside the range given to boundedValueOf.
      queueDepth = intParser.valueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth",
                                       queueDepth, "parseServerSocketQueueDepth:2785");
      if(queueDepth!=0 && queueDepth < MIN_SOCKET_QUEUE_DEPTH)
    queueDepth = intParser.boundedValueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth",
                                 MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE, queueDepth, "parseServerSocketQueueDepth:2791", false);
    }
  
    /**
     * Traces the caller's stack whenever trace is enabled.
     */
    public boolean getServerKeepAlive()
    {
      if (Trc.enabled()) Trc.info(Trc.FINE, "ORB.getServerKeepAlive call stack: ", Trc.stack("ORB.getServerKeepAlive"), CLASS, "getServerKeepAlive:2802");

        return serverKeepAlive;
    }

    /**
     * IsGrowable is parsed first because the zero-maximum check below depends on it.
     */
    private void parseThreadPoolSettings(com.ibm.rmi.util.SourcedProperties props, BuiltinPropertyManager.IntParser intParser)
    {
      tpIsGrowable=parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", props, "parseThreadPoolSettings:2822");

      // Keep the default maximum in case the configured one is unusable.
      int defaultSize = tpMaxSize;
      // defaultSize keeps the maximum from before this parse so it can be restored.
      tpMaxSize = intParser.boundedValueOf(props,
                            "com.ibm.CORBA.ThreadPool.MaximumSize",
                          0,
                          Integer.MAX_VALUE,
                            tpMaxSize, "parseThreadPoolSettings:2828",true);

      //Set the thread pool minimum.
      tpMinSize = intParser.boundedValueOf(props,
                            "com.ibm.CORBA.ThreadPool.MinimumSize",
                          0,
                          Integer.MAX_VALUE, tpMinSize, "parseThreadPoolSettings:2834",true);

      // a zero maximum is only usable for a growable pool
      if ((tpMaxSize == 0) && (tpIsGrowable == false)) {
        // A zero maximum is accepted only for a growable pool; otherwise the earlier value
        // returns.
        tpMaxSize = defaultSize;
        Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when " +
                 "com.ibm.CORBA.ThreadPool.IsGrowable"+ "is false. Property set to default (" +
                defaultSize + ").", CLASS, "parseThreadPoolSettings:2840");
      }

      // again, check to be sure the minimum size isn't greater than the maximum.
      if (tpMinSize > tpMaxSize) {
        // The minimum is lowered to the maximum, so MinimumSize 8 with MaximumSize 5 yields 5;
        // defaultSize is reused to report the rejected value.
        defaultSize = tpMinSize;
        tpMinSize = tpMaxSize;
        Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " + defaultSize+
                 " as this is larger than " + "com.ibm.CORBA.ThreadPool.MaximumSize" +
                 ". Property set to maximum ("+tpMaxSize+").", CLASS, "parseThreadPoolSettings:2848");
      }
    }

    /**
     * wcharEncoding follows wcharDefault. An absent property turns on variable-length integer
     * encoding for wide strings (bit 4 in getPartnerExtended); a value other than UCS2 or UTF16
     * changes nothing and traces nothing.
     */
    private void parseORBWCharDefault(com.ibm.rmi.util.SourcedProperties props)
    {
      String wcharDefaultProp, wcharDefaultPropSource;
      wcharDefaultProp = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
      wcharDefaultPropSource = props.getSource("com.ibm.CORBA.ORBWCharDefault");

      if (wcharDefaultProp != null) {
      if (wcharDefaultProp.equalsIgnoreCase("UCS2")) {
        wcharDefault = CodeSetMapping.UCS_2;
        wcharEncoding = wcharDefault;     // When used, this should match the wcharDefault setting.
        orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", wcharDefaultProp, "UCS2 (Unicode)", wcharDefaultPropSource, "parseORBWCharDefault:2867", "0x"+Integer.toHexString(wcharDefault));
      } else if (wcharDefaultProp.equalsIgnoreCase("UTF16")) {
        wcharDefault = CodeSetMapping.UTF_16;
        wcharEncoding = wcharDefault;     // When used, this should match the wcharDefault setting.
        orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", wcharDefaultProp, "UTF16", wcharDefaultPropSource, "parseORBWCharDefault:2872", "0x"+Integer.toHexString(wcharDefault));
      }
      } else {
        useVarIntEncodoingforWStrings = true;
      }
    }

    private void parseORBCharEncoding(com.ibm.rmi.util.SourcedProperties props)
    {
      String val, src, newVal;
      // Check for ORBCharEncoding
    val = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
      src = props.getSource("com.ibm.CORBA.ORBCharEncoding");

      if (val != null) {
        // Unknown names map to 0 and, like the wide code sets UCS-2 and UTF-16, are replaced by
        // UTF-8 with an error trace.
        charEncoding = CodeSetMapping.mapFromJavaEncoding(val);

      // Unknown or wide encodings fall back to UTF-8 with a warning
      if(charEncoding == 0 || charEncoding == CodeSetMapping.UCS_2 || charEncoding == CodeSetMapping.UTF_16) {
      charEncoding = CodeSetMapping.UTF_8;
      orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding", val, "UTF8", src, "parseORBCharEncoding:2897", "Unrecognized ORBCharEncoding specified");
      }else{
      orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", val, src, "parseORBCharEncoding:2901");
      }
      } else {
        // trace default value
        newVal = CodeSetMapping.mapToJavaEncoding(charEncoding);
      orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", newVal, "parseORBCharEncoding:2906");
      }
    }

    private void parseInitialReferencesURL(com.ibm.rmi.util.SourcedProperties props)
    {
     String val, src;
    val = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
      src = props.getSource("com.ibm.CORBA.InitialReferencesURL");

      if (val != null) {		// no default, has to be set externally
        // isSINOClient is parsed earlier in parseProperties, so its final value is known here.
        if (isSINOClient()) {
          orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", val,
            "", src, "parseInitialReferencesURL:2925", "not compatible with com.ibm.CORBA.SINOClient=true");
      } else {
        try {
                // A malformed URL raises MalformedURLException, an IOException subclass, so the
                // catch below handles it and the services URL stays unset.
                java.net.URL useUrl = new java.net.URL(val);
              initialReferenceClient.setServicesURL(useUrl);

            orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL", val,
              useUrl.toString(), src, "parseInitialReferencesURL:2933");
          } catch(java.io.IOException e) {
            orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", val,
              "n/a", src, "parseInitialReferencesURL:2936", "exception - see below");
            Trc.ffdc(e, CLASS, "parseInitialReferencesURL:2937");
          }
        }
      }
    }

    private void parseTransportMode(com.ibm.rmi.util.SourcedProperties props) {
        String val  = props.getProperty("com.ibm.CORBA.TransportMode");
        String src  = props.getSource("com.ibm.CORBA.TransportMode");

        if (val != null)
        {
            // Matching is exact and case-sensitive against the policy constants' string forms;
            // other values leave the mode to decideTransportMode.
            if (val.equals(TransportPolicy.CFW.toString())) {
                transportPolicy.setMode(TransportPolicy.CFW);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", val, src, "parseTransportMode:2958");
            }
            else if (val.equals(TransportPolicy.PLUGGABLE.toString())) {
                transportPolicy.setMode(TransportPolicy.PLUGGABLE);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", val, src, "parseTransportMode:2962");
            } else {
                // if not valid, then determine the transport mode based on plug-in initialization
                Trc.ffdc("Invalid value (" + val + ") given for com.ibm.CORBA.TransportMode - will try to determine mode from plugin initialization.", CLASS, "parseTransportMode:2967");
            }
        }
        else
        {
            // When unset the default is only traced; decideTransportMode may still change the
            // mode.
            String desc = TransportPolicy.DEFAULT.toString() + " (subject to plugin initialization)";
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", desc, "parseTransportMode:2972");
                // computed later based on plug-in initialization
            }
    }

    private void parseLocalHost(com.ibm.rmi.util.SourcedProperties props)
    {
      String val  = props.getProperty("com.ibm.CORBA.LocalHost");
      String src  = props.getSource("com.ibm.CORBA.LocalHost");

          if (val != null)
          {
            ORBServerHost = val;
            usingDefaultLocalHost = false;

            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", val, ORBServerHost, src, "parseLocalHost:2991");
          }
          else
          {
            // usingDefaultLocalHost stays true, so getUserSpecifiedLocalHost returns null.
            ORBServerHost = defaultLocalHost();
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, "parseLocalHost:2996");
          }
    }

    private void parseListenerPort(com.ibm.rmi.util.SourcedProperties props)
    {
      // When the property is not set, a system-assigned port is used.
      String plValue = "system assigned";
      String plVal  = props.getProperty("com.ibm.CORBA.ListenerPort");
      String plSrc  = props.getSource("com.ibm.CORBA.ListenerPort");

    try {
        if (plVal != null) {
          // A non-numeric value leaves the port at 0 and usingDefaultListenerPort true, so
          // set_parameters does not initialize transports early.
          ORBServerPort = Integer.parseInt(plVal);
          
          usingDefaultListenerPort = false;
          orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", plVal,
            Integer.toString(ORBServerPort), plSrc, "parseListenerPort:3017");
        } else {
              orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", plValue, "parseListenerPort:3024");
    	}
      } catch (java.lang.NumberFormatException ile) {
          orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort", plVal, plValue,
            plSrc, "parseListenerPort:3020", "exception - see below");
          Trc.ffdc(ile, CLASS, "parseListenerPort:3021");
      }
    }

    /**
     * Parse org.omg.CORBA.ORBListenEndpoints to set server host and port
     */
    private void parseListenEndpoints(com.ibm.rmi.util.SourcedProperties props)
    {
        // Only the first comma-separated endpoint is parsed; its host and, if explicit, its port
        // replace those from LocalHost and ListenerPort.
        String prop = props.getProperty("org.omg.CORBA.ORBListenEndpoints");
        String source = props.getSource("org.omg.CORBA.ORBListenEndpoints");
        if (prop != null) {
            // Only the first endpoint in the list is used.
            String[] endpoints = prop.split(",");
            if (endpoints.length > 1)
                Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first "+
                    "specified endpoint. All other endpoints will be discarded.", CLASS, "parseListenEndpoints:3045");
            String endpoint = endpoints[0];

            try {
                // A BAD_PARAM from parsing the endpoint is reported, and the earlier host and port
                // are kept.
                IIOPAddrImpl address = new IIOPAddrImpl(endpoint);

                String host = address.getHost();
                if (host != null && !host.equals("")){
                    ORBServerHost = host;
                    // The endpoint host overrides com.ibm.CORBA.LocalHost.
               if (!usingDefaultLocalHost)
            Trc.ffdc("com.ibm.CORBA.LocalHost was specified as was the host part of " +
              "org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides " +
              "the former, so localhost will be set to "+ORBServerHost+"\".", CLASS, "parseListenEndpoints:3056");
                    else usingDefaultLocalHost = false;
                    usingEndpointHost = true;
                }

                if (!address.usingDefaultPort()){
                    ORBServerPort = address.getPort();
                    // The endpoint port overrides com.ibm.CORBA.ListenerPort.
               if (!usingDefaultListenerPort)
            Trc.ffdc("com.ibm.CORBA.ListenerPort was specified as was the port in " +
              "org.omg.CORBA.ORBListenEndpoints. The latter, CORBA-defined property overrides " +
              "the former, so the listener port will be set to "+ORBServerPort+"\".", CLASS, "parseListenEndpoints:3067");
                    else usingDefaultListenerPort = false;
                    usingEndpointPort = true;
                }
            } catch (org.omg.CORBA.BAD_PARAM e) {
                Trc.ffdc(e, CLASS, "parseListenEndpoints:3075");
            }
                
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", prop, ORBServerHost+":"+ORBServerPort,
          source, "parseListenEndpoints:3078", "ORBServerHost="+ORBServerHost+", ORBServerPort="+ORBServerPort);
        } else {
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", "Host = " +
                     ORBServerHost+", Port = "+"system assigned", "parseListenEndpoints:3084");
      }
    }

    /**
     * Reports both native code sets with their names and hex values.
     */
    private void traceCharEncoding() {
      if (Trc.enabled()) {
        Trc.warn("ORB Native Codeset (char) = ", 
          CodeSetMapping.mapToJavaEncoding(charEncoding), 
          " (", Trc.hex(charEncoding), ")", CLASS, "traceCharEncoding:3100");
        Trc.warn("ORB Native Codeset (wchar) = ", 
          CodeSetMapping.mapToJavaEncoding(wcharEncoding), 
          " (", Trc.hex(wcharEncoding), ")", CLASS, "traceCharEncoding:3103");
      }
    }


    /**
     * Case-insensitive whole-value patterns: "Yes" or "ENABLED" parse as true and "off" as false;
     * anything else keeps the default and is reported as an error.
     */
    private final String trueValues  = "(?i)(true|yes|on|enable|enabled)";
    private final String falseValues = "(?i)(false|no|off|disable|disabled)";

  // Maximum number of URL indirections followed by createObjectURL.
  private static final int maxObjectURLIterations = 2;

    /**
     * Returns defVal when unset or unrecognized; every outcome is traced, with its source when a
     * value was given.
     */
    private boolean parseBooleanProperty(boolean defVal, String pname,
                                     com.ibm.rmi.util.SourcedProperties props,
                                         String from) {
      String val = props.getProperty(pname);
      String src = props.getSource(pname);
      boolean retval = defVal;

      if (val != null) {
        if (val.matches(trueValues)) {
            retval = true;
          orbPropMgr.traceProperty(pname, val, String.valueOf(retval), src, from);
        } else if (val.matches(falseValues)) {
            retval = false;
          orbPropMgr.traceProperty(pname, val, String.valueOf(retval), src, from);
      } else {
          orbPropMgr.tracePropertyError(pname, val, String.valueOf(retval), src, from,
            "value could not be identified as a boolean");
      }
      } else {
        orbPropMgr.traceProperty(pname, String.valueOf(retval), from);
    }
    return retval;
    }

    /**
     * Returns the value when set, otherwise defVal, tracing either.
     */
    String parseStringProperty(com.ibm.rmi.util.SourcedProperties props,
                               String pname, String defVal, String from)
    {
      String val = props.getProperty(pname);
      String src = props.getSource(pname);

      if (val != null) {
        orbPropMgr.traceProperty(pname, val, src, from);
    } else {
          val = defVal;
        orbPropMgr.traceProperty(pname, defVal, from);
    }
      return val;
    }

    /**
     * Returns the index of the value (case-insensitive) of the given property
     * in values, or defaultIndex if it is unset or not recognized.
     */
    int parseStringPropertyIndex(com.ibm.rmi.util.SourcedProperties props,
            String pname, String[] values,
            int defaultIndex, boolean skipTrace, String from) {
          // DynamicStubs="Always" returns 2. An unset property returns defaultIndex, traced only
          // when that index names a value above 0; an unknown value also returns defaultIndex and
          // is reported unless skipTrace is set.
          assert(values != null && values.length > 0);

          String val = props.getProperty(pname);
          String src = props.getSource(pname);
      String defaultMsg = "(default)";
          if(defaultIndex>0 && defaultIndex< values.length)
              defaultMsg = values[defaultIndex];

          if (val != null) {
              for (int i = 0; i < values.length; i++) {
                  if (values[i].equalsIgnoreCase(val)) {
                      orbPropMgr.traceProperty(pname, val, src, from);
                      return i;
                  }
              }

              if(!skipTrace){
                  StringBuffer value = new StringBuffer();
                  for(int i=0;i<values.length; i++){
                      if(i!=0)
                          value.append(" | ");
                      value.append(values[i]);
                  }
                orbPropMgr.tracePropertyError(pname, val, defaultMsg, src, from,
                                      "property should be one of: "+ value.toString());
          }
          } else if( !defaultMsg.equals("(default)")){
            orbPropMgr.traceProperty(pname, defaultMsg, from);
          }
          return defaultIndex;
      }

    protected String getORBInitialHost() {
        return ORBInitialHost;
    }

    protected int getORBInitialPort() {
        return ORBInitialPort;
    }

    public int getCharEncoding() {
        return charEncoding;
      }

    public int getWCharEncoding() {
        return wcharEncoding;
    }

    public int getWCharDefault() {
        return wcharDefault;
    }

    public String getORBServerHost() {
        return ORBServerHost;
    }

    protected int getBufferSize()
    {
      return bufferSize;
    }

  public boolean getClientCallback() {
    return clientCallback;
  }

    protected int getFragmentSize()
    {
      return fragmentSize;
    }

    public com.ibm.rmi.iiop.BufferPool getBufferPool(){
       return bufferPool;
    }

    public com.ibm.rmi.iiop.BufferPool getLargeDataBufferPool(){
       return largeDataBufferPool;
    }

    public int getLargeDataBufferSize()
    {
        return largeDataBufferSize;
    }

  protected int getSocketQueueDepth()
  {
    return queueDepth;
  }

  public boolean useProxyStubs()
  {
    return proxyStubs > 0;
  }

  public boolean forceProxyStubs()
  {
    return proxyStubs > 1;
  }

  protected boolean getAlwaysUseOMG4796() {
    return alwaysUseOMG4796;
  }


  public boolean getUseOMG5689() {
    return useOMG5689;
  }

  protected boolean getAllowUserInterrupt() {
    return allowUserInterrupt;
  }

  public boolean isSchemaEnabled() {
    return useSchema;
  }

  public boolean canEncodeStringsInVarint() {
    return useVarIntEncodoingforWStrings;
  }

  protected String getAppletHost()
  {
    return appletHost;
  }

    protected java.net.URL getAppletCodeBase() {
        return appletCodeBase;
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        checkState();
        return newOutputStream();   // Must be implemented by subclasses
      }

    public int getPartnerVersion()
    {
      // Packs this ORB's major and minor version into the one int sent in the partner version
      // context.
      return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
    }


    // Extended version: bit flags describing this ORB's capabilities, computed once.
    public short getPartnerExtended()
    {
      // Computed once under the ORB lock. Bits: 1 cached request contexts, 2 CFW, 4 client
      // callbacks, 8 schema IDR, 16 varint wide strings; cached contexts with CFW and callbacks
      // give 1+2+4 = 7. A caller that finds the value already set inside the lock returns without
      // the trace line.
      if(extendedVersionId==-1)
      {
        synchronized(this)
        {
          if(extendedVersionId==-1)
          {
            short id = 0;
            if(requestContextsAreCached())
              id |= 1;
            if(useCFW())
              id |= 1 << 1;
            if (clientCallback)
              id |= 1 << 2;
            if(useSchema)
              id |= 1 << 3;

            if(useVarIntEncodoingforWStrings)
              id |= 1 << 4;
            extendedVersionId = id;
          }
          else
            return extendedVersionId;
        }
      }

      if (Trc.enabled()) Trc.complete(Trc.FINE, "Extended:", Integer.toString(extendedVersionId), " ThreadID:", Thread.currentThread().getName(), CLASS, "getPartnerExtended:3420");

      return extendedVersionId;
    }


    protected boolean requestContextsAreCached()
    {
        // Subclasses whose runtime class name starts with com.ibm.cics report uncached request
        // contexts.
        if(this.getClass().getName().startsWith("com.ibm.cics"))
         return false;
        return true;
    }

    protected ServiceContext getPartnerServiceCtx()
    {
      // The encapsulation holds the endian flag, the extended flags as a ushort and the packed
      // version as a ulong; the stream's buffer is released once the bytes are copied.
      if(partnerVersionCtx == null)
      {
        CDROutputStream outputStream = newOutputStream();
        outputStream.putEndian();

        //Write version
        outputStream.write_ushort(getPartnerExtended());
        outputStream.write_ulong(getPartnerVersion());

        partnerVersionCtx = new com.ibm.rmi.ServiceContext(Connection.PARTNER_VERSION, outputStream.toByteArray());
        outputStream.releaseBuffer();
      }
      return partnerVersionCtx;
    }

  protected CodeSetComponentInfo getCodeSetComponentInfo()
  {
    // Built once, so later changes to the encodings are not reflected.
    if(nativeCodeset == null)
      nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());
    return nativeCodeset;
  }

  protected String[] getArguments()
  {
    return arguments;
  }

  public Current get_current()
  {
    throw new org.omg.CORBA.NO_IMPLEMENT("get_current() not implemented",
        1229125922, CompletionStatus.COMPLETED_NO);
  }

  public int getRequestRetriesCount()
  {
    return requestRetriesCount;
  }

  public int getRequestRetriesDelay()
  {
    return requestRetriesDelay; // retrieve in ms
  }

  public int getRequestTimeout()
  {
    // Seconds to milliseconds, so 30 gives 30000; the same holds for the locate, fragment and
    // connect timeouts below.
    return (requestTimeout * 1000); // retrieve in ms
  }

  public int getLocateRequestTimeout()
  {
        return (locateRequestTimeout * 1000);
    }


  public int getFragmentTimeout()
  {
    return (fragmentTimeout * 1000); // retrieve in ms
  }

  public int getConnectTimeout()
  {
    return (connectTimeout * 1000); // retrieve in ms
  }

   public boolean getLocateRequest() {
       return useLocateRequest;
   }

  public boolean noLocalInterceptors() {
    return noLocalInterceptors;
  }

  // Save object references locally without making copies.
  public boolean noLocalCopies() {
    return noLocalCopies;
  }


  public boolean getCbSupported() {
      return cbSupported;
  }

  public boolean getCodebaseURLEnabled() {
    return codebaseURLEnabled;
  }

  public boolean alwaysSendConnectionContexts() {
    return alwaysSendConnectionContexts;
  }


  public boolean isAutonomicMode(){
    return autonomicMode;
  }


  //Connection Multiplicity
  public int getConnectionMultiplicity()
  {
    return connectionMultiplicity;
    }

  //Connection table sizes
  public int getHighWaterMark()
  {
    return highWaterMark;
    }

  public int getLowWaterMark()
  {
    return lowWaterMark;
    }

  public short getAddressingDisposition()
  {
    return addressingDisposition;
  }
  public void setAddressingDisposition(short addressingDispositionValue)
  {
    addressingDisposition = addressingDispositionValue;
  }


  public boolean isSINOClient()
  {
    return isSINOClient;
  }

  // Whether wchar data may be sent/received over GIOP 1.0.
  public boolean allowSendingGiop10Wchars(){
    return enableWCharSend;
  }
  public boolean allowReceivingGiop10Wchars(){
    return enableWCharReceive;
  }


  public byte getMaxGIOPMinor() {
    return maxGIOPMinor;
  }

  public int getThreadPoolMaxSize() {
    return tpMaxSize;
  }

  public int getThreadPoolMinSize() {
    return tpMinSize;
  }


  public long getThreadPoolTimeOut() {
    return tpTimeOut;
  }

  public boolean getThreadPoolIsGrowable()
  {
    return tpIsGrowable;
  }

  // External APIs

    /**
     * Create NVList with (initial) given count.
     */
    public NVList create_list(int count) {
        // Each of these factories checks state first, so they fail with BAD_INV_ORDER before
        // initialization or after shutdown to INACTIVE.
        checkState();
        return new NVListImpl(this, count);
    }

    /**
     * Create NVList from an operation name.
     */
    public NVList create_operation_list(org.omg.CORBA.Object oper) {
        throw new org.omg.CORBA.NO_IMPLEMENT
                          ("create_operation_list() not implemented",
                           1229125924, CompletionStatus.COMPLETED_NO);
    }


    /**
     * Create a NamedValue with the given name, value (Any), and
     * flags (ARG_IN.value etc.)
     */
    public NamedValue create_named_value(String name, org.omg.CORBA.Any value, int flags) {
        checkState();
        return new NamedValueImpl(this, name, value, flags);
    }


    /**
     * Create empty excpetion list.
     */
    public ExceptionList create_exception_list() {
        checkState();
        return new ExceptionListImpl();
    }


    /**
     * Create empty context string list.
     */
    public ContextList create_context_list() {
        checkState();
        return new ContextListImpl(this);
    }

    /**
     * Create empty Environment.
     */
    public org.omg.CORBA.Environment create_environment() {
        checkState();
        return new EnvironmentImpl();
    }

    public Context get_default_context() {
        throw new org.omg.CORBA.NO_IMPLEMENT
                            ("get_default_context() not implemented",
                             1229125926, CompletionStatus.COMPLETED_NO);
    }

    /**
     * This is the place where requests get sent for processing
     */
    public void send_multiple_requests_oneway(Request[] req) {
        // Requests are sent in order and not tracked, so get_next_response never returns them.
        checkState();
        for (int i = 0; i < req.length; i++)
            req[i].send_oneway();
    }


    public void send_multiple_requests_deferred(Request[] req) {
        // All requests are added before any thread starts, so get_next_response can find one whose
        // reply arrives at once; each request then runs on its own thread through AsynchInvoke.
        checkState();
        for (int i = 0; i < req.length; i++)
    _dynamicRequests.addElement(req[i]);

    for (int i = 0; i < req.length; i++){
      AsynchInvoke async =
        new AsynchInvoke(this, (RequestImpl) req[i], true);

      new Thread(async).start();
    }
    }

  public boolean poll_next_response() {
    // Reports whether any outstanding deferred request has a response, without removing it.
    checkState();
    for (Enumeration e = _dynamicRequests.elements(); e.hasMoreElements();)
      if (((Request) e.nextElement()).poll_response())
        return true;
    return false;
  }

    /**
     * Gets the next response to a request that was sent with send_multiple_requests_deferred().
     */
    public Request get_next_response()
           throws org.omg.CORBA.WrongTransaction {
       // The flag is reset before each scan, so a notifyResponse arriving between the scan and the
       // wait leaves it set and the wait returns at once. The first ready request in submission
       // order is completed with get_response, removed and returned.
       checkState() ;
        while (true) {

            synchronized(_dynamicRequests) {
                _svResponseReceived.reset();
                for( Enumeration e = _dynamicRequests.elements(); e.hasMoreElements(); ) {
                    Request req = (Request) e.nextElement() ;
                    if (req.poll_response()) {
                        req.get_response();
                        _dynamicRequests.removeElement(req);
                        return req;
                    }
                }
            }

            synchronized( _svResponseReceived ) {
                // The flag was reset before the scan. The call waits until notifyResponse sets it,
                // ignoring interrupts, even with nothing outstanding.

                while( !_svResponseReceived.value() ) {
                    try{
                        _svResponseReceived.wait();
                    } catch( InterruptedException ex ) {
                    }
                }
                _svResponseReceived.reset();
            }
        }
    }


    /**
     * Sets the flag under its own monitor and wakes one waiter in get_next_response.
     */
    synchronized void notifyResponse() {
        synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }

    public IOR objectToIOR(org.omg.CORBA.Object stub) {
        if (Trc.enabled()) Trc.begin1(Trc.FINE, stub.getClass().getName(), CLASS, "objectToIOR:3900" );

        IOR ior;
        if (stub == null) {
            throw new BAD_PARAM
                                ("Cannot create IOR for null object reference",
                                 1229124117, CompletionStatus.COMPLETED_NO);
        }

        com.ibm.CORBA.iiop.ClientSubcontract scd = null;
        ObjectImpl reactiveStub;
        // A DynamicStub is unwrapped so the delegate of the stub it wraps is used.
        if (stub instanceof DynamicStub)
        {
           reactiveStub = ((DynamicStub)stub).getStub();
        } else
           reactiveStub = (ObjectImpl)stub ;

        try
        {
            // A missing delegate (BAD_OPERATION) or a DisconnectedDelegate leaves scd null, which
            // triggers the connect below.
            Delegate delegate = reactiveStub._get_delegate();
            if (!(delegate instanceof DisconnectedDelegate))
                scd = (com.ibm.CORBA.iiop.ClientSubcontract)delegate;
        } catch (BAD_OPERATION bad) {}

        if (scd == null) {
            // IDL objects are connected through connect(), RMI stubs through Stub.connect, whose
            // RemoteException is only traced; the delegate is then read again and cast to
            // ClientSubcontract.
            if (!(reactiveStub instanceof javax.rmi.CORBA.Stub)) { // An org.omg object
                connect(stub);
            }
            else{
                try {
                    ((javax.rmi.CORBA.Stub)reactiveStub).connect(this);
                }
                catch (java.rmi.RemoteException re) {
                    if (Trc.enabled (1))
                        Trc.info ( Trc.FINE, re, CLASS, "objectToIOR:3938" );
                }
            }
            scd = (com.ibm.CORBA.iiop.ClientSubcontract) reactiveStub._get_delegate();
        }

        ior = scd.marshal();

        if (Trc.enabled(1)) Trc.complete(Trc.FINEST, CLASS, "objectToIOR:3951" );

        return ior;
    }

    public org.omg.CORBA.Object IORToObject(IOR ior) {
        if (ior == null) {
            throw new BAD_PARAM
                                ("Cannot create object from null IOR",
                                 1229124139, CompletionStatus.COMPLETED_NO);
        }

        // Resolution goes through an IorURL wrapping the IOR.
        return new IorURL(ior, this).resolve(this);
    }


    public String object_to_string(org.omg.CORBA.Object object) {
        checkState();

        // LocalObjects raise MARSHAL; null yields the stringified null IOR.
        if (object != null && object instanceof LocalObject) {
            throw new MARSHAL
                                ("LocalObjects cannot be externalized with object_to_string",
                                 1330446340, CompletionStatus.COMPLETED_NO);
        }

        if (object == null) {
            return com.ibm.rmi.IOR.NULL.stringify(this);
        } else {
            IOR ior = objectToIOR(object);
            return ior.stringify();
        }
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        // checkState(false) is the same check as checkState().
        checkState(false);
    return objectURLToObject(createObjectURL(str));
  }

  public static ObjectURL createObjectURL(String str) {
    // Starts the indirection count at 0.
    return createObjectURL(str, 0);
  }

  private static ObjectURL createObjectURL(String str, int iteration) {
        if (Trc.enabled(1)) Trc.begin2(Trc.FINER, str, Trc.str(iteration), CLASS, "createObjectURL:4019");

    // The count goes 0, 1, 2 across two URL reads; a third read reaches iteration 3 and fails
    // here, so a string resolves only through at most two indirections.
    if (iteration > maxObjectURLIterations) {
          throw new BAD_PARAM
            ("Too many ObjectURL indirections",
             1330446343, CompletionStatus.COMPLETED_NO);
    }

    if (str == null) {
      throw new BAD_PARAM
        ("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
    }

       // Leading and trailing whitespace is ignored.
       String    input = str.trim();

    // The corbaloc: and corbaname: prefixes match in any case, as in "CORBALOC:iiop:h:2809/Key";
    // "IOR:" must be upper case.
    if (input.length() >= "corbaloc:".length()
        && "corbaloc:".equalsIgnoreCase(input.substring(0, "corbaloc:".length()))) {
      return new Corbaloc(input);
    }

    if (input.length() >= "corbaname:".length()
        && "corbaname:".equalsIgnoreCase(input.substring(0, "corbaname:".length())))
    {
      return new Corbaname(input);
    }

    if (input.startsWith("IOR:")) {
      return new IorURL(input);
    }

        // Only file: URLs are followed unless com.ibm.corba.iiop.AllowVulnerableUrlSchemas is set
        if (!input.toLowerCase().startsWith("file:") && ForbidVulnerableUrlSchemasSettingHolder.FORBID_VULNERABLE_URL_SCHEMAS) {
            // Without the system property, only file: URLs get past this check.
            throw new BAD_PARAM("Restricted URL schema: " + input, 1330446343, CompletionStatus.COMPLETED_NO);
        }

    java.net.URL       url;
    // An over-long URL is treated as malformed and reported as BAD_PARAM.
    try {
      // Validate URL length
      if (Validator.isValidURLLength(input))
        url = new java.net.URL(input);
      else
        throw new java.net.MalformedURLException("Request-URI Too Long");
    } catch (java.net.MalformedURLException ex) {
      Trc.ffdc(ex, CLASS, "createObjectURL:4078");
      throw new BAD_PARAM (input + ":" + ex.toString(), 1330446346,
                       CompletionStatus.COMPLETED_NO);
    }
    // Only the first line is read; an empty resource makes input null, and the recursive call then
    // fails with "String is null".
    try (java.io.BufferedReader reader =
        new java.io.BufferedReader(new java.io.InputStreamReader(url.openStream()))) {
      input = reader.readLine();
    } catch (java.io.IOException ex) {
      Trc.ffdc(ex, CLASS, "createObjectURL:4092");
      throw new BAD_PARAM (input + ":" + ex.toString(), 1330446346,
                       CompletionStatus.COMPLETED_NO);
    }

    // The line read is handled like the original string, one level deeper.
    return createObjectURL(input, iteration + 1);
  }

    /**
     * Constant-free enum used as a holder: the property is read once, when the holder is first
     * used, and the result lasts for the class's lifetime.
     */
    enum ForbidVulnerableUrlSchemasSettingHolder {
        ;
        final static boolean FORBID_VULNERABLE_URL_SCHEMAS;

        static {
            FORBID_VULNERABLE_URL_SCHEMAS = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                public Boolean run() {
                    // Boolean.getBoolean is true only for "true" in any case, so only that value
                    // allows other URL schemes.
                    return !Boolean.getBoolean("com.ibm.corba.iiop.AllowVulnerableUrlSchemas");
                }
            });
        }
    }

    public org.omg.CORBA.Object objectURLToObject(ObjectURL objectURL) {
      checkState();

        if (objectURL == null) {
            throw new BAD_PARAM
                ("Cannot create object from null ObjectURL",
                         1229124142, CompletionStatus.COMPLETED_NO);
        }

    // Any ObjectURL that is not an IOR is resolved as a Corbaloc.
    if (objectURL.isIOR()) {
      return ((IorURL) objectURL).resolve(this);
    } else {
      return ((Corbaloc) objectURL).resolve(this);
    }
    }



    /**
     * Connect the given servant to this ORB using the default server subcontract.
     */
    public void connect(org.omg.CORBA.Object servant) {
        // Server subcontract 0 creates the reference with the transport's server IIOP profile; any
        // failure becomes OBJ_ADAPTER.
        if (Trc.enabled(1)) Trc.begin1(Trc.FINER,servant.getClass().getName(), CLASS, "connect:4142" );

        checkState();

        try {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, servant, getTransport().getServerIIOPProfile());
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "connect:4154");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - "+
                    "couldn't get Server Subcontract:" +
                    e.toString(), 1229126543,
                    CompletionStatus.COMPLETED_NO);	}

        if (Trc.enabled(1)) Trc.complete(Trc.FINER, CLASS, "connect:4163" );
    }

    public void internalConnect(org.omg.CORBA.Object servant){
        if (Trc.enabled(1)) Trc.begin1(Trc.FINER, servant.getClass().getName(), CLASS, "internalConnect:4172" );

        // With client callbacks off this is a plain connect; with them on, a null profile is
        // passed to server subcontract 0.
        if (!clientCallback) {
            connect(servant);  // use the regular connect call
            if (Trc.enabled(1)) Trc.complete(Trc.FINER, CLASS, "internalConnect:4179" );
            return;
        }

        try {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, servant, null);
        } catch(Exception e){
            Trc.ffdc(e, CLASS, "internalConnect:4193");
            throw new OBJ_ADAPTER( "ORB_CONNECT_ERROR (6) - "+
                       "couldn't get Server Subcontract:" +
                   e.toString(), 1229126544,
                   CompletionStatus.COMPLETED_NO);
        }

        if (Trc.enabled(1)) Trc.complete(Trc.FINER, "File read successfully", CLASS, "internalConnect:4202" );
    }

    /**
     * Disconnect from the Orb
     */
    public void disconnect(org.omg.CORBA.Object servant) {
        // The stub cache for the tie is purged first, whatever follows.
        checkState();
        com.ibm.rmi.util.Utility.purgeStubForTie(servant);

        try {
            ObjectImpl reactiveStub;
            if (servant instanceof DynamicStub)
            {
                reactiveStub = ((DynamicStub)servant).getStub();
            } else
                reactiveStub = (ObjectImpl)servant ;

            // A DisconnectedDelegate means nothing to destroy, and a missing delegate
            // (BAD_OPERATION) is ignored; otherwise the object key from the marshalled IOR picks
            // the server subcontract that destroys the reference.
            Delegate delegate = reactiveStub._get_delegate();
            if (!(delegate instanceof DisconnectedDelegate)) {
                com.ibm.CORBA.iiop.ClientSubcontract clientSC =
                    (com.ibm.CORBA.iiop.ClientSubcontract) delegate;
                IOR ior = clientSC.marshal();
                ObjectKey objKeyObj = ior.getProfile().getObjectKeyObject();
                ServerSubcontract scd = getSubcontractRegistry().getServerSubcontract(objKeyObj);
                if (scd == null)
                    throw new OBJ_ADAPTER("Couldn't get subcontract for key " +
                                          objKeyObj, 1229126534,
                                          CompletionStatus.COMPLETED_MAYBE);

                scd.destroyObjref(servant) ;
            }
        } catch(BAD_OPERATION bad) {
            // do nothing
        } catch (OBJ_ADAPTER oa) {
            // OBJ_ADAPTER passes through unchanged; any other exception is wrapped.
            throw oa;
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "disconnect:4249");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - "+
                    "couldn't get Server Subcontract:"+
                    e.toString(), 1229126545,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }


    /**
     * Factory methods for creating TypeCode's.
     */
      public org.omg.CORBA.TypeCode get_primitive_tc(TCKind tcKind) {
        // Delegates to the static TypeCodeImpl factory, while the factories below build a new
        // TypeCodeImpl tied to this ORB on each call.
        checkState();
        return TypeCodeImpl.get_primitive_tc(tcKind);
    }


  /**
     * Create a struct TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_struct_tc(String id,
                                                   String name,
                                                   org.omg.CORBA.StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }


    /**
     * Create a union TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_union_tc(String id,
                                                  String name,
                                                  org.omg.CORBA.TypeCode disc,
                                                  org.omg.CORBA.UnionMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_union, id, name, disc, members);
    }


    /**
     * Create an enum TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_enum_tc(String id,
                                                 String name,
                                                 String[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }


    /**
     * Create an alias TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_alias_tc(String id,
                                                  String name,
                                                  org.omg.CORBA.TypeCode orig) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, orig);
    }

    /**
     * Create an exception TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_exception_tc(String id,
                                                      String name,
                                                      org.omg.CORBA.StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }


    /**
     * Create an interface TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    /**
     * Create a string TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_string_tc(int bound) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    /**
     * Create am wide string TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    /**
     * Create an sequence TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_sequence_tc(int bound,
                                                     org.omg.CORBA.TypeCode elementType) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, elementType);
    }

    /**
     * Create an Recursive sequence TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) {
        checkState();
        // Uses the same sequence kind as create_sequence_tc, with the offset in place of an
        // element type.
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }

    /**
     * Create an Array TypeCode with the given components.
     */
    public org.omg.CORBA.TypeCode create_array_tc(int length,
                                                  org.omg.CORBA.TypeCode elementType) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_array, length, elementType);
    }


    public org.omg.CORBA.TypeCode create_native_tc(String id, String name){
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_native, id, name) ;
    }
    public org.omg.CORBA.TypeCode create_abstract_interface_tc(String id,
                                                               String name) {
        checkState() ;
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name) ;
    }

    public org.omg.CORBA.TypeCode create_fixed_tc(short digits, short scale) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
  }

  public org.omg.CORBA.TypeCode create_value_tc(String id, String name,
        short type_modifier, org.omg.CORBA.TypeCode concrete_base,
        org.omg.CORBA.ValueMember[] members){
      checkState();

      // A null concrete base is replaced by a tk_null TypeCode.
      if(concrete_base == null) {
          concrete_base = new TypeCodeImpl(TCKind._tk_null);
      }
      return new TypeCodeImpl(this, TCKind._tk_value, id, name, type_modifier,
           concrete_base, members);
  }

    public org.omg.CORBA.TypeCode create_recursive_tc(String id) {
        checkState();
        // Built from the repository id alone.
        return new TypeCodeImpl(this, id);
    }

public org.omg.CORBA.TypeCode create_value_box_tc(String id, String name, org.omg.CORBA.TypeCode boxed){
      checkState();
      return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, boxed);
  }

    /**
     * Create an Any with a null TypeCode and null value.
     */
    public Any create_any() {
        checkState();
        return new AnyImpl(this);
    }

    public void setTypeCode(String id, TypeCodeImpl tci) {
      // Shared static map, so the entry is visible to every ORB instance.
      typeCodeMap.put(id, tci);
    }

    public TypeCodeImpl getTypeCode(String id) {
      return (TypeCodeImpl)typeCodeMap.get(id);
  }

    /**
     * Get an array of names that we can use for resolve_initial_references.
     */
    public String[] list_initial_services() {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    /**
     * Get an object for the given name.
     */
  public org.omg.CORBA.Object resolve_initial_references(String id)
    throws InvalidName {
        // The first RootPOA request creates and registers the POA, unless the ORB is SHUTDOWN,
        // then falls through to the initial reference client, which returns the registered POA;
        // later requests get the cached POA directly.
        checkState(false);
    // The root POA is created on first request, unless the ORB is shut down.
    if (id.equals("RootPOA")) {
      if ((rootPOA == null) && (getState() != SHUTDOWN)) {
        initializePOA();
        rootPOA.initializeTemplateProfile();
      } else {
        if (rootPOA != null)
          return (org.omg.CORBA.Object) rootPOA;
      }
    }
  
        return initialReferenceClient.resolve_initial_references(id);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String id,
                               String[] defaultRefs) throws InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(
                                                           id, defaultRefs);
    }


    protected String[] list_initial_services_remote(String[] defaultRefs) {
        return initialReferenceClient.
                                  list_initial_services_remote(defaultRefs);
    }


    /**
     * Blocks until the ORB is shut down.
     */
    public void run() {
        // Blocks until another thread notifies shutdownObj; an interrupt also ends the wait and
        // returns without error.
        checkState();
        synchronized (shutdownObj) {
          try {
            shutdownObj.wait();
          } catch (InterruptedException ex) {}
        }
    }

    public boolean work_pending()
    {
    throw new org.omg.CORBA.NO_IMPLEMENT(
        "work_pending() not implemented",
        1229125929, CompletionStatus.COMPLETED_NO);

  }

    public void perform_work()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT(
        "perform_work() not implemented",
        1229125930, CompletionStatus.COMPLETED_NO);
    }


    /**
     * Registers a ValueFactory for the given repository id.  Returns the
     * previous factory, or null if none.
     */
    public ValueFactory register_value_factory(String id,
            ValueFactory factory) {
        // Null arguments raise BAD_PARAM naming the missing one; the J2EE container plugin, if
        // present, may veto with NO_PERMISSION, which is reported and rethrown. Returns the
        // factory previously registered for the id, or null.
        if ( id == null || factory == null ) { // Bad parameter passed - raise exception
           throw new BAD_PARAM(
              (id == null ? "repositoryID" : id + ":valueFactory") + " is null",
              1330446337,
              CompletionStatus.COMPLETED_NO);
        }

        J2EEContainerPlugin mgr = getJ2EEContainerPlugin();
        try {
                if (mgr != null) {
                    mgr.checkRegister_value_factory(id);
                }
        } catch(org.omg.CORBA.NO_PERMISSION ex) {
            Trc.ffdc(ex, CLASS, "register_value_factory:4690");
            throw ex;
        }
        return (ValueFactory) valueFactoryCache.put(id, factory) ;
    }

    /**
     * Unregisters a ValueFactory for the given repository id.
     */
    public void unregister_value_factory(String id){
        // Fails with BAD_PARAM for a null or unregistered id, after the same J2EE veto check as
        // registration.
        if (id == null) { // Bad parameter passed - raise exception
           throw new BAD_PARAM("repositoryID is null", 1330446337, CompletionStatus.COMPLETED_NO);
        }

        J2EEContainerPlugin mgr = getJ2EEContainerPlugin();
        try {
                if (mgr != null) {
                    mgr.checkUnregister_value_factory(id);
                }
        } catch(org.omg.CORBA.NO_PERMISSION ex) {
                Trc.ffdc(ex, CLASS, "unregister_value_factory:4722");
                throw ex;
        }

        if (valueFactoryCache.remove(id) == null) {      // Bad parameter passed - raise exception
           throw new BAD_PARAM(id + " not in value factory cache", 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }
    /**
     * Looks up and returns a ValueFactory for the given repository id.
     */
    public ValueFactory lookup_value_factory(String id)
    {
         // Registered factories win; otherwise Utility.getFactory locates one by id, and that
         // result is not stored in the cache; its MARSHAL becomes BAD_PARAM.
         ValueFactory vFactory = (ValueFactory) valueFactoryCache.get(id) ;
         if (vFactory != null){
             return vFactory;
         }
        try{
            return com.ibm.rmi.util.Utility.getFactory(null, null, null, id);
        }
        catch (org.omg.CORBA.MARSHAL m){
            Trc.ffdc(m, CLASS, "lookup_value_factory:4754");
            throw new BAD_PARAM(id+":"+ m.toString(),
                                        1330446337,
                      CompletionStatus.COMPLETED_NO);
          }
      }

    protected IOR getServantIOR(PartnerVersion key) {
        // The IOR is marshalled from the delegate of the cached CodeBase servant for this partner.
        com.ibm.CORBA.iiop.ClientSubcontract scd = (com.ibm.CORBA.iiop.ClientSubcontract) getCodeBaseServant(key)._get_delegate();
        return scd.marshal();
  }

    // One CodeBase servant for partners that use wchar and one for those that don't
    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion key) {
    // The first partner of each kind fixes the partner version stored in that servant; later
    // partners of the same kind share it.
    if (!PartnerVersionUtil.useWChar(key.getPartnerMajor(),key.getPartnerMinor())) {
      if (servantOld == null) {
                servantOld = createCodeBaseServant(key);
            }
            return servantOld;
        } else {
            if (servantNew == null) {
                servantNew = createCodeBaseServant(key);
            }
            return servantNew;
        }
    }
    
    private org.omg.CORBA.portable.ObjectImpl createCodeBaseServant(PartnerVersion key) {
    // Connected through internalConnect, so with client callbacks on no server profile is used.
    FVDCodeBaseImpl impl = new FVDCodeBaseImpl();
    impl.setPartnerVersion(key.getPartnerMajor(),key.getPartnerMinor(),key.getPartnerExtended());
    CodeBase_Tie tie = new CodeBase_Tie(impl);
    internalConnect(tie);
    return tie;
    }


    protected void register_initial_reference( String id,
                        org.omg.CORBA.Object object)
        throws org.omg.CORBA.ORBPackage.InvalidName {
        initialReferenceClient.register_initial_reference(id, object);
    }

    /**
     * Keys are boxed policy type ints.
     */
    private java.util.concurrent.ConcurrentHashMap policyFactories = new java.util.concurrent.ConcurrentHashMap();

    public void register_policy_factory(int type, PolicyFactory policy_factory) {
      // putIfAbsent keeps the first factory for a type atomically; a second registration gets
      // BAD_INV_ORDER.
      // only register the policy factory if none exists for this policy type
      if (null != policyFactories.putIfAbsent(type, policy_factory))
      {
          throw new org.omg.CORBA.BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + type,
                                                 1330446348,
                                                 CompletionStatus.COMPLETED_NO);
      }
    }

    public PolicyFactory get_policy_factory(int type)
    {
      // Null when no factory is registered for the type.
      return (PolicyFactory)policyFactories.get(type);

    }

    public org.omg.CORBA.Policy create_policy(int type, org.omg.CORBA.Any val)
        throws org.omg.CORBA.PolicyError
    {
        checkState();

        //See if we have a PolicyFactory for this policy type
        PolicyFactory policy_factory = (PolicyFactory)policyFactories.get(type);
        // Raises PolicyError with reason code 0 when no factory is registered.
        if (policy_factory == null)
        {
            //If not, an exception is raised.
            throw new org.omg.CORBA.PolicyError("A PolicyFactory does not exist for PolicyType " + type,
                                                 (short)0);
        }

        //Invoke create_policy() on the PolicyFactory
        return policy_factory.create_policy(type, val);

    }

    // Created on first publication of an INS service.
    private INSRegistry insRegistry = null;

  protected void publishINSService(String key, org.omg.CORBA.Object serv) {
    // local objects are not published
    if (!(serv instanceof LocalObject)) {
    // The registry is created with the first published service and handed to the subcontract
    // registry.
    if (insRegistry == null) {
            insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
            ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setINSRegistry(insRegistry);
    }
    insRegistry.registerService(key, serv);
  }
  }

    public PMIPlugin getPMIServer()
    {
      // return PMIPlugin if already initialized
      if (checkedPMIPlugin) {
        return pmiServer;
      }

      // Same caching rule as getWLMPlugin: not cached while ACTIVE, fixed once found or once the
      // state has moved past ACTIVE.
      int State = checkState(true);

      // return PMIPlugin if found
      if (pluginRegistry != null) {
        pmiServer =
            (com.ibm.CORBA.iiop.PMIPlugin) pluginRegistry.getInstance(PMI_PLUGIN);
      }

      if ( pmiServer != null || State > ACTIVE ) {
        checkedPMIPlugin = true;
      }

      return pmiServer;
    }

    public LSDPlugin getLSDPlugin()
    {
      // return LSDPlugin if already initialized
      if (checkedLSDPlugin) {
        return lsdPlugin;
      }

      int State = checkState(true);

      // return LSDPlugin if found
      if (pluginRegistry != null) {
        lsdPlugin =
            (com.ibm.CORBA.iiop.LSDPlugin) pluginRegistry.getInstance(LSD_PLUGIN);
      }

      if ( lsdPlugin!= null || State > ACTIVE ) {
        checkedLSDPlugin = true;
      }

      return lsdPlugin;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin()
    {
      // return J2EEContainerPlugin if already initialized
      if (checkedJ2EEPlugin) {
        return j2EEPlugin;
      }

      // The plugin found here also gates register_value_factory and unregister_value_factory.
      int State = checkState(true);

      // return J2EEContainerPlugin if found
      if (pluginRegistry != null) {
        j2EEPlugin =
            (com.ibm.CORBA.iiop.J2EEContainerPlugin) pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);
      }

      if ( j2EEPlugin != null || State > ACTIVE ) {
        checkedJ2EEPlugin = true;
      }

      return j2EEPlugin;
    }

    public AsynchronousServantPlugin getAsynchronousServantPlugin()
    {
      // return AsynchronousServantPlugin if already initialized
      if (checkedAsynchPlugin) {
        return asynchPlugin;
      }

      int State = checkState(true);

      // return AsynchronousServantPlugin if found
      if (pluginRegistry != null) {
        asynchPlugin =
            (com.ibm.CORBA.iiop.AsynchronousServantPlugin) pluginRegistry.getInstance(ASYNCH_PLUGIN);
      }

      if ( asynchPlugin != null || State > ACTIVE ) {
        checkedAsynchPlugin = true;
      }

      return asynchPlugin;
    }


    /**
     ** Plugin support.
     **/

    public Plugin getPlugin(String plugin) {
        // Returns null while the registry does not exist yet.
        checkState();
        Plugin l_p = null;

        if ( pluginRegistry != null )
            l_p = pluginRegistry.getInstance(plugin);

        return l_p;
    }

    public Plugin [] getPlugins(String plugin) {
        checkState();

        Plugin[] l_pa = null;

        if ( pluginRegistry != null )
            l_pa = pluginRegistry.getInstances(plugin);

        return l_pa;
    }

    public Plugin [] getPlugins() {
        checkState();

        Plugin[] l_pa = null;

        if ( pluginRegistry != null )
            l_pa = pluginRegistry.getInstances();

        return l_pa;
    }

    /**
     * Static ThreadLocal, so the servant info is set, read and cleared per thread, across all ORB
     * instances.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    public void setProxyServantInvoke(com.ibm.CORBA.iiop.ServantObject serverInfo) {
        proxyInvoke.set(serverInfo);
    }

    public com.ibm.CORBA.iiop.ServantObject getProxyServantInvoke() {
        return (com.ibm.CORBA.iiop.ServantObject)proxyInvoke.get();
    }

    public void clearProxyServantInvoke() {
        proxyInvoke.set(null);
    }

    //***********************************************//
    //      State Variables				     //
    //***********************************************//

  /**
   * ORB life cycle states
   **/
    private int orbState = NOTREADY;

    /**
     * Numeric order matters: the plugin getters treat any state above ACTIVE as final for caching.
     */
    public static final int NOTREADY     = 0;
    public static final int ACTIVE       = 1;
    public static final int INITIALIZED  = 2;
    public static final int SHUTDOWN     = 3;
    public static final int INACTIVE     = 4;
    public static final int DESTROYED    = 5;

    public int getState() {
        return orbState;
    }

    protected void setState(int state) {
        orbState = state;
    }

    protected void checkState() {
        checkState(false);
    }

    // With global set, a shut-down (INACTIVE) ORB is accepted.
    protected int checkState(boolean global) {

      // NOTREADY and DESTROYED always throw; INACTIVE throws unless global is true; ACTIVE,
      // INITIALIZED and SHUTDOWN pass, and the state is returned.
      int status = getState();

      switch (status) {
      case NOTREADY:
          throw new org.omg.CORBA.BAD_INV_ORDER
        ("ORB has not been initialized", 1229123845, CompletionStatus.COMPLETED_NO);
      case INACTIVE:
          if (!global)
            throw new org.omg.CORBA.BAD_INV_ORDER
            ("ORB has been shut down", 1330446340, CompletionStatus.COMPLETED_NO);
            break;
      case DESTROYED:
          throw new org.omg.CORBA.OBJECT_NOT_EXIST
        ("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);
      }

      return status;
    }



  public SubcontractRegistry getSubcontractRegistry() {
    return subcontractRegistry;
    }


    /**
     ** Abstract methods implemented by subclasses.
     **/

  protected abstract ClientGIOP getClientGIOP();

  /**
   * Stream factories supplied by subclasses; the no-argument newOutputStream backs
   * create_output_stream and getPartnerServiceCtx.
   */
  protected abstract CDRInputStream newInputStream(byte[] b, int offset);

  protected abstract CDRInputStream newInputStream(byte[] buf, int offset,
                                    int bufsize, int throwEndOfStream);

  protected abstract CDRInputStream newInputStream(byte[] buf, int bufsize,
                                     boolean isLittleEndian);

  protected abstract CDRInputStream newInputStream(byte buf[], int bufsize,
                                    boolean isLittleEndian,
                                    int start,
                                    int sizeToRead);

  protected abstract CDROutputStream newOutputStream();

  protected abstract CDROutputStream newOutputStream(int bufSize, int fragSize);

  protected abstract IIOPOutputStream newOutputStream(Connection c);

} // class ORB
