/*
 * Holds the gateway's runtime configuration in static fields and fills them once at startup from
 * raldabex.ini. initialize() loads that file into the shared properties object, then parses its
 * sections in a fixed order: logging and HTTP, root backup, time, mail, remote access, key
 * timeouts, DMX, I/O servers, cameras and grids, timers, data loggers, locations, comm ports,
 * cluster mode, players, IR devices and watched files. Device lists are kept as parallel Vectors,
 * so position i in one Vector and position i in its siblings describe the same device. The helper
 * methods register I/O servers, derive extra I/O server rows for cameras from a model table, and
 * compute local IPv4 subnet ranges. The lookup methods return null or -1 instead of throwing.
 */
package com.raldabex;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.jar.JarFile;

/**
 * Every member is static, so all callers share one configuration state without creating instances.
 * Only the I/O server table and the scheduler groups are written inside synchronized blocks, on
 * ioServers and on schedulerGroups.
 */
public class Configuration 
{
	/**
	 * Numeric I/O server type ids, stored in ioServersType by ioServersDefinition. Ids 10 to 14
	 * and 6 are assigned there as bare literals instead of constants. HWGXML, MODBUS and DOMINO
	 * also serve as indexes into ioServersTypeCount, which has 14 slots.
	 */
	public final static int MODBUS= 3;	
	public final static int HWGIO= 1;
	public final static int HWGXML= 2;
	public final static int EKAHAU= 4;
	public final static int HIDSOLO= 7;
	public final static int DOMINO= 8;
	public final static int MYHOME= 9;
	public final static int MNET= 15;
	public final static int CONTATTO= 16;
	public final static int POWERONE= 17;
	public final static int BAOS= 18;
	public final static int KNX= 19;
	public final static int AIRZONE= 21;
	public final static int TRIDONIC= 22;
	public final static int DUMMY= 23;
	public final static int ISMG= 24;
	public final static int DAIKIN= 25;
	public final static int WXONLINE= 26;
	public final static int AXISDEC= 27;
	public final static int GUARDALL= 28;
	public final static int TLAB= 29;
	public final static int CSX75_2= 30;
	public final static int HSYCOREMOTE= 31;
	public final static int FP2000_2= 32;
	public final static int ELMO_2= 33;
	public final static int BACNET= 34;
	public final static int ATS_2= 35;
	public final static int ATON_2= 36;
	public final static int GSM_2= 37;
	public final static int SYSTEM= 38;
	public final static int INIM_2= 39;
	public final static int WYRESTORM= 40;
	public final static int SIP= 41;
	public final static int NOTIFIER_2= 42;
	public final static int ARDUINO= 43;
	public final static int GALAXY= 44;
	public final static int GKBUS= 45;
	public final static int MODBUSSERVER= 46;
	public final static int HEPHAIS= 47;
	public final static int MYHOMESDK= 48;
	public final static int PARADOX= 49;
	public final static int BENTEL= 50;
	public final static int TECNOALARM= 51;
	public final static int SSH= 52;
	public final static int HESA_2= 53;
	public final static int NETWORX= 54;
	/**
	 * Shared by every driver that DriversWrapper accepts. Individual drivers are told apart by
	 * ioServersTypeName, not by this id.
	 */
	public final static int USERDRIVER= 100;

	public static boolean      verboseLog;								// log also informative messages
	public static boolean      quietLog;								// log only errors
	public static boolean      eventsLog;								// log events
	public static boolean      userLog;									// log user commands
	public static int          exceptionWatchdogThreshold;				// exception watchdog threshold
	public static int          eventsLoadTimeout;						// time given to complete internal events loading on startup
	public static boolean      raldabexDatabaseBackup;						// database backup enabled
	public static boolean      raldabexDatabaseTransactionLog;				// database transaction logging enabled
	public static boolean      raldabexDatabaseRecovery;					// startup database recovery enabled
	/**
	 * Integer rather than int so that null can mean the schedule is off. Any parse error in
	 * initialize resets day, hour and minute to null together.
	 */
	public static Integer      RootBackupDay;							// root backup: day of month (1-31), weekday (1001=sunday ... 1007=saturday) or -1 for every day
	public static Integer      RootBackupHour;							// root backup: hour of day, or -1 for every hour
	/**
	 * Range 0-59. Parsed only when RootBackupDay is non-empty, and a '*' value is not accepted
	 * here.
	 */
	public static Integer      RootBackupMinute;
	public static String[]     RootBackupDestinations;					// root backup: where to copy backup files
	public static String[]     RootBackupExclude;							// root backup: file/dirs to exclude from backup
	public static long         logMaxAgeMillis;							// maximum age of log files in milliseconds
	/**
	 * These *Original fields hold copies of the values read from the file. The live flags above
	 * are public and can be reassigned elsewhere, and these copies keep the file values apart from
	 * them.
	 */
	public static boolean      verboseLogOriginal;						// original setting from configuration file
	public static boolean      quietLogOriginal;
	public static boolean      eventsLogOriginal;
	public static boolean      userLogOriginal;
	public static long         xLogRequestTime;							// time of last UI request of log files
	public static boolean      securityLogDailyFiles;					// if true will produce one security log file per day; if false all entries on the same file
	/**
	 * Stays 0 until initialize probes the user class. The probe order gives mode 4 the highest
	 * priority.
	 */
	public static int          userCommandMode;							// user command format: 1 = userCommand with 2 parameters, 2 = with 3 parameters, 3 = with 4 parameters, 4 = userSubmit
	public static boolean      systemtopoDiscovery;						// networking discovery

	/**
	 * dmxServers, dmxServersTCPSocket, dmxServersUDPSocket, dmxServersComm and dmxServersDeviceId
	 * are parallel lists. Each accepted DMX entry appends one element to every one of them, with
	 * null in the slots that do not apply to its connection kind.
	 */
	public static Vector<String> 	  dmxServers;							// the known d.m.x. servers
	public static Vector<InetSocketAddress> dmxServersTCPSocket;			// TCP Socket types and addresses
	public static Vector<InetSocketAddress> dmxServersUDPSocket;
	public static Vector<String>      dmxServersComm;						// ...or COMM device name
	public static Vector<String>      dmxServersDeviceId;					// or DMXKING device id
	/**
	 * Sized once to dmxServers.size() after the DMX section is parsed. A Java boolean array starts
	 * with every entry false.
	 */
	public static boolean[]    dmxBusMerged;							// if true, D.M.X. bus is merged with D.M.X. bus of the previous slot

	/**
	 * Maps an I/O server name to the position of its row in the ioServers lists.
	 * ioServersDefinition stores ioServers.size() taken just before the append. For cameras,
	 * defineCameraIOServers stores the position of the camera's _io row under the plain camera
	 * name.
	 */
	public static Hashtable<String, Integer> ioServersIndex;				// index lookup on ioServers using name
	/**
	 * ioServers and the Vectors from ioServersName to ioServersShutdownWhenInactive, together with
	 * ioQueueTx, form one table with one row per I/O server. ioServersDefinition appends to all of
	 * them inside one block synchronized on ioServers.
	 */
	public static Vector<String> 	  ioServers;							// the configured external I/O servers
	public static Vector<String>      ioServersName;						// alias names for external servers
	public static Vector<String>      ioServersComm;						// serial comm name for I/O servers or null
	public static Vector<String>      ioServersOptions;						// options for I/O servers or null
	public static Vector<InetSocketAddress> ioServersTCPAddress;			// TCP address for I/O servers or null
	public static Vector<Integer>     ioServersType;						// type of I/O servers
	public static Vector<String>      ioServersTypeName;					// type of I/O servers - as from configuration file
	/**
	 * When a queue exists, ioServersDefinition picks its capacity per type, between 32 and 4096
	 * entries.
	 */
	public static Vector<ArrayBlockingQueue<String>> ioQueueTx;				// transmit queue for I/O servers, or null
	public static Vector<String>      ioServersUser;						// optional user name for I/O servers, or null
	public static Vector<String>      ioServersPassword;					// optional password for I/O servers, or null
	/**
	 * A new row always starts at 0.
	 */
	public static Vector<Integer>     ioServersCounter;						// instance counter for I/O servers
	/**
	 * Registration writes 0. ioServersStop writes 1 and ioServersRestart writes 2.
	 */
	public static Vector<Integer>     ioServersControl;						// I/O servers control (stop, restart)
	public static Vector<Boolean>     ioServersShutdownWhenInactive;		// true if I/O server has to be terminated when not in master
	/**
	 * Only one I/O server of type system is accepted. Any later one is skipped with an error
	 * before it is counted or defined.
	 */
	public static String              ioServersSystemName;					// name of internally managed server that implements System Services (if any)
	/**
	 * Same one-only rule as for the system server, applied to type strato.
	 */
	private static String             ioServersStratoName;					// name of the STRATO I/O server (if any)

	/**
	 * Maps a group name to a table of schedule name and interval. Only schedulerRegister and
	 * schedulerRemove write it, each holding a lock on this outer table.
	 */
	public static Hashtable<String,Hashtable<String,Integer>> schedulerGroups;
	/**
	 * Compare this stamp with an earlier read to find out whether any group changed since then.
	 */
	public static long         schedulerGroupsRefresh;					// set to currentTimeUnique() when someone register / remove
	
	/**
	 * A HashSet, so adding the same id again has no effect. Both the basic set and the device
	 * sections add to it during initialize.
	 */
	public static HashSet<String> WebObjects;								// set of WebObject maintained by configuration.addWebObject()
	public static int   HTTPServerPort;
	public static boolean      HTTPServerLowSecurityEnabled;			// low security HTTPS mode enabled
	public static String       HTTPServerPublicDirectory;				// directory with public access, empty if disabled
	public static int   HTTPSSLServerPort;
	public static String       publicServerName;							// public server name
	public static int          HTTPServerThreads;						// thread pool size for HTTP Server
	/**
	 * The static block sets 0, but every successful pass through initialize overwrites it, with 0
	 * only for the word 'new'.
	 */
	public static int          HTTPSCompatibility;						// -1 = default, 0 = "new"
	public static String       HTTPRootRedirect;							// destination to redirect when root is requested; empty if disabled
	public static final String HTTPServerDocRoot= "www";
	public static boolean      OffLineCacheEnabled;					    	// offline cache enabled
	public static final String MotionDetectionImgRoot= "motion";
	public static final String LogsRoot= "logs";
	public static boolean      WebAdminNetworkConfigurationLocked;
	public static boolean      timeAutoUpdate;							// true if NTP automatic update is enabled
	public static TimeZone     timeZone;									// Time Zone (default is null)
	public static String       timeNtpServer;							// NTP server name or null for default

	public static Vector<String>     Cameras;								// the known cameras
	public static Vector<URL>        CamerasURL;							// URL for cameras
	public static Vector<URL>        CamerasThumbURL;						// Thumbnail URL for cameras
	public static Vector<String>     CamerasPTZ;							// PTZ type for cameras
	public static Vector<String>     CamerasType;							// type of camera
	public static Vector<Integer>    CamerasMaxAge;							// recording seconds to keep
	public static Vector<Integer>    CamerasRecordingDroppedFrames;			// num of dropped frames accepted while recording
	public static Vector<Long>       CamerasRecordingDroppedFramesIgnoreTime;// time until dropped frames are ignored
	public static Vector<Integer>    CamerasMotionBuffer;					// seconds to cache in memory buffer to detect motion
	public static Vector<Double>     CamerasRotateRadians;					// number of radians to rotate
	public static Vector<String>     CamerasAuth;							// source camera standard HTTP Auth to access the remote resource
	public static Vector<String>     CamerasUser;							// source camera user login
	public static Vector<String>     CamerasPassword;						// source camera user password
	public static Vector<String>     CamerasRemoteRequestPassword;
	public static Vector<String>     CamerasTrustedRequestPassword;
	/**
	 * Default 1000 ms when CamerasRefreshMillis is absent.
	 */
	public static int   CamerasRefreshMillis;							// wait time to refresh camera snapshot during polling
	/**
	 * Default 0.7 when CamerasResizedQuality is absent.
	 */
	public static float CamerasResizedQuality;						    // snapshot resize quality
	/**
	 * Default 5 seconds when the key is absent.
	 */
	public static int   CamerasRecordingMotionTriggerSeconds;			// seconds to record into file at motion detection
	public static long  CamerasMinFreeSpaceBytes;						// minimum free space, when lower will block take snapshot (if > 0)
    /**
     * Grid number g from the file is stored at index g-1. Each grid is an array of rows, and each
     * row is an array of camera indexes from getCameraIndex, so an unknown camera name becomes -1.
     */
    public static int[][][]          CameraGrid;							// logical grids of cameras
    public static int[]              CameraGridResolutionX;					// grid custom resolutions (default is 0)
    public static int[]              CameraGridResolutionY;
    public static String[]           CameraGridRemoteRequestPassword;
    public static String[]           CameraGridTrustedRequestPassword;
    /**
     * Allocated in initialize with one slot per token of the Cameras setting. It stays null until
     * then.
     */
    public static long[]             CamerasPollingPerformanceIndicator;	// last refresh time recorded for each camera
    /**
     * Read from Longitude and Latitude as doubles, with default 0. A malformed value aborts
     * initialize.
     */
    public static double Longitude;							    	// Latitude and Longitude are used by sunrise / sunset calculation
    public static double Latitude;
    public static int   SunriseOffsetMinutes;							// sunrise adjustment (minutes)
    public static int   SunsetOffsetMinutes;							// sunset adjustment (minutes)
	public static int   language;										// UI messages language id
	public static int   SysLogServerPort;								// syslog server port

	/**
	 * Locations, LocationIP and LocationBSSID are parallel. A location configured with only an IP
	 * address holds null in LocationBSSID.
	 */
	public static Vector<String>          Locations;			    	// optional Locations to identify gateway physical location by ip address or BSSID
	public static Vector<InetAddress>     LocationIP;				    	// ip address for Locations
	public static Vector<String>          LocationBSSID;			    	// BSSID for Locations

	/**
	 * CommPorts and every CommPorts* Vector below it are parallel lists. Each accepted port
	 * appends exactly one element to each of them, and null fills the slots its type does not use.
	 */
	public static Vector<String>          CommPorts;						// the defined serial ports (portnames)
	public static Vector<String>          CommPortsId;					// names for serial ports, prefixed with hwgio_, irtrans_ or server_ for non serial types
	public static Vector<Integer>         CommPortsType;					// type of communication port: 0 = serial, 1 = io, 2 = irtrans, 3 = server
	/**
	 * Serial rows hold six values: baud, data bits, stop code, parity, flow and timeout. Io rows
	 * hold the first five, and irtrans and server rows hold null. The stop code is 1 or 2 for
	 * those counts, and 3 stands for 1.5 stop bits.
	 */
	public static Vector<Integer[]>       CommPortsParams; 				// comm speed, stop bits, etc
	public static Vector<SerialPort>      CommPortsSerial;				// SerialPort objects
	/**
	 * Io ports get an 8192-byte queue and irtrans ports get a 1024-byte queue.
	 */
	public static Vector<ArrayBlockingQueue<Byte>> CommPortsQueueRx;		// receiver queue for ports set as type 1 or 2, or null
	public static Vector<ArrayBlockingQueue<byte[]>> CommPortsQueueTx;		// transmit queue for ports set as type 1, or null
	public static Vector<InetSocketAddress> CommPortsTCPAddress;			// TCP address for ports set as type 3, or null
	/**
	 * Set only when CommPort.<name>.IP lists a second host. That host uses the same port as the
	 * first.
	 */
	public static Vector<InetSocketAddress> CommPortsTCPAddressFailover;	// failover TCP address for ports set as type 3, or null
	public static boolean      CommPortsIRTrans;							// if true at least 1 port is configured for IRTrans

	public static Vector<String> 	   slimPlayers;							// slim players
	public static Vector<String>      slimPlayersId;						// slim players ids
	/**
	 * Every player starts at -1. setSlimPlayerScreenSaverTime can replace it later.
	 */
	public static Vector<Integer>     slimPlayersScreenSaverTime;			// Screen Saver timeout on slim players (seconds)
	public static String       slimServerName;							// slim server name
	public static int   slimServerPort;

	public static Vector<String> 	   IRTrans;								// the known IRTrans devices
	public static Vector<String>      IRTransIP;							// the known IRTrans devices IP addresses
	public static int   IRTransPort;
	public static Infrared    IRHexStore;							// infrared hex definitions store

	public static Vector<String>	 AutoKillFiles;						// list of files monitored by the Autokill daemon
	/**
	 * Holds File.lastModified() as read at startup, which is 0 for a file that did not exist then.
	 * autoKillFilesCheck compares the file against this value.
	 */
	public static Vector<Long>        AutoKillFilesTime;					// the corresponding time when file was loaded into memory

	/**
	 * Either the text from the file or, with discovery on, a comma-separated list of 'low-high'
	 * IPv4 ranges built by setLocalTrustedNet.
	 */
	public static String      trustedNet;							// list of IP address ranges that can use "trusted" long-time valid keys
	public static boolean     trustedNetLocal;						// automatic local network discovery
	/**
	 * Computed from an hours[:minutes] setting. For example, '2:15' gives 2*3,600,000 + 15*60,000
	 * = 8,100,000 ms.
	 */
	public static long        keyTrustedNetValidityMillis;			// validity time for keys issued to trusted network
	public static long        keyNotTrustedNetValidityMillis;		// validity time for keys issued outside of trusted network
	public static long        keyInactivityMillis;					// inactivity timeout for session keys
	/**
	 * 0 when keyInactivityMillis is 0. Otherwise it is 1 for browser, 2 for camera and 3 for any
	 * other text.
	 */
	public static int   keyInactivityMode;							// navigation through browser, camera or other

	/**
	 * initialize sets 1 for 'master', -1 for 'slave' and 0 for anything else. Any failed check
	 * resets it to 0.
	 */
	public static int   haMode;										// cluster mode: master, client/slave, or 0 if just one gateway is in use	
	public static InetAddress haMasterIP;							// reply address sent by the Gateway that is supposed to be the master
	public static InetAddress haSlaveIP;							// reply address sent by the Gateway that is supposed to be the slave
	/**
	 * Must differ from both haMasterIP and haSlaveIP and must not be a loopback address, otherwise
	 * cluster mode is turned off.
	 */
	public static InetAddress haActiveIP;							// if not null, address sent as master and slave when Gateway with requested role is not active
	public static boolean     haClientSessionsFailover;				// if true, client sessions (and associated object locks) are replicated to slave gw
	public static boolean     haDisableCommandEvents;				// if true, command/status events are generated on slave gw only if Gateway is in master role and I/O Servers are operating.
	public static boolean     haDisableFilesSync;					// if true, files replication from the slave to the master is not done
	/**
	 * Replaced only when haTimeoutSeconds is greater than 1.
	 */
	public static int         haTimeoutMillis;						// milliseconds to wait for a heartbeat from the swapping Gateway. Default is 4 seconds.

	public static String      RemoteServerPassword;
	public static boolean     RemoteServerControl;
	/**
	 * null means any address is accepted. An explicit list whose entries all fail to resolve turns
	 * the remote server off entirely.
	 */
	public static HashSet<InetAddress> RemoteServerAddress;
	public static HashSet<String> RemoteServerIOFilter; 					// list of I/O Servers that can be controlled; null if not defined
	public static HashSet<String> RemoteServerUIFilter;					// list of users that can be controlled; null if not defined

	/**
	 * 0 means no engine. The two recognised engine names map to 1 and 2, and any other text maps
	 * to 0.
	 */
	public static int         AudioServerTTS;
	public static int         AudioServerVolume;
	public static int         AudioServerQuality;
	public static int         AudioServerSpeed;

	/**
	 * null means mail is off. A present SmtpName enables mail and also fills the port, user,
	 * password, SSL and debug fields.
	 */
	public static String         SmtpHostName;
	public static int   SmtpHostPort;
	public static String         SmtpHostUser;
	public static String         SmtpHostPassword;
	public static int   SmtpHostSSL;
	public static boolean        SmtpDebug;

	/**
	 * Runs once when the class is loaded, before initialize. Every Vector and table therefore
	 * exists even if the configuration file is missing or initialize stops partway. initialize
	 * appends to the Vectors created here rather than replacing them.
	 */
	static
	{
		verboseLog= false;
		quietLog= false;
		eventsLog= false;
		userLog= false;
		exceptionWatchdogThreshold= 0;
		// Milliseconds. initialize turns this value into the seconds default '20' for the
		// eventsLoadTimeout key.
		eventsLoadTimeout= 20000;
		raldabexDatabaseBackup= false;
		raldabexDatabaseTransactionLog= false;
		raldabexDatabaseRecovery= false;
		RootBackupDay= null;							// default = disabled
		RootBackupHour= null;
		RootBackupMinute= null;
		RootBackupDestinations= null;
		RootBackupExclude= null;
		logMaxAgeMillis= 0;
		verboseLogOriginal= false;
		quietLogOriginal= false;
		eventsLogOriginal= false;
		userLogOriginal= false;
		xLogRequestTime= 0;
		securityLogDailyFiles= false;
		userCommandMode= 0;								// 0: not assigned yet
		systemtopoDiscovery= false;

		dmxServers= new Vector<String>();
		dmxServersTCPSocket= new Vector<InetSocketAddress>();
		dmxServersUDPSocket= new Vector<InetSocketAddress>();
		dmxServersComm= new Vector<String>();
		dmxServersDeviceId= new Vector<String>();

		ioServersIndex= new Hashtable<String,Integer>();
		ioServers= new Vector<String>();
		ioServersName= new Vector<String>();
		ioServersComm= new Vector<String>();
		ioServersOptions= new Vector<String>();
		ioServersTCPAddress= new Vector<InetSocketAddress>();
		ioServersType= new Vector<Integer>();
		ioServersTypeName= new Vector<String>();
		ioQueueTx= new Vector<ArrayBlockingQueue<String>>();
		ioServersUser= new Vector<String>();
		ioServersPassword= new Vector<String>();
		ioServersCounter= new Vector<Integer>();
		ioServersControl= new Vector<Integer>();
		ioServersShutdownWhenInactive= new Vector<Boolean>();
		ioServersSystemName= null;					// no internally managed server implementing System Services
		ioServersStratoName= null;
		
		schedulerGroups= new Hashtable<String,Hashtable<String,Integer>>();
		schedulerGroupsRefresh= 0;
		
		WebObjects= new HashSet<String>();

		HTTPServerPort= 0;
		HTTPServerLowSecurityEnabled= false;
		HTTPSSLServerPort= 0;
		HTTPSCompatibility= 0;
		OffLineCacheEnabled= false;
		// Locked here, but once the file is read the WebAdminNetConfigLock key defaults to false.
		WebAdminNetworkConfigurationLocked= true;
		timeZone= null;								// default is null
		timeNtpServer= null;						// default is null

		Cameras= new Vector<String>();
		CamerasURL= new Vector<URL>();
		CamerasThumbURL= new Vector<URL>();
		CamerasPTZ= new Vector<String>();
		CamerasType= new Vector<String>();
		CamerasMaxAge= new Vector<Integer>();
		CamerasRecordingDroppedFrames= new Vector<Integer>();
		CamerasRecordingDroppedFramesIgnoreTime= new Vector<Long>();
		CamerasMotionBuffer= new Vector<Integer>();
		CamerasRotateRadians= new Vector<Double>();
		CamerasAuth= new Vector<String>();
		CamerasUser= new Vector<String>();
		CamerasPassword= new Vector<String>();
		CamerasRemoteRequestPassword= new Vector<String>();
		CamerasTrustedRequestPassword= new Vector<String>();
		CamerasRefreshMillis= 0;
		CamerasResizedQuality= 0;
		CamerasRecordingMotionTriggerSeconds= 0;
		CamerasMinFreeSpaceBytes= -1;				// default: -1 = check disabled

		// 100 slots, while the grid loop in initialize starts at 1 and stops below 100. That
		// allows grids CameraGrid.1 to CameraGrid.99, stored at 0 to 98.
		CameraGrid= new int[100][][];		// first dimension is the grid row
		CameraGridResolutionX= new int[100];
		CameraGridResolutionY= new int[100];
		CameraGridRemoteRequestPassword= new String[100];
		CameraGridTrustedRequestPassword= new String[100];

		// Replaced with an array once the Cameras setting is read.
		CamerasPollingPerformanceIndicator= null;

		Longitude= 0; Latitude= 0;
		SunriseOffsetMinutes= 0;
		SunsetOffsetMinutes= 0;
				
		language= 0;								// English
		
		Locations= new Vector<String>();
		LocationIP= new Vector<InetAddress>();
		LocationBSSID= new Vector<String>();

		CommPorts= new Vector<String>();
		CommPortsId= new Vector<String>();
		CommPortsType= new Vector<Integer>();
		CommPortsParams= new Vector<Integer[]>();
		CommPortsSerial= new Vector<SerialPort>();
		CommPortsQueueRx= new Vector<ArrayBlockingQueue<Byte>>();
		CommPortsQueueTx= new Vector<ArrayBlockingQueue<byte[]>>();
		CommPortsTCPAddress= new Vector<InetSocketAddress>();
		CommPortsTCPAddressFailover= new Vector<InetSocketAddress>();
		CommPortsIRTrans= false;

		slimPlayers= new Vector<String>();
		slimPlayersId= new Vector<String>();
		slimPlayersScreenSaverTime= new Vector<Integer>();
		slimServerName= null;

		IRTrans= new Vector<String>();
		IRTransIP= new Vector<String>();
		// Created here so that it exists before any configuration is read.
		IRHexStore= new Infrared();
		AutoKillFiles= new Vector<String>();
		AutoKillFilesTime= new Vector<Long>();

		// 0 until the Keys*Hours settings are parsed. A setting that fails to parse keeps its
		// previous value.
		keyTrustedNetValidityMillis= 0;
		keyNotTrustedNetValidityMillis= 0;
		keyInactivityMillis= 0;					// default: never inactivity timeout
		keyInactivityMode= 0;					// inactivity disabled
		
		haMode= 0;								// 0 = cluster disabled;
		haClientSessionsFailover= false;		// if true, client sessions are replicated
		// Four seconds, kept unless haTimeoutSeconds gives more than 1.
		haTimeoutMillis= 4000;

		RemoteServerPassword= null;				// default = Remote Server disabled
		RemoteServerControl= false;
		RemoteServerIOFilter= null;				// allow all
		RemoteServerUIFilter= null;				// allow all
		RemoteServerAddress= null;				// accept all

		AudioServerTTS= 0;						// 1 = Cepstral, 2 = Acapela
		AudioServerVolume= 0;
		AudioServerQuality= 0;
		AudioServerSpeed= 0;
		
		SmtpHostName= null;						// default = SMTP disabled
		SmtpHostPort= 0;
		SmtpHostUser= null;
		SmtpHostPassword= null;
		SmtpHostSSL= 0;							// 0 = no ssl, 1 = ssl, 2 = esmtp
		SmtpDebug= false;
	}

	// static variables
	static int ioServersTypeCount[]= new int[14];// configured devices counters by category

	/**
	 * One shared store of the file's key/value pairs, kept after initialize. It is
	 * package-visible, so other classes in com.raldabex can read keys that are not copied into
	 * fields here.
	 */
	static Properties properties= new PropertiesLowerCase();

	/**
	 * Returns true once every section has been processed. It returns false only when an exception
	 * escapes to the outer catch, for example a missing raldabex.ini, a malformed number in an
	 * unguarded Integer.valueOf, or a failing data logger. Most per-entry errors are logged and
	 * skipped instead. The order matters: basic web objects and the user command mode come first,
	 * timers.data is loaded before the Timers section reads it, and camera I/O rows are appended
	 * after the configured I/O servers.
	 */
	public static boolean initialize() 
	{
		// Holds the timer states read from timers.data. It stays empty when that file is missing
		// or unreadable, because the load error is swallowed.
		Properties ptimers= new Properties();

		// Registered first, so the base set exists even if reading the file fails.
		addBasicWebObjects();
		
		// try get user commands mode
		try
		{
			// The mode is found by calling each user entry point with empty arguments and
			// comparing the result to a fixed marker string. A different result or an exception
			// selects that signature. This first probe decides mode 4.
			if (!"### userBase ###".equals(user.userSubmit("", "", "", null))) userCommandMode= 4;
		}
		catch (Exception E)
		{
			userCommandMode= 4;
		}
		// The four-parameter probe runs only if userSubmit did not already select mode 4.
		if (userCommandMode!=4)
		{
			try
			{
				if (!"### userBase ###".equals(user.userCommand("", "", "", "")))
				{
					userCommandMode= 3;
				}
			}
			catch (Exception E)
			{
				userCommandMode= 3;
			}
		}
		// The three- and two-parameter probes always run, but they assign a mode only while it is
		// still 0. The highest matching signature therefore wins. For example, if only the two-
		// and three-argument calls differ from the marker, the mode ends at 2.
		try
		{
			if (!"### userBase ###".equals(user.userCommand("", "", "")))
			{
				if (userCommandMode==0) userCommandMode= 2;
			}
		}
		catch (Exception E)
		{
			if (userCommandMode==0) userCommandMode= 2;
		}
		try
		{
			if (!"### userBase ###".equals(user.userCommand("", "")))
			{
				if (userCommandMode==0) userCommandMode= 1;
			}
		}
		catch (Exception E)
		{
			if (userCommandMode==0) userCommandMode= 1;
		}

		// load state of user timers set from UI
		try (FileInputStream ptimersfis= new FileInputStream(new File("timers.data")))
		{
			// Any failure here, including a missing file, leaves ptimers empty. Each timer is then
			// registered without a restored state, because its per-timer parse fails.
			ptimers.load(ptimersfis);
		}
		catch (Exception E) {}

		// load scheduler(s)
		UserScheduler.load();

		// reads configuration file
		try
		{
			// A missing or unreadable raldabex.ini throws out to the final catch, so initialize
			// returns false without parsing any setting. The same File object is reused below to
			// append URLKey.
			File hsycofile= new File("raldabex.ini");
			try (FileInputStream hsycofis= new FileInputStream(hsycofile))
			{
				properties.load(hsycofis);
			}

			// optional startup delay
			try
			{
				// The value is in seconds, so StartupDelay = 5 sleeps 5000 ms. A non-numeric
				// value, or an interrupt during the sleep, lands in the catch, which logs a format
				// error and lets startup continue.
				int delay= Integer.valueOf(properties.getProperty("StartupDelay", "0").trim());
				if (delay>0)
				{
					raldabex.messageLog("Waiting " + delay + " seconds...");
					Thread.sleep(delay*1000);
					raldabex.messageLog("...done");
				}
			}
			catch (Exception E)
			{
				raldabex.errorLog("Error reading configuration file: StartupDelay format error - ignored");
			}

			// tries to import url key from access.ini
			String urlKey= properties.getProperty("URLKey", "").trim();
			// When raldabex.ini has no URLKey, the key is copied from access.ini and appended to
			// raldabex.ini as a new line, so later starts read it directly. A missing access.ini,
			// an empty key there, or a write failure leaves Access.urlKey null.
			if (urlKey.length()==0)
			{
				try
				{
					Properties ap= new Properties();
					FileInputStream afis= new FileInputStream(new File("access.ini"));
					ap.load(afis);
					afis.close();
					urlKey= ap.getProperty("urlkey", "").trim();
					if (urlKey.length()>0)
					{
						// FileWriter is opened in append mode. The line separator is written first
						// so the new entry does not join the file's last line.
						FileWriter hsycofw= new FileWriter(hsycofile, true);
						hsycofw.write(System.getProperty("line.separator"));
						hsycofw.write("URLKey = " + urlKey);
						hsycofw.close();
						Access.urlKey= new String(urlKey);
					}
					else
					{
						Access.urlKey= null;
					}
				}
				catch (Exception E1)
				{
					Access.urlKey= null;
				}
			}
			else
			{
				Access.urlKey= new String(urlKey);
			}
			// Each chained assignment sets the live flag and its *Original copy to the same value.
			// Boolean.valueOf yields true only for 'true' in any case, so any other text means
			// false.
			verboseLogOriginal= Configuration.verboseLog= Boolean.valueOf(properties.getProperty("verboseLog", "false").trim());
			eventsLogOriginal= Configuration.eventsLog= Boolean.valueOf(properties.getProperty("eventsLog", "false").trim());
			userLogOriginal= Configuration.userLog= Boolean.valueOf(properties.getProperty("userLog", "false").trim());	// persistentLog does not interfere with this one
			// quietLog is the inverse of persistentLog. persistentLog defaults to true, so an
			// absent key leaves quiet logging off.
			quietLogOriginal= Configuration.quietLog= !Boolean.valueOf(properties.getProperty("persistentLog", "true").trim());
			securityLogDailyFiles= Boolean.valueOf(properties.getProperty("securityLogDailyFiles", "false").trim());

			// These Integer.valueOf calls have no try of their own. A non-numeric value such as
			// HTTPServerPort = abc therefore aborts initialize through the outer catch, and
			// initialize returns false.
			HTTPServerPort= Integer.valueOf(properties.getProperty("HTTPServerPort", "0").trim());
			HTTPServerLowSecurityEnabled= Boolean.valueOf(properties.getProperty("HTTPServerLowSecurityEnabled", "false").trim());
			HTTPServerPublicDirectory= properties.getProperty("HTTPServerPublicDirectory", "").trim();
			HTTPSSLServerPort= Integer.valueOf(properties.getProperty("HTTPSSLServerPort", "0").trim());
			OffLineCacheEnabled= Boolean.valueOf(properties.getProperty("OffLineCache", "false").trim());
			// When both ServerName and CertCommonName are absent, the literal 'raldabex' is used.
			publicServerName= properties.getProperty("ServerName", properties.getProperty("CertCommonName", "raldabex")).trim();	// fall back to the Certificate if ServerName is not set
			HTTPRootRedirect= properties.getProperty("HTTPRootRedirect", "").trim();
			// Defaults to port 21000 when IRTransPort is absent.
			IRTransPort= Integer.valueOf(properties.getProperty("IRTransPort", "21000").trim());
			
			HTTPServerThreads= Integer.valueOf(properties.getProperty("HTTPServerThreads", "256").trim());

			CamerasRefreshMillis= Integer.valueOf(properties.getProperty("CamerasRefreshMillis", "1000").trim());
			CamerasResizedQuality= Float.valueOf(properties.getProperty("CamerasResizedQuality", "0.7").trim());
			CamerasRecordingMotionTriggerSeconds= Integer.valueOf(properties.getProperty("CamerasRecordingMotionTriggerSeconds", "5").trim());

			Longitude= Double.valueOf(properties.getProperty("Longitude", "0").trim());
			Latitude= Double.valueOf(properties.getProperty("Latitude", "0").trim());
			SunriseOffsetMinutes= Integer.valueOf(properties.getProperty("SunriseOffsetMinutes", "0").trim());
			SunsetOffsetMinutes= Integer.valueOf(properties.getProperty("SunsetOffsetMinutes", "0").trim());
			
			SysLogServerPort=  Integer.valueOf(properties.getProperty("SysLogServerPort", "0").trim());
			WebAdminNetworkConfigurationLocked= Boolean.valueOf(properties.getProperty("WebAdminNetConfigLock", "false").trim());
			
			// The threshold defaults to 5. The three database switches default to false.
			exceptionWatchdogThreshold= Integer.valueOf(properties.getProperty("ExceptionWatchdog", "5").trim());
			raldabexDatabaseBackup= Boolean.valueOf(properties.getProperty("DatabaseBackup", "false").trim());
			raldabexDatabaseTransactionLog= Boolean.valueOf(properties.getProperty("DatabaseTransactionLog", "false").trim());
			raldabexDatabaseRecovery= Boolean.valueOf(properties.getProperty("DatabaseRecovery", "false").trim());
			// The file gives seconds and the field holds milliseconds. The default key value is
			// the current 20000 divided by 1000, which is '20', and the parsed result is
			// multiplied back. For example, eventsLoadTimeout = 45 gives 45000.
			eventsLoadTimeout= Integer.valueOf(properties.getProperty("eventsLoadTimeout", Integer.toString(eventsLoadTimeout/1000)).trim())*1000;
			try
			{
				// Only the word 'new' in any case selects 0. Any other text, including the
				// built-in default 'default', gives -1.
				String s= properties.getProperty("HTTPSCompatibility", "default").trim();
				if (s.equalsIgnoreCase("new"))
				{
					HTTPSCompatibility= 0;
				}
				else
				{
					HTTPSCompatibility= -1;
				}
			}
			catch (Exception NE)
			{
				HTTPSCompatibility= -1;		// default
			}
			try
			{
				// The schedule is parsed only when RootBackupDay is non-empty. Day names map to
				// 1001 (sun) through 1007 (sat) and '*' maps to -1; a number must be 1-31. Hour
				// accepts '*' or 0-23, and minute must be 0-59. Any violation throws into the
				// catch, which clears all three values, so a partly valid schedule is never kept.
				// For example, day 'mon', hour '*' and minute '30' give 1002, -1 and 30.
				String day= properties.getProperty("RootBackupDay", "").trim().toLowerCase();
				String hour= properties.getProperty("RootBackupHour", "").trim();
				String minute= properties.getProperty("RootBackupMinute", "").trim();

				if (day.length()>0)
				{
					if (day.equals("*"))
					{
						RootBackupDay= -1;
					}
					else if (day.equals("mon"))
					{
						RootBackupDay= 1002;
					}
					else if (day.equals("tue"))
					{
						RootBackupDay= 1003;
					}
					else if (day.equals("wed"))
					{
						RootBackupDay= 1004;
					}
					else if (day.equals("thu"))
					{
						RootBackupDay= 1005;
					}
					else if (day.equals("fri"))
					{
						RootBackupDay= 1006;
					}
					else if (day.equals("sat"))
					{
						RootBackupDay= 1007;
					}
					else if (day.equals("sun"))
					{
						RootBackupDay= 1001;
					}
					else
					{
						RootBackupDay= Integer.parseInt(day);
						if ((RootBackupDay<1) || (RootBackupDay>31)) throw new Exception();
					}
					if (hour.equals("*"))
					{
						RootBackupHour= -1;
					}
					else
					{
						RootBackupHour= Integer.parseInt(hour);
						if ((RootBackupHour<0) || (RootBackupHour>23)) throw new Exception();
					}
					RootBackupMinute= Integer.parseInt(minute);
					if ((RootBackupMinute<0) || (RootBackupMinute>59)) throw new Exception();
				}
			}
			catch (Exception E)
			{
				raldabex.errorLog("Error reading configuration file: RootBackup... format error - ignored");
				RootBackupDay= null;
				RootBackupHour= null;
				RootBackupMinute= null;
			}
			// Exclusions and destinations are read only for an accepted schedule. Values are split
			// on commas and trimmed, so ' /a , /b' gives '/a' and '/b'. Without destinations, both
			// arrays are nulled but RootBackupDay stays set.
			if (RootBackupDay!=null)
			{
				String exclude= properties.getProperty("RootBackupExclude", "").trim();
				if (exclude.length()!=0)
				{
					String[] values= exclude.split(",");
					RootBackupExclude= new String[values.length];
					for (int i= 0; i<RootBackupExclude.length; i++) RootBackupExclude[i]= values[i].trim();
				}
				else
				{
					RootBackupExclude= null;
				}
				String dest= properties.getProperty("RootBackupDestinations", "").trim();
				if (dest.length()!=0)
				{
					String[] values= dest.split(",");
					RootBackupDestinations= new String[values.length];
					for (int i= 0; i<RootBackupDestinations.length; i++) RootBackupDestinations[i]= values[i].trim();
				}
				else
				{
					raldabex.errorLog("Error reading configuration file: RootBackupDestination not defined - root backup disabled");
					RootBackupDestinations= null;
					RootBackupExclude= null;
				}
			}

			try
			{
				// LogMaxAge is given in days. The 1000L literal makes the product long, so large
				// day counts do not wrap: 30 gives 2,592,000,000 ms. A negative value is reset to
				// 0, and non-numeric text keeps the previous value, which is 0 at startup.
				logMaxAgeMillis= Integer.parseInt(properties.getProperty("LogMaxAge", "0").trim()) * 1000L * 60 * 60 * 24;
				if (logMaxAgeMillis<0)
				{
					logMaxAgeMillis= 0;
					raldabex.errorLog("Error reading configuration file: LogMaxAge format error - ignored");
				}
			}
			catch (Exception E)
			{
				raldabex.errorLog("Error reading configuration file: LogMaxAge format error - ignored");
			}

			try
			{
				long l;
				// Spaces are removed and the text is upper-cased before the suffix test, so '2 g'
				// becomes '2G', which is 2,000,000,000 bytes. Units are decimal: K is 1000. A
				// value without a suffix gives -1, and only a positive result replaces the -1
				// default, so a bare number or 0 leaves the check off. Parse errors are swallowed.
				String s= properties.getProperty("CamerasMinFreeSpaceBytes", "").trim().replaceAll(" ", "").toUpperCase();
				if (s.endsWith("K")) l= Long.parseLong(s.substring(0, s.length()-1))*1000;
				else if (s.endsWith("M")) l= Long.parseLong(s.substring(0, s.length()-1))*1000000;
				else if (s.endsWith("G")) l= Long.parseLong(s.substring(0, s.length()-1))*1000000000;
				else if (s.endsWith("T")) l= Long.parseLong(s.substring(0, s.length()-1))*1000000000000L;
				else l= -1;
				if (l>0) CamerasMinFreeSpaceBytes= l;
			}
			catch (Exception E) {}

			// 'false' turns updates off. 'true' or an absent key turns them on with a null server,
			// meaning the default. Any other text turns them on and is used as the NTP server
			// name.
			String timeauto= properties.getProperty("TimeAutoUpdate", "true").trim();
			if (timeauto.equalsIgnoreCase("false"))
			{
				timeAutoUpdate= false;
				timeNtpServer= null;
			}
			else
			{
				timeAutoUpdate= true;
				timeNtpServer= timeauto.equalsIgnoreCase("true") ? null : timeauto;
			}
			String timezone= properties.getProperty("TimeZone", "").trim();
			// TimeZone.getTimeZone does not fail on an unknown ID. The zone is therefore applied
			// only when the key is non-empty and SystemTime.execTimeZone returns true. Otherwise
			// the JVM default zone is recorded and logged.
			TimeZone newZone= TimeZone.getTimeZone(timezone);
			if ((timezone.length()>0) && SystemTime.execTimeZone(newZone))
			{
				timeZone= newZone;
				raldabex.messageLog("Time zone set to: " + timeZone.getID() + " (" + timeZone.getDisplayName(false, TimeZone.LONG) + ")");
			}
			else
			{
				timeZone= TimeZone.getDefault();
				raldabex.messageLog("Time zone is: " + timeZone.getID() + " (" + timeZone.getDisplayName(false, TimeZone.LONG) + ")");
			}
			// Runs after the zone has been chosen, and only when automatic update is on.
			if (timeAutoUpdate) SystemTime.execNtpdate();

			// A present SmtpName turns mail on. SmtpSSL chooses both the mode and the default
			// port: 'true' or 'ssl' gives mode 1 and port 465, 'esmtp' gives mode 2 and port 587,
			// and anything else gives mode 0 and port 25. An explicit SmtpPort overrides only the
			// port.
			SmtpHostName= properties.getProperty("SmtpName", null);
			if (SmtpHostName!=null)
			{
				SmtpHostName= SmtpHostName.trim();
				int port;
				String ssl= properties.getProperty("SmtpSSL", "false").trim();
				if (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("ssl"))
				{
					SmtpHostSSL= 1;
					port= 465;
				}
				else if (ssl.equalsIgnoreCase("esmtp"))
				{
					SmtpHostSSL= 2;
					port= 587;
				}
				else
				{
					SmtpHostSSL= 0;
					port= 25;
				}
				SmtpHostPort= Integer.valueOf(properties.getProperty("SmtpPort", Integer.toString(port)).trim());
				SmtpHostUser= properties.getProperty("SmtpUser", "").trim();
				SmtpHostPassword= properties.getProperty("SmtpPassword", "").trim();
				SmtpDebug= Boolean.valueOf(properties.getProperty("SmtpDebug", "false").trim());
			}
			else	// default is SMTP Disabled
			{
				SmtpHostPort= 0;
				SmtpHostUser= null;
				SmtpHostPassword= null;
				SmtpHostSSL= 0;
				SmtpDebug= false;
			}

			// The engine name is matched without regard to case. The three audio numbers that
			// follow have no guard, so a non-numeric value aborts initialize.
			String ttsengine= properties.getProperty("AudioServerTTS", "").trim();
			if (ttsengine.equalsIgnoreCase("cepstral"))
				AudioServerTTS= 1;
			else if (ttsengine.equalsIgnoreCase("acapela"))
				AudioServerTTS= 2;
			else
				AudioServerTTS= 0;
			AudioServerVolume= Integer.valueOf(properties.getProperty("AudioServerVolume", "0").trim());
			AudioServerQuality= Integer.valueOf(properties.getProperty("AudioServerQuality", "0").trim());
			AudioServerSpeed= Integer.valueOf(properties.getProperty("AudioServerSpeed", "0").trim());
			
			// Key timeout parameters
			String[] values;
			// An empty value or 'local' turns on discovery, and setLocalTrustedNet then replaces
			// trustedNet with this host's IPv4 subnet ranges. Any other text is kept as written.
			trustedNet= properties.getProperty("trustedNet", "").trim();
			if (!(trustedNet.length()==0) && !trustedNet.equalsIgnoreCase("local"))
			{
				trustedNetLocal= false;
			}
			else
			{
				trustedNetLocal= true;
				setLocalTrustedNet();
			}
			// Remote Server parameters
			RemoteServerPassword= properties.getProperty("RemoteServerPassword", "").trim();
			// There are three outcomes. An empty password keeps the remote server off without an
			// error. A password of 8 or more characters turns it on and reads the filters and the
			// address list. A shorter non-empty password turns it off and logs an error. The
			// filters split on spaces, commas or semicolons, and a filter left empty becomes null.
			if (RemoteServerPassword.length()==0)
			{
				RemoteServerControl= false;
				RemoteServerIOFilter= null;
				RemoteServerUIFilter= null;
				RemoteServerAddress= null;
			}
			else if (RemoteServerPassword.length()>=8)
			{
				RemoteServerControl= Boolean.valueOf(properties.getProperty("RemoteServerControl", "false").trim());

				RemoteServerIOFilter= new HashSet<String>();
				values= properties.getProperty("RemoteServerIOFilter", "").trim().split("[ ,;]+");
				for (int i= 0; i<values.length; i++)
				{
					try
					{
						if (values[i].length()>0) RemoteServerIOFilter.add(values[i]);
					}
					catch (Exception E) {}
				}
				if (RemoteServerIOFilter.size()<1)
				{
					RemoteServerIOFilter= null;
				}

				RemoteServerUIFilter= new HashSet<String>();
				values= properties.getProperty("RemoteServerUIFilter", "").trim().split("[ ,;]+");
				for (int i= 0; i<values.length; i++)
				{
					try
					{
						if (values[i].length()>0) RemoteServerUIFilter.add(values[i]);
					}
					catch (Exception E) {}
				}
				if (RemoteServerUIFilter.size()<1)
				{
					RemoteServerUIFilter= null;
				}

				// '*' accepts every address. Otherwise each token is resolved with
				// InetAddress.getByName, and tokens that fail to resolve are dropped without an
				// error. If none survives, the whole remote server setup is switched off, password
				// included. An empty setting also ends up here, because the split yields one empty
				// token that is skipped.
				String rsa= properties.getProperty("RemoteServerAddress", "").trim();
				if (rsa.equals("*"))
				{
					RemoteServerAddress= null;			// accept all
				}
				else
				{
					values= rsa.split("[ ,;]+");
					RemoteServerAddress= new HashSet<InetAddress>();
					for (int i= 0; i<values.length; i++)
					{
						try
						{
							if (values[i].length()>0) RemoteServerAddress.add(InetAddress.getByName(values[i]));
						}
						catch (Exception E) {}
					}
					if (RemoteServerAddress.size()<1)
					{
						RemoteServerPassword= null;
						RemoteServerControl= false;
						RemoteServerIOFilter= null;
						RemoteServerUIFilter= null;
						RemoteServerAddress= null;
						raldabex.errorLog("Error reading configuration file: RemoteServerAddress not set or format error - Remote Server access is disabled");
					}
				}
			}
			else
			{
				RemoteServerPassword= null;
				RemoteServerControl= false;
				RemoteServerIOFilter= null;
				RemoteServerUIFilter= null;
				RemoteServerAddress= null;
				raldabex.errorLog("Error reading configuration file: RemoteServerPassword not set or shorter than 8 characters - Remote Server access is disabled");
			}

			// for DataLoggers
			String csvsep= properties.getProperty("DataLoggerCsvSeparator", "").trim();
			// Only the three words are recognised. Any other value leaves the DataLogger separator
			// as it was.
			if (csvsep.equalsIgnoreCase("comma"))
			{
				DataLogger.setCsvSeparator(",");
			}
			else if (csvsep.equalsIgnoreCase("semicolon"))
			{
				DataLogger.setCsvSeparator(";");
			}
			else if (csvsep.equalsIgnoreCase("tab"))
			{
				DataLogger.setCsvSeparator("\t");
			}
			// for Multi Language
			try
			{
				// Codes are compared without case. An unknown code leaves language at its previous
				// value, which is 0 at startup, and logs nothing because nothing in the chain
				// throws.
				String temp= properties.getProperty("Language", "en").trim();
				if (temp.equalsIgnoreCase("en"))
				{
					language= 0;
				}
				else if (temp.equalsIgnoreCase("it"))
				{
					language= 1;
				}
				else if (temp.equalsIgnoreCase("fr"))
				{
					language= 2;
				}
				else if (temp.equalsIgnoreCase("cn"))
				{
					language= 3;
				}
				else if (temp.equalsIgnoreCase("de"))
				{
					language= 4;
				}
				else if (temp.equalsIgnoreCase("sl"))
				{
					language= 5;
				}
				else if (temp.equalsIgnoreCase("pl"))
				{
					language= 6;
				}
				else if (temp.equalsIgnoreCase("dk"))
				{
					language= 7;
				}
			}
			catch (Exception E)
			{
				raldabex.errorLog("Error reading configuration file: Language format error");
			}
			try
			{
				// The format is hours, optionally followed by minutes after a space, comma, colon
				// or dot. '8' gives 28,800,000 ms and '1:30' gives 3,600,000 + 1,800,000 =
				// 5,400,000 ms. Because a dot also separates, '1.5' means 1 hour 5 minutes, which
				// is 3,900,000 ms. A parse error logs and keeps the previous value.
				values= properties.getProperty("KeysTrustedValidityHours", "0").trim().split("[ ,:.]+");
				if (values.length==1)
				{
					keyTrustedNetValidityMillis= Integer.valueOf(values[0])*60L*60*1000;
				}
				else
				{
					keyTrustedNetValidityMillis= Integer.valueOf(values[0])*60L*60*1000 + Integer.valueOf(values[1])*60L*1000;
				}
			}
			catch (Exception E)
			{
				raldabex.errorLog("Error reading configuration file: KeysTrustedValidityHours format error");
			}
			try
			{
				// Uses the same hours[:minutes] format and the same error handling as
				// KeysTrustedValidityHours.
				values= properties.getProperty("KeysNotTrustedValidityHours", "0").trim().split("[ ,:.]+");
				if (values.length==1)
				{
					keyNotTrustedNetValidityMillis= Integer.valueOf(values[0])*60L*60*1000;
				}
				else
				{
					keyNotTrustedNetValidityMillis= Integer.valueOf(values[0])*60L*60*1000 + Integer.valueOf(values[1])*60L*1000;
				}
			}
			catch (Exception E)
			{
				raldabex.errorLog("Error reading configuration file: KeysNotTrustedValidityHours format error");
			}
			try
			{
				// Uses the same hours[:minutes] format. A result of 0 turns the inactivity timeout
				// off and sets keyInactivityMode to 0 below.
				values= properties.getProperty("KeysInactivityHours", "0").trim().split("[ ,:.]+");
				if (values.length==1)
				{
					keyInactivityMillis= Integer.valueOf(values[0])*60L*60*1000;
				}
				else
				{
					keyInactivityMillis= Integer.valueOf(values[0])*60L*60*1000 + Integer.valueOf(values[1])*60L*1000;
				}
			}
			catch (Exception E)
			{
				raldabex.errorLog("Error reading configuration file: KeysInactivityHours format error");
			}
			// The mode is read only when a timeout exists. The prefix test accepts 'browse',
			// 'browser' and 'browsing'. Any other value, including an empty one, gives mode 3.
			if (keyInactivityMillis>0)
			{
				String s= properties.getProperty("KeysInactivityMode", "browser").trim().toLowerCase();
				if (s.startsWith("browse"))
				{
					keyInactivityMode= 1;
				}
				else if (s.startsWith("camera"))
				{
					keyInactivityMode= 2;
				}
				else
				{
					keyInactivityMode= 3;
				}
			}
			else
			{
				keyInactivityMode= 0;
			}

			// load outputs configuration from file
			values= properties.getProperty("dmxServers", "").trim().split("[ ,;]+");
			// Each non-comment name becomes one DMX entry. dmxServersId.<name> selects the bridge
			// form. Otherwise dmxServersIP.<name> selects Ethernet, with UDP on the next port, so
			// port 5000 gives TCP 5000 and UDP 5001. Failing both, dmxServersComm.<name> selects
			// serial. An entry with none of these throws.
			for (int i= 0; i<values.length; i++)
			{
				if (values[i].length()>0)
				{
					if (!values[i].startsWith("#"))		// comment
					{
						addWebObject("dmx");
						addWebObject("rgb");
						try
						{
							String id= properties.getProperty("dmxServersId." + values[i]);
							if (id==null)
							{
								String addr= properties.getProperty("dmxServersIP." + values[i], "").trim();
								String comm= properties.getProperty("dmxServersComm." + values[i], "").trim();
								if (addr.length()>0)								// Ethernet DMX
								{
									// The per-server port falls back to the global dmxServersPort.
									// When both are missing, the empty string makes
									// Integer.valueOf throw and the entry fails.
									int port= Integer.valueOf(properties.getProperty("dmxServersPort." + values[i], properties.getProperty("dmxServersPort", "")).trim());
									dmxServersTCPSocket.add(new InetSocketAddress(addr, port));
									dmxServersUDPSocket.add(new InetSocketAddress(addr, port+1));
									dmxServersComm.add(null);
									dmxServersDeviceId.add(null);
									dmxServers.add(values[i]);
									ioServersTypeCount[Configuration.HWGXML]++;
								}
								else if (comm.length()>0)							// Serial DMX
								{
									dmxServersTCPSocket.add(null);
									dmxServersUDPSocket.add(null);
									dmxServersComm.add(comm);
									dmxServersDeviceId.add(null);
									dmxServers.add(values[i]);
									ioServersTypeCount[Configuration.HWGXML]++;
								}
								else
								{
									throw new Exception();
								}
							}
							else												// DMXKing - SerialDMX Bridge
							{
								dmxServersTCPSocket.add(null);
								dmxServersUDPSocket.add(null);
								dmxServersComm.add(null);
								dmxServersDeviceId.add(id.trim());
								dmxServers.add(values[i]);
							}
						}
						catch (Exception E)
						{
							raldabex.errorLog("Error reading configuration file: dmxServers." + values[i] + " address error");
							// A failing entry clears every DMX list and stops the loop, so this
							// section is all or nothing. Web objects added for earlier entries
							// stay registered.
							dmxServersTCPSocket.clear();
							dmxServersUDPSocket.clear();
							dmxServersComm.clear();
							dmxServersDeviceId.clear();
							dmxServers.clear();
							break;
						}
					}
				}
			}
			// Allocated after the loop, so its length matches the final DMX list, including 0 when
			// the section was cleared.
			dmxBusMerged= new boolean[dmxServers.size()];

			if (properties.getProperty("ioServers")!=null)
			{
				// Parsed only when the ioServers key exists. Each token is handled in its own try,
				// so one bad server does not stop the others.
				values= properties.getProperty("ioServers").trim().split("[ ,;]+");
				for (int i= 0; i<values.length; i++)
				{
					if (values[i].length()>0)
					{
						if (!values[i].startsWith("#"))		// comment
						{
							try
							{
								int retval;
								// The port falls back to the global ioServersPort and then to 0,
								// which ioServersDefinition replaces with the type's own default.
								// The address comes from ioServersIP.<name>, or failing that from
								// ioServersComm.<name>, so one string carries either a host name
								// or a serial port name.
								int port= Integer.valueOf(properties.getProperty("ioServersPort." + values[i], properties.getProperty("ioServersPort", "0")).trim());
								String addr= properties.getProperty("ioServersIP." + values[i], properties.getProperty("ioServersComm." + values[i], "")).trim();
								String type= properties.getProperty("ioServersType." + values[i], "").trim().toLowerCase();
								String user= properties.getProperty("ioServersAuth." + values[i] + ".User", "").trim();
								String password= properties.getProperty("ioServersAuth." + values[i] + ".Password", "").trim();
								String options= properties.getProperty("ioServersOptions." + values[i], "").trim();
								String shutdowninactive= properties.getProperty("ioServersShutdownInactive." + values[i], "").trim();
								// continue skips both the type counter and the definition, so a
								// duplicate is neither counted nor registered. The first name is
								// recorded before ioServersDefinition runs, and it stays recorded
								// even if that definition is rejected.
								if (type.equalsIgnoreCase("system"))
								{
									if (ioServersSystemName==null)
									{
										ioServersSystemName= new String(values[i]);		// 1 system internal ioserver allowed
									}
									else
									{
										raldabex.errorLog("Error reading configuration file: ioServers." + values[i] + " only one SYSTEM I/O server is allowed");
										continue;
									}
								}
								if (type.equalsIgnoreCase("strato"))
								{
									if (ioServersStratoName==null)
									{
										ioServersStratoName= new String(values[i]);		// 1 strato internal ioserver allowed
									}
									else
									{
										raldabex.errorLog("Error reading configuration file: ioServers." + values[i] + " only one STRATO I/O server is allowed");
										continue;
									}
								}
								// Counters in ioServersTypeCount are grouped by category index. A
								// type listed in no branch falls into the last else, so it is
								// counted before ioServersDefinition decides whether to accept it.
								if (type.equalsIgnoreCase("domino"))
								{
									ioServersTypeCount[Configuration.DOMINO]++;
								}
								else if (type.equalsIgnoreCase("contatto"))
								{
									ioServersTypeCount[9]++;
								}
								else if (type.equalsIgnoreCase("myhome") || type.equalsIgnoreCase("myhomesdk"))
								{
									ioServersTypeCount[0]++;
								}
								else if (type.equalsIgnoreCase("baos") || type.equalsIgnoreCase("knx"))
								{
									ioServersTypeCount[10]++;
								}
								else if (type.equalsIgnoreCase("dummy") || type.equalsIgnoreCase("wxonline") || type.equalsIgnoreCase("system") || type.equalsIgnoreCase("strato") || type.equalsIgnoreCase("ionopi") || type.equalsIgnoreCase("smtpserver") || type.equalsIgnoreCase("telegram") || type.equalsIgnoreCase("googlecal"))
								{
									// not counted
								}
								else if (type.equalsIgnoreCase("guardall") || type.equalsIgnoreCase("tlab") || type.equalsIgnoreCase("csx75") || type.equalsIgnoreCase("boschmap") || type.equalsIgnoreCase("elmo") || type.equalsIgnoreCase("ats") || type.equalsIgnoreCase("inim") || type.equalsIgnoreCase("hesa") || type.equalsIgnoreCase("galaxy") || type.equalsIgnoreCase("paradox") || type.equalsIgnoreCase("bentel") || type.equalsIgnoreCase("networx") || type.equalsIgnoreCase("tecnoalarm") || type.equalsIgnoreCase("satel") || type.equalsIgnoreCase("texecom"))
								{
									ioServersTypeCount[Configuration.MODBUS]++;
								}
								else
								{
									ioServersTypeCount[4]++;
								}
								// 1 means the server was added, and 0 means a removal or an
								// unexpected exception inside a type branch; both are silent. The
								// negative codes are logged: -1 for an unknown type, -2 for
								// missing credentials and -3 for a bad address.
								retval= ioServersDefinition(values[i], addr, port, type, user, password, shutdowninactive, options);
								switch (retval)
								{
								case 1:
									break;
								case 0:
									break;
								case -3:
									raldabex.errorLog("Error reading configuration file: ioServers." + values[i] + " address error");
									break;
								case -2:
									raldabex.errorLog("Error reading configuration file: ioServers." + values[i] + " User and Password required");
									break;
								case -1:
									raldabex.errorLog("Error reading configuration file: ioServers." + values[i] + " type error");
									break;
								}
							}
							catch (Exception E)
							{
								raldabex.errorLog("Error reading configuration file: ioServers." + values[i] + " unknown error: " + E.getLocalizedMessage());
							}
						}
					}
					else
					{
						// A zero-length token appears when the value is empty or starts with a
						// separator.
						raldabex.errorLog("Error reading configuration file: ioServers name error");
					}
				}
			}

			// load cameras configuration from file
			values= properties.getProperty("Cameras", "").trim().split("[ ,;]+");
			// Gives one slot per token of the Cameras setting.
			if (values.length>0) CamerasPollingPerformanceIndicator= new long[values.length];
			for (int i= 0; i<values.length; i++)
			{
				if (values[i].length()>0)
				{
					if (!values[i].startsWith("#"))		// comment
					{
						// A camera is kept only if Camera.<name>.URL parses as a URL. The inner
						// try blocks supply a default for each optional number, so every camera
						// list still gets one element for this camera.
						String u= properties.getProperty("Camera." + values[i] + ".URL");
						if ((u!=null) && (u.length()>0))
						{
							try
							{
								URL curl= new URL(u.trim());
								String t= properties.getProperty("Camera." + values[i] + ".URL.Small");
								// The thumbnail URL is parsed before any list is touched. An
								// invalid .URL.Small therefore rejects the whole camera, and a
								// missing one stores null.
								CamerasThumbURL.add((t==null) ? null : new URL(t.trim()));
								addWebObject("camera");
								addWebObject("cameralink");
								addWebObject("camerapanel");
								ioServersTypeCount[1]++;
								CamerasPollingPerformanceIndicator[i]= 0;
								Cameras.add(values[i]);
								CamerasURL.add(curl);
								String cUser= properties.getProperty("Camera." + values[i] + ".User", "").trim();
								String cPassword= properties.getProperty("Camera." + values[i] + ".Password", "").trim();
								// Credentials are stored only when both user and password are
								// non-empty. The header value is 'Basic ' followed by the Base64
								// of 'user:password'. Otherwise all three slots hold null.
								if ((cUser.length()>0) && (cPassword.length()>0))
								{
									CamerasAuth.add("Basic "+util.encodeBase64String(cUser+":"+cPassword));
									CamerasUser.add(cUser);
									CamerasPassword.add(cPassword);
								}
								else
								{
									CamerasAuth.add(null);
									CamerasUser.add(null);
									CamerasPassword.add(null);
								}
								
								try
								{
									CamerasMotionBuffer.add(Integer.valueOf(properties.getProperty("Camera." + values[i] + ".MotionBuffer", "0").trim()));
								}
								catch (Exception E)
								{
									raldabex.errorLog("Error reading configuration file: Camera." + values[i] + ".MotionBuffer format error, assuming 0");
									CamerasMotionBuffer.add(0);
								}
								
								String ptz= properties.getProperty("Camera." + values[i] + ".PTZ", "").trim();
								String type= properties.getProperty("Camera." + values[i] + ".Type", "").trim();
								// A name found in the model table is replaced by that table's
								// entry. Unknown text passes through unchanged.
								CamerasPTZ.add(filterPTZValue(ptz));
								CamerasType.add(filterTypeValue(type));
								String iomode= properties.getProperty("Camera." + values[i] + ".IO", "").trim().toLowerCase();
								// A value starting with enable, on or true creates the camera-side
								// I/O servers. The raw Type text is passed, so the model lookup
								// sees the model name, and any ':' suffix in the mode is read by
								// defineCameraIOServers.
								if (iomode.startsWith("enable") || iomode.startsWith("on") || iomode.startsWith("true"))
								{
									defineCameraIOServers(values[i], type, curl, iomode, cUser, cPassword);
								}

								CamerasRemoteRequestPassword.add(properties.getProperty("Camera." + values[i] + ".RemoteRequestPassword", "").trim());
								CamerasTrustedRequestPassword.add(properties.getProperty("Camera." + values[i] + ".TrustedRequestPassword", "").trim());
								try
								{
									// Stored in seconds. The last character chooses the unit: d
									// multiplies by 86400, h by 3600 and m by 60, and a bare
									// number counts hours. The default '720h' gives 2,592,000, the
									// same as the fallback. An empty value makes substring throw,
									// so it also falls back.
									String s= properties.getProperty("Camera." + values[i] + ".MaxAge", "720h").trim();		// default time to keep is 30 days
									if (s.substring(s.length()-1).equalsIgnoreCase("d"))
									{
										CamerasMaxAge.add(86400*Integer.parseInt(s.substring(0, s.length()-1)));
									}
									else if (s.substring(s.length()-1).equalsIgnoreCase("h"))
									{
										CamerasMaxAge.add(3600*Integer.parseInt(s.substring(0, s.length()-1)));
									}
									else if (s.substring(s.length()-1).equalsIgnoreCase("m"))
									{
										CamerasMaxAge.add(60*Integer.parseInt(s.substring(0, s.length()-1)));
									}
									else
									{
										CamerasMaxAge.add(3600*Integer.parseInt(s));
									}
								}
								catch (Exception E)
								{
									raldabex.errorLog("Error reading configuration file: Camera." + values[i] + ".MaxAge format error, assuming 30d");
									CamerasMaxAge.add(2592000);
								}
								
								try
								{
									// The file gives degrees and the list stores radians, so 90
									// becomes about 1.5708.
									CamerasRotateRadians.add(Math.toRadians(Double.valueOf(properties.getProperty("Camera." + values[i] + ".Rotate", "0").trim())));
								}
								catch (Exception E)
								{
									raldabex.errorLog("Error reading configuration file: Camera." + values[i] + ".Rotate format error, assuming 0");
									CamerasRotateRadians.add(0D);
								}
								
								try
								{
									CamerasRecordingDroppedFrames.add(Integer.parseInt(properties.getProperty("Camera." + values[i] + ".DroppedFrames", "0").trim()));
									// Every camera starts with an ignore time of 0, whether or not
									// DroppedFrames parsed.
									CamerasRecordingDroppedFramesIgnoreTime.add(0L);
								}
								catch (Exception E)
								{
									raldabex.errorLog("Error reading configuration file: Camera." + values[i] + ".DroppedFrames format error, assuming 0");
									CamerasRecordingDroppedFrames.add(0);
									CamerasRecordingDroppedFramesIgnoreTime.add(0L);
								}
							}
							catch (Exception E)
							{
								raldabex.errorLog("Error reading configuration file: Camera." + values[i] + " - configuration error, ignored: " + E.getLocalizedMessage());
							}
						}
						else
						{
							raldabex.errorLog("Error reading configuration file: Camera." + values[i] + " - configuration error, ignored");
						}
					}
				}
			}				// End Of loop on camera names

			// load camera grids configuration from file (up to 99 grids defined)
			String grid;
			// Reads CameraGrid.1, CameraGrid.2 and so on, stopping at the first missing number, so
			// a gap hides every later grid. Rows are split on ';', ':' or ',' and cameras within a
			// row on spaces. For example, 'a b;c' gives rows [index of a, index of b] and [index
			// of c].
			for (int g= 1; g<CameraGrid.length; g++)
			{
				grid= properties.getProperty("CameraGrid." + g);
				if (grid!=null)
				{
					values= grid.trim().split("[;:,]+");
					CameraGrid[g-1]= new int[values.length][];
					try
					{
						for (int i= 0; i<values.length; i++)
						{
							// An empty row token leaves that row null.
							if (values[i].length()>0)
							{
								String[] parts= values[i].trim().split("[ ]+");
								CameraGrid[g-1][i]= new int[parts.length];
								for (int j= 0; j<parts.length; j++)
								{
									CameraGrid[g-1][i][j]= getCameraIndex(parts[j]);
								}
							}
						}
						CameraGridRemoteRequestPassword[g-1]= properties.getProperty("CameraGrid." + g + ".RemoteRequestPassword", "").trim();
						CameraGridTrustedRequestPassword[g-1]= properties.getProperty("CameraGrid." + g + ".TrustedRequestPassword", "").trim();
					}
					catch (Exception E)
					{
						// A failing grid is nulled and grid parsing stops entirely.
						raldabex.errorLog("Error reading configuration file: CameraGrid." + g + " format error");
						CameraGrid[g-1]= null;
						break;
					}
					try
					{
						// Accepts forms such as '1280x720' or '1280 720'. A missing key, a bad
						// number or a size that is not positive gives 0 by 0.
						String res= properties.getProperty("CameraGrid." + g + ".Resolution");
						String[] resParts= res.trim().toLowerCase().split("[ x;:,]+");
						int x= Integer.parseInt(resParts[0]);
						int y= Integer.parseInt(resParts[1]);
						if ((x>0) && (y>0))
						{
							CameraGridResolutionX[g - 1]= x;
							CameraGridResolutionY[g - 1]= y;
						}
						else
						{
							CameraGridResolutionX[g - 1]= 0;
							CameraGridResolutionY[g - 1]= 0;
						}
					}
					catch (Exception E)
					{
						CameraGridResolutionX[g - 1]= 0;
						CameraGridResolutionY[g - 1]= 0;
					}
				}
				else
				{
					break;
				}
			}

			// Each timer is registered first, then restored from timers.data when a stored entry
			// exists. The entry splits into five fields: field 0 equal to 1 sets the mode, fields
			// 1 to 3 are integers and field 4 is text, passed to userTimerSet in that order. A
			// missing or short entry throws and leaves the timer as registered.
			values= properties.getProperty("Timers", "").trim().split("[ ,;]+");
			for (int i= 0; i<values.length; i++)
			{
				if (values[i].length()>0)
				{
					if (!values[i].startsWith("#"))		// comment
					{
						addWebObject("timer");
						SystemState.userTimerAdd(values[i], null);
						try
						{
							String[] timerParams= ptimers.getProperty(values[i], "").split("[ ,;]+");
							SystemState.userTimerSet(values[i], Integer.parseInt(timerParams[1]), Integer.parseInt(timerParams[2]), Integer.parseInt(timerParams[3]), timerParams[4]);
							SystemState.userTimerSetMode(values[i], Integer.parseInt(timerParams[0])==1);
						}
						catch (Exception E) {}
					}
				}
			}

			// Type 'counter' or 'range' chooses the logger kind, and both kinds then receive the
			// same four consolidation settings. Absent keys are passed as empty strings. An
			// exception from either add method is not caught in this loop, so it ends initialize
			// through the outer catch.
			values= properties.getProperty("DataLoggers", "").trim().split("[ ,;]+");
			for (int i= 0; i<values.length; i++)
			{
				if (values[i].length()>0)
				{
					if (!values[i].startsWith("#"))		// comment
					{
						String param= properties.getProperty("DataLoggers." + values[i] + ".Type", "").trim();
						if (param.equalsIgnoreCase("counter"))
						{
							addCounterDatalogger(values[i], 
									properties.getProperty("DataLoggers." + values[i] + ".Decimals", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".Resolution", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".VarSet", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".HourInterval", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".CounterMaxDelta", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".CounterUpperLimit", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".SeparateCharts", "").trim(),
									properties.getProperty("DataLoggers." + values[i] + ".SlotAlign", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".RatesLogFile", "").trim()
									);
							DataLogger.setConsolidationDays(values[i], 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeDelete", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeMonthConsolidation", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeDayConsolidation", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeHourConsolidation", "").trim());
						}
						else if (param.equalsIgnoreCase("range"))
						{
							addRangeDatalogger(values[i], 
									properties.getProperty("DataLoggers." + values[i] + ".Decimals", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".Resolution", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".VarSet", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".HourInterval", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".Range", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".Origin", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".OutOfRangeMode", "").trim()
									);
							DataLogger.setConsolidationDays(values[i], 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeDelete", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeMonthConsolidation", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeDayConsolidation", "").trim(), 
									properties.getProperty("DataLoggers." + values[i] + ".DaysBeforeHourConsolidation", "").trim());
						}
						else
						{
							raldabex.errorLog("Error reading configuration file: DataLoggers." + values[i] + ".Type - format error, ignored");
						}
					}
				}
			}

			// One token stores the address with a null BSSID, and two tokens store the address and
			// the BSSID. A missing LocationBaseIP.<name>, or an address that InetAddress.getByName
			// cannot resolve, throws to the outer catch and ends initialize.
			values= properties.getProperty("LocationBases", "").trim().split("[ ,;]+");
			for (int i= 0; i<values.length; i++)
			{
				if (values[i].length()>0)
				{
					if (!values[i].startsWith("#"))		// comment
					{
						Locations.add(values[i]);
						String[] ips= properties.getProperty("LocationBaseIP." + values[i]).trim().split("[ ,;]+");
						switch (ips.length)
						{
						case 1:											// only IP
							LocationIP.add(InetAddress.getByName(ips[0]));
							LocationBSSID.add(null);
							break;
						case 2:											// ip + bssid
							LocationIP.add(InetAddress.getByName(ips[0]));
							LocationBSSID.add(ips[1]);
							break;
						}
					}
				}
			}

			// prepare serial ports and comm pass-through services
			// prints to log available ports
			String temp= properties.getProperty("CommPorts", "").trim();		
			values= temp.split("[ ,;]+");
			// The available ports are listed only when CommPorts is non-empty and verbose logging
			// is on.
			if (temp.length()>0)
			{
				if (verboseLog)
				{
					Vector<String> ports= util.listComm();
					if ((ports!=null) && (ports.size()>0))
					{
						for (int i= 0; i<ports.size(); i++)
						{
							raldabex.messageLog("Available serial port: " + ports.elementAt(i));
						}
					}
					else
					{
						raldabex.messageLog("Available serial ports: NONE");
					}
				}
			}
			// Each non-comment entry is set up by CommPort.<name>.Type: serial opens the port now,
			// io and irtrans create in-memory queues, and server records a TCP address. Each
			// configuration error uses break, which ends the loop, so the ports listed after a bad
			// one are not processed either.
			for (int i= 0; i<values.length; i++)
			{
				String id= null, type= null;
				String[] params= null;

				if (values[i].length()>0)
				{
					if (!values[i].startsWith("#"))		// comment
					{
						try
						{
							id= properties.getProperty("CommPort." + values[i] + ".Id", "").trim();
							type= properties.getProperty("CommPort." + values[i] + ".Type", "").trim();
							params= properties.getProperty("CommPort." + values[i] + ".Params", "").trim().split("[ ,;]+");
						}
						catch (Exception GE)
						{
							raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + " generic error");
							break;
						}
						if (type.equalsIgnoreCase("serial"))
						{
							if ((id.length()<1))
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Id format error");
								break;
							}
							if ((params.length!=5) && (params.length!=6))
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Params format error");
								break;
							}
							
							int baudrate, dataBits, stopBits, parity, flow, timeout;
							try
							{
								// The stop bits are parsed as a float so that '1.5' works. 2 maps
								// to 2, 1.5 maps to code 3, and every other number maps to 1. An
								// optional sixth value overrides the timeout.
								baudrate= Integer.parseInt(params[0]);		// 110/300/1200/2400/4800/9600/14400/19200/38400/56700/115200/128000/153600/256000
								dataBits= Integer.parseInt(params[1]);
								float pf= Float.parseFloat(params[2]);
								if (pf==2)
									stopBits= 2;
								else if (pf==1.5)
									stopBits= 3;
								else
									stopBits= 1;
								parity= Integer.parseInt(params[3]);
								flow= Integer.parseInt(params[4]);
								if (params.length==5) timeout= 2000; else timeout= Integer.parseInt(params[5]);		// default timeout is 2 seconds
							}
							catch (Exception FE)
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Params format error");
								break;
							}
							
							SerialPort port;
							ioServersTypeCount[5]++;
							// The counter is incremented before the open attempt. When
							// util.openComm returns null, an error is logged and no list receives
							// an element.
							port= util.openComm(id, baudrate, dataBits, stopBits, parity, flow, timeout);
							if (port!=null)
							{
								CommPorts.add(values[i]);
								CommPortsId.add(id);
								CommPortsType.add(0);
								Integer[] parray = {baudrate, dataBits, Integer.valueOf(stopBits), parity, flow, timeout};
								CommPortsParams.add(parray);
								CommPortsSerial.add(port);
								CommPortsQueueRx.add(null);
								CommPortsQueueTx.add(null);
								CommPortsTCPAddress.add(null);
								CommPortsTCPAddressFailover.add(null);
							}
							else
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + " not found or unable to open port");
							}
						}
						else if (type.equalsIgnoreCase("io"))
						{
							if ((id.length()<1))
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Id format error");
								break;
							}
							if (params.length!=5)
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Params format error");
								break;
							}
							
							int baudrate, dataBits, stopBits, parity, flow;
							try
							{
								baudrate= Integer.parseInt(params[0]);		// 110/300/1200/2400/4800/9600/14400/19200/38400/56700/115200/128000/153600/256000
								dataBits= Integer.parseInt(params[1]);
								float pf= Float.parseFloat(params[2]);
								if (pf==2)
									stopBits= 2;
								else if (pf==1.5)
									stopBits= 3;
								else
									stopBits= 1;
								parity= Integer.parseInt(params[3]);
								flow= Integer.parseInt(params[4]);
							}
							catch (Exception FE)
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Params format error");
								break;
							}
							
							ioServersTypeCount[5]++;
							CommPorts.add(values[i]);
							// An io port's id gets the 'hwgio_' prefix. It has 8192-entry receive
							// and transmit queues but no SerialPort.
							CommPortsId.add("hwgio_"+id);
							CommPortsType.add(1);
							Integer[] parray = {baudrate, dataBits, stopBits, parity, flow};
							CommPortsParams.add(parray);
							CommPortsSerial.add(null);
							CommPortsQueueRx.add(new ArrayBlockingQueue<Byte>(8192));
							CommPortsQueueTx.add(new ArrayBlockingQueue<byte[]>(8192));
							CommPortsTCPAddress.add(null);
							CommPortsTCPAddressFailover.add(null);
						}
						else if (type.equalsIgnoreCase("irtrans"))
						{
							if ((id.length()<1))
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Id format error");
								break;
							}
							ioServersTypeCount[5]++;
							CommPorts.add(values[i]);
							// An irtrans port has only a 1024-byte receive queue. CommPortsIRTrans
							// records that at least one such port exists.
							CommPortsId.add("irtrans_"+id);
							CommPortsType.add(2);
							CommPortsParams.add(null);
							CommPortsSerial.add(null);
							CommPortsQueueRx.add(new ArrayBlockingQueue<Byte>(1024));
							CommPortsQueueTx.add(null);
							CommPortsTCPAddress.add(null);
							CommPortsTCPAddressFailover.add(null);
							CommPortsIRTrans= true;
						}
						else if (type.equalsIgnoreCase("server"))
						{
							int port;
							
							try
							{
								// The TCP port defaults to 23 when CommPort.<name>.Port is absent.
								port= Integer.valueOf(properties.getProperty("CommPort." + values[i] + ".Port", "23").trim());
							}
							catch (Exception IE)
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Port format error");
								break;
							}
							InetSocketAddress addr, failaddr;
							try
							{
								// The IP value may name a second host for failover. For example,
								// 'hostA,hostB' with port 23 gives two socket addresses on port
								// 23. A missing IP key makes trim throw, which stops port parsing.
								String[] ipParts= properties.getProperty("CommPort." + values[i] + ".IP").trim().split("[ ,;]+");
								addr= new InetSocketAddress(ipParts[0], port);
								failaddr= (ipParts.length==2) ? new InetSocketAddress(ipParts[1], port) : null;
							}
							catch (Exception IE)
							{
								raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".IP format error");
								break;
							}
							ioServersTypeCount[5]++;
							CommPorts.add(values[i]);
							CommPortsId.add("server_"+values[i]);
							CommPortsType.add(3);
							CommPortsParams.add(null);
							CommPortsSerial.add(null);
							CommPortsQueueRx.add(null);
							CommPortsQueueTx.add(null);
							CommPortsTCPAddress.add(addr);
							CommPortsTCPAddressFailover.add(failaddr);
						}
						else
						{
							raldabex.errorLog("Error reading configuration file: CommPort." + values[i] + ".Type format error");
							break;
						}
					}
				}
			}
			// Called once, after every port in the list has been processed.
			util.initComm();

			// high availability
			temp= properties.getProperty("haMode", "").trim();
			if (temp.equalsIgnoreCase("master"))
			{
				haMode= 1;
			}
			else if (temp.equalsIgnoreCase("slave"))
			{
				haMode= -1;
			}
			else
			{
				haMode= 0;
			}
			if (haMode!=0)
			{
				// paramName is updated before each step so the catch can name the key that failed.
				// The checks do not stop at the first problem: each failed check forces haMode to
				// 0, but the later checks still run and the parsed addresses are kept.
				String paramName= "Unknown error";
				if (SysLogServerPort==0)
				{
					raldabex.errorLog("Error reading configuration file: SysLog Server must be active - High Availability mode disabled");
					haMode= 0;
				}
				try
				{
					paramName= "haMasterIP";
					// A missing haMasterIP makes trim throw, and the catch below turns cluster
					// mode off.
					haMasterIP= InetAddress.getByName(properties.getProperty(paramName).trim());
					if (haMasterIP.isLoopbackAddress())
					{
						raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
						haMode= 0;
					}
					paramName= "haSlaveIP";
					haSlaveIP= InetAddress.getByName(properties.getProperty(paramName).trim());
					if (haSlaveIP.isLoopbackAddress())
					{
						raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
						haMode= 0;
					}
					if (haMasterIP.equals(haSlaveIP))
					{
						raldabex.errorLog("Error reading configuration file: master and slave IPs must be different - High Availability mode disabled");
						haMode= 0;
					}
					paramName= "haActiveIP";
					temp= properties.getProperty(paramName, null);
					if (temp!=null)
					{
						// The active address must resolve, must not be a loopback address, and
						// must differ from both the master and the slave addresses.
						haActiveIP= InetAddress.getByName(temp.trim());
						if (haActiveIP.isLoopbackAddress())
						{
							raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
							haMode= 0;
							haActiveIP= null;
						}
						if (haActiveIP.equals(haMasterIP) || haActiveIP.equals(haSlaveIP))
						{
							raldabex.errorLog("Error reading configuration file: active IP must be different from master and slave IPs - High Availability mode disabled");
							haMode= 0;
							haActiveIP= null;
						}
					}
					else
					{
						haActiveIP= null;
					}
					haClientSessionsFailover= Boolean.valueOf(properties.getProperty("haClientSessionsFailover", "false").trim());
					// Unlike the other two flags, this one defaults to true.
					haDisableCommandEvents= Boolean.valueOf(properties.getProperty("haDisableCommandEvents", "true").trim());
					haDisableFilesSync= Boolean.valueOf(properties.getProperty("haDisableFilesSync", "false").trim());
				}
				catch (Exception E)
				{
					raldabex.errorLog("Error reading configuration file: " + paramName + " - High Availability mode disabled");
					haMode= 0;
				}
				try
				{
					// Only a value above 1 replaces the 4000 ms default, so 10 gives 10000. An
					// absent key makes parseInt throw, so that case is also logged as ignored.
					int i= Integer.parseInt(properties.getProperty("haTimeoutSeconds", null));
					if (i>1) haTimeoutMillis= i * 1000;
				}
				catch (Exception E)
				{
					raldabex.errorLog("Error reading configuration file: haTimeoutSeconds - Ignored");
				}
			}

			// slim players
			values= properties.getProperty("slimPlayers", "").trim().split("[ ,;]+");
			// Each player needs slimPlayerId.<name>. The id is stored URL-encoded in UTF-8, so
			// getSlimPlayerIndexById must be given the encoded form. A missing id throws and the
			// player is skipped.
			for (int i= 0; i<values.length; i++)
			{
				try
				{
					if (values[i].length()>0)
					{
						if (!values[i].startsWith("#"))		// comment
						{
							ioServersTypeCount[7]++;
							slimPlayersId.add(URLEncoder.encode(properties.getProperty("slimPlayerId." + values[i]).trim(), "UTF-8"));
							slimPlayers.add(values[i]);
							slimPlayersScreenSaverTime.add(-1);
						}
					}
				}
				catch (Exception E)
				{
					raldabex.errorLog("Error reading configuration file: slimPlayersId." + values[i] + " not found or format error");
				}
			}

			// The IP is read before the name is stored, so a missing IRTransIP.<name> skips the
			// device while its web objects stay registered.
			values= properties.getProperty("IRTrans", "").trim().split("[ ,;]+");
			for (int i= 0; i<values.length; i++)
			{
				if (values[i].length()>0)
				{
					if (!values[i].startsWith("#"))		// comment
					{
						addWebObject("ir");
						addWebObject("irmicro");
						addWebObject("irmini");
						addWebObject("irimage");
						try
						{
							IRTransIP.add(properties.getProperty("IRTransIP." + values[i]).trim());
							IRTrans.add(values[i]);
							ioServersTypeCount[6]++;
						}
						catch (Exception E)
						{
							raldabex.errorLog("Error reading configuration file: IRTransIP." + values[i] + " not found or format error");
						}
					}
				}
			}
			
			// Stores each path with its modification time at startup. lastModified returns 0 for a
			// missing file instead of throwing.
			values= properties.getProperty("AutoKillFiles", "").trim().split("[ ,;]+");
			for (int i= 0; i<values.length; i++)
			{
				if (values[i].length()>0)
				{
					AutoKillFiles.add(values[i]);
					try
					{
						File f= new File(values[i]);
						AutoKillFilesTime.add(f.lastModified());
					}
					catch (Exception E)
					{
						AutoKillFilesTime.add(0L);			// set date modified to 0
					}
				}
			}			// End Of loop on file names to monitor for autokill
			
			slimServerName= properties.getProperty("slimServerName");
			if (slimServerName!=null) slimServerName= slimServerName.trim();
			// Defaults to 9090 when slimServerPort is absent. The value has no guard, so a
			// non-numeric value aborts initialize.
			slimServerPort= Integer.valueOf(properties.getProperty("slimServerPort", "9090").trim());
			
			// These calls run last, after the I/O server table is complete.
			ParadoxDriver.migrateToIOServer();
			BentelDriver.migrateToIOServer();
			TecnoalarmDriver.migrateToIOServer();

			return true;
		}
		catch (Exception E)
		{
			// Reached by any error not handled inside a section. Settings parsed before the error
			// stay in place.
			raldabex.errorLog("Unrecoverable error reading configuration file: " + E);
			return false;
		}
	}

	/**
	 * Builds the model table on every call and looks up the trimmed, upper-cased name, so case and
	 * surrounding spaces do not matter. The index returned is the position used by the 35-entry
	 * tables in filterPTZValue, filterTypeValue and defineCameraIOServers, so a new model needs an
	 * entry at the same index in each of them. A null model throws and becomes -1.
	 */
	private static int matchCameraModel(String model)			// returns the index of a supported camera model, or -1
	{
		Hashtable<String,Integer> models;
		models= new Hashtable<String,Integer>();
		models.put("SNC-B2315", 0);				// samsung indoor models
		models.put("SNC-B5395", 1);
		models.put("SNC-M300", 2);
		models.put("SNC-C6225", 3);
		models.put("SNC-C7225", 4);
		models.put("SNC-C7478", 5);
		models.put("SNC-C7478C", 6);
		models.put("SNC-B2331", 7);
		models.put("SNC-B2335", 8);
		models.put("SNC-B5368", 9);
		models.put("SNC-B5399", 10);
		models.put("SNB-2000", 11);             // samsung fixed-body
		models.put("SNB-3000", 12);
		models.put("SND-3080", 13);				// samsung dome
		models.put("SNV-3080", 14);
		models.put("SNB-5000", 15);
		models.put("SND-5080", 16);
		models.put("SND-5080F", 17);
		models.put("SNV-5080", 18);
		models.put("SNV-3120", 19);
		models.put("SNP-3120", 20);
		models.put("SNP-3120V", 21);
		models.put("SNP-3120VH", 22);
		models.put("SPE-100", 23);
		models.put("SNB-1000", 24);             // samsung fixed-body
		models.put("SND-1010", 25);	
		models.put("SNV-5010", 26);	
		models.put("SNP-3430H", 27);	
		models.put("SNB-5000TJ", 28);	
		models.put("SPE-400", 29);	
		models.put("SPE-1600R", 30);	
		models.put("SNP-5190H", 31);	
		models.put("SNZ-5190", 32);	
		try
		{
			Integer m= models.get(model.trim().toUpperCase());
			return (m!=null) ? m.intValue() : -1;
		}
		catch (Exception E)
		{
			return -1;
		}
	}
	/**
	 * Maps a recognised model to its PTZ table entry. Only positions 19 to 22 hold a non-empty
	 * value, so most models map to an empty string. Unrecognised text is returned as given.
	 */
	private static String filterPTZValue(String value)
	{
		String[] filter= {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "samsung23", "samsung23", "samsung23", "samsung23", "", "", "", "", "", "", "", "", "", "", "", ""};
		try
		{
			int modelid= matchCameraModel(value);
			return (modelid==-1) ? value : filter[modelid];
		}
		catch (Exception E)
		{
			return value;
		}
	}
	/**
	 * Maps a recognised model to its type table entry, which is one of two family names or empty.
	 * Unrecognised text is returned unchanged.
	 */
	private static String filterTypeValue(String value)
	{
		String[] filter= {"samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung1", "samsung2", "", "samsung2", "", "samsung2", "", "samsung2", "", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "", "", "samsung2", "", "samsung2", "samsung2", "samsung2", "samsung2", "samsung2", "", ""};
		try
		{
			int modelid= matchCameraModel(value);
			return (modelid==-1) ? value : filter[modelid];
		}
		catch (Exception E)
		{
			return value;
		}
	}
	/**
	 * For a model in the table, adds up to two I/O server rows: <name>_va with type 6 when the
	 * model supports video analytics, and <name>_io when it has inputs. A ':' suffix in the mode
	 * can drop either one. Unknown models add nothing, and exceptions are swallowed.
	 */
	private static void defineCameraIOServers(String name, String type, URL url, String mode, String user, String password)
	{
		int modelid= matchCameraModel(type);
		if (modelid==-1) return;				// not supported

		// All four tables are indexed by the model id from matchCameraModel. Entries not set here
		// stay 0.
		int[] samsungVACapabilities= new int[35];							// supported by video analytics services (0 is no, else type of support)
		samsungVACapabilities[8]= 1;	
		samsungVACapabilities[10]= 1;
		samsungVACapabilities[12]= 1;
		samsungVACapabilities[14]= 1;		
		samsungVACapabilities[15]= 1;	
		samsungVACapabilities[16]= 1;
		samsungVACapabilities[17]= 1;
		samsungVACapabilities[18]= 1;		
		samsungVACapabilities[19]= 1;	
		samsungVACapabilities[26]= 1;
		samsungVACapabilities[28]= 1;
		samsungVACapabilities[31]= 1;
		samsungVACapabilities[32]= 1;
		
		int[] samsungInCapabilities= new int[35];							// number of inputs from camera alarm box
		samsungInCapabilities[0]= 1;
		samsungInCapabilities[1]= 1;
		samsungInCapabilities[2]= 1;
		samsungInCapabilities[3]= 1;
		samsungInCapabilities[4]= 1;
		samsungInCapabilities[5]= 1;
		samsungInCapabilities[6]= 1;
		samsungInCapabilities[7]= 2;
		samsungInCapabilities[8]= 2;
		samsungInCapabilities[9]= 2;
		samsungInCapabilities[10]= 2;
		samsungInCapabilities[11]= 2;
		samsungInCapabilities[12]= 2;
		samsungInCapabilities[13]= 2;
		samsungInCapabilities[14]= 2;
		samsungInCapabilities[15]= 2;
		samsungInCapabilities[16]= 2;
		samsungInCapabilities[17]= 2;
		samsungInCapabilities[18]= 2;
		samsungInCapabilities[19]= 2;
		samsungInCapabilities[20]= 2;
		samsungInCapabilities[21]= 2;
		samsungInCapabilities[22]= 2;
		samsungInCapabilities[23]= 2;
		samsungInCapabilities[24]= 2;
		samsungInCapabilities[25]= 2;
		samsungInCapabilities[26]= 2;
		samsungInCapabilities[27]= 2;
		samsungInCapabilities[28]= 2;
		samsungInCapabilities[29]= 2;
		samsungInCapabilities[30]= 2;
		samsungInCapabilities[31]= 2;
		samsungInCapabilities[32]= 2;
		
		int[] samsungOutCapabilities= new int[35];							// type of output from camera alarm box
		samsungOutCapabilities[0]= 1;
		samsungOutCapabilities[1]= 1;
		samsungOutCapabilities[2]= 1;
		samsungOutCapabilities[3]= 1;
		samsungOutCapabilities[4]= 1;
		samsungOutCapabilities[5]= 1;
		samsungOutCapabilities[6]= 1;
		samsungOutCapabilities[7]= 2;
		samsungOutCapabilities[8]= 2;
		samsungOutCapabilities[9]= 2;
		samsungOutCapabilities[10]= 2;
		samsungOutCapabilities[11]= 1;
		samsungOutCapabilities[12]= 1;
		samsungOutCapabilities[13]= 1;
		samsungOutCapabilities[14]= 1;
		samsungOutCapabilities[15]= 2;
		samsungOutCapabilities[16]= 2;
		samsungOutCapabilities[17]= 2;
		samsungOutCapabilities[18]= 2;
		samsungOutCapabilities[19]= 1;
		samsungOutCapabilities[20]= 1;
		samsungOutCapabilities[21]= 1;
		samsungOutCapabilities[22]= 1;
		samsungOutCapabilities[23]= 2;
		samsungOutCapabilities[24]= 2;
		samsungOutCapabilities[25]= 2;
		samsungOutCapabilities[27]= 2;
		samsungOutCapabilities[28]= 2;
		samsungOutCapabilities[29]= 2;
		samsungOutCapabilities[30]= 2;
		samsungOutCapabilities[31]= 2;
		samsungOutCapabilities[32]= 2;

		int[] samsungOutQuantity= new int[35];								// number of outputs from camera alarm box
		samsungOutQuantity[0]= 2;
		samsungOutQuantity[1]= 2;
		samsungOutQuantity[2]= 2;
		samsungOutQuantity[3]= 1;
		samsungOutQuantity[4]= 1;
		samsungOutQuantity[5]= 4;
		samsungOutQuantity[6]= 4;
		samsungOutQuantity[7]= 2;
		samsungOutQuantity[8]= 2;
		samsungOutQuantity[9]= 2;
		samsungOutQuantity[10]= 2;
		samsungOutQuantity[11]= 2;
		samsungOutQuantity[12]= 2;
		samsungOutQuantity[13]= 2;
		samsungOutQuantity[14]= 2;
		samsungOutQuantity[15]= 1;
		samsungOutQuantity[16]= 1;
		samsungOutQuantity[17]= 1;
		samsungOutQuantity[18]= 1;
		samsungOutQuantity[19]= 1;
		samsungOutQuantity[20]= 2;
		samsungOutQuantity[21]= 2;
		samsungOutQuantity[22]= 2;
		samsungOutQuantity[23]= 1;
		samsungOutQuantity[24]= 2;
		samsungOutQuantity[25]= 2;
		samsungOutQuantity[27]= 4;
		samsungOutQuantity[28]= 1;
		samsungOutQuantity[29]= 1;
		samsungOutQuantity[30]= 1;
		samsungOutQuantity[31]= 2;
		samsungOutQuantity[32]= 1;
		
		try
		{
			// The position the next appended row will take. It is moved past the analytics row, so
			// ioServersIndex maps the camera name to the _io row.
			int ioindex= ioServers.size();
			int va= samsungVACapabilities[modelid];
			int in= samsungInCapabilities[modelid];
			int out= samsungOutCapabilities[modelid];
			int outqty= samsungOutQuantity[modelid];
			
			int modesep= mode.indexOf(':');
			// The suffix applies only when ':' is neither the first nor the last character.
			// 'on:io' keeps inputs and drops analytics, while 'on:' or plain 'on' keeps both.
			if ((modesep>0) && (modesep<(mode.length()-1)))
			{
				String modeLower= mode.substring(modesep+1).toLowerCase();
				if (modeLower.indexOf("va")==-1)
				{
					va=0;
				}
				if (modeLower.indexOf("io")==-1)
				{
					in=0; out=0;
				}
			}
			// When the URL gives no port, the scheme's default is used, so an http URL without a
			// port gives 80.
			InetSocketAddress socketaddr= new InetSocketAddress(url.getHost(), (url.getPort()!=-1 ? url.getPort() : url.getDefaultPort()));

			if (va==1)			// samsung camera - video analytics
			{
				ioServersComm.add(null);
				ioServersTCPAddress.add(socketaddr);
				ioServersUser.add(user);
				ioServersPassword.add(password);
				ioServersOptions.add(null);
				ioServersCounter.add(0);
				ioServersControl.add(0);
				ioServersShutdownWhenInactive.add(true);
				ioServers.add(name+"_va");
				ioServersName.add(name);
				ioServersType.add(6);
				ioServersTypeName.add(type);
				ioQueueTx.add(null);
				ioindex++;	// the I/O entry follows
			}
			if (in!=0)			// samsung camera - input(s) / output(s)
			{
				ioServersComm.add(null);
				ioServersTCPAddress.add(socketaddr);
				ioServersUser.add(user);
				ioServersPassword.add(password);
				ioServersOptions.add(null);
				ioServersCounter.add(0);
				ioServersControl.add(0);
				ioServersShutdownWhenInactive.add(true);
				ioServers.add(name+"_io");
				ioServersName.add(name);
				// Packs the capabilities into one number. For example, 2 inputs, output type 1 and
				// 2 outputs give 5000 + 200 + 10 + 2 = 5212.
				ioServersType.add(5000 + in*100 + out*10 + outqty);
				ioServersTypeName.add(type.toLowerCase());
				// Only this row goes into ioServersIndex, under the plain camera name.
				ioServersIndex.put(name, ioindex);
				ioQueueTx.add(null);
			}
		}
		catch (Exception E) {}
	}
	
	/**
	 * Ignores an interval of 0 or less. Creates the group on first use, replaces the interval when
	 * the schedule name already exists, and updates schedulerGroupsRefresh so that a reader
	 * holding an older stamp sees the change.
	 */
	public static void schedulerRegister(String groupname, String schedulename, int interval)
	{
		Hashtable<String,Integer> group= null;
		
		if (interval<=0) return;
		synchronized (schedulerGroups)
		{
			if (schedulerGroups.containsKey(groupname))
			{
				group= schedulerGroups.get(groupname);
			}
			else
			{
				group= new Hashtable<String,Integer>();
				schedulerGroups.put(groupname, group);
			}
			group.put(schedulename, interval);
			schedulerGroupsRefresh= SystemState.currentTimeUnique();
		}
	}
	/**
	 * An unknown group is ignored and the stamp is left alone. The stamp is updated even when the
	 * schedule name was not in the group. A group left empty stays in the table.
	 */
	public static void schedulerRemove(String groupname, String schedulename)
	{
		Hashtable<String,Integer> group= null;
		
		synchronized (schedulerGroups)
		{
			if (schedulerGroups.containsKey(groupname))
			{
				group= schedulerGroups.get(groupname);
				group.remove(schedulename);
				schedulerGroupsRefresh= SystemState.currentTimeUnique();
			}
		}
	}
	/**
	 * Validates one I/O server and appends its row to every ioServers list; a null type removes
	 * the row for name instead. Each branch sets a type id, a TCP address or a serial name taken
	 * from hostname, a default port used when port is 0, an optional transmit queue, and a
	 * shutdown default. Returns 1 when added, 0 when removed or when a branch throws, -1 for an
	 * unknown type or name, -2 for missing credentials and -3 for an address error.
	 */
	private static int ioServersDefinition(String name, String hostname, int port, String type, String user, String password, String shutdowninactive, String options)
	{
		int typeid;
		InetSocketAddress socketaddr= null;
		String comm= null;
		ArrayBlockingQueue<String> txqueue= null;
		boolean shutdownWhenInactiveDefault;

		if (type==null)
		{
			// this is an I/O Server remove request
			Integer idx;
			// A removal request for a name not in the index returns -1 without taking the lock.
			if ((idx=ioServersIndex.get(name))==null)
			{
				return -1;
			}
			synchronized (ioServers)
			{
				ioServers.remove(idx);
				ioServersComm.remove(idx);
				ioServersTCPAddress.remove(idx);
				ioServersUser.remove(idx);
				ioServersPassword.remove(idx);
				ioServersOptions.remove(idx);
				ioServersCounter.remove(idx);
				ioServersControl.remove(idx);
				ioServersShutdownWhenInactive.remove(idx);
				ioServersName.remove(idx);
				ioServersType.remove(idx);
				ioServersTypeName.remove(idx);
				ioServersIndex.remove(name);
				ioQueueTx.remove(idx);
			}
			return 0;
		}

		// InetSocketAddress(host, port) throws for a port outside 0-65535 or a null host. An
		// unresolvable name does not throw but gives an unresolved address, and several branches
		// use that test to treat the name as a serial port instead.
		try
		{
			if (type.equalsIgnoreCase("hwgio"))				// Homeworks-G.I.O
			{
				String[] myWebObjects= {"button","buttonicon","buttonimage"};
				addWebObjects(myWebObjects);
				typeid= HWGIO;
				// Port 0 means not set. Each network type substitutes its own default, here 23.
				if (port==0) port= 23;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port);
				}
				catch (Exception E)
				{
					return -3;
				}
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("hwgmonitor"))	// Homeworks-G.I.O monitor
			{
				typeid= HWGXML;
				if (port==0) port= 80;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("modbustcp"))	// Modbus TCP
			{
				typeid= MODBUS;
				if (port==0) port= 502;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port);
				}
				catch (Exception E)
				{
					return -3;
				}
				// Modbus.initialize receives the options string during validation, before this row
				// is appended.
				Modbus.initialize(name, options);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("modbusrtu"))	// Modbus RTU
			{
				// hostname is a serial port name here, so no socket address is built.
				typeid= MODBUS;
				comm= new String(hostname);
				Modbus.initialize(name, options);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("ekahau"))		// Ekahau
			{
				typeid= EKAHAU;
				if (port==0) port= 8550;
				// Both user and password must be non-empty. This is checked before the address is
				// built, so a missing credential returns -2 even when the address is also bad.
				if ((user.length()==0) || (password.length()==0)) return -2;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("hidedgesolo"))	// HID Edge Solo
			{
				typeid= HIDSOLO;
				if (port==0) port= 80;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("domino"))		// Domino
			{
				addWebObjects(Domino.WebObjects);
				typeid= DOMINO;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(1024);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("myhome"))		// MyHome, on network gateway or serial port
			{
				addWebObjects(MyHome.WebObjects);
				try
				{
					// The default port is applied before the resolution test. A name that does not
					// resolve becomes a serial port name and switches the id to MYHOMESDK, so one
					// 'myhome' entry covers both connection kinds.
					socketaddr= new InetSocketAddress(hostname, (port==0) ? 20000 : port);
					if (socketaddr.isUnresolved())
					{
						comm= new String(hostname);
						socketaddr= null;
						typeid= MYHOMESDK;
					}
					else
					{
						typeid= MYHOME;
					}
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(1024);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("nuvo"))			// Nuvo
			{
				addWebObjects(Nuvo.WebObjects);
				// These types use bare numeric ids from 10 to 14.
				typeid= 10;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("elsnerp03m"))	// Elsner P03
			{
				typeid= 11;
				comm= new String(hostname);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("yamaharx") || type.equalsIgnoreCase("yamaharxv67"))		// Yamaha RX
			{
				typeid= 12;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 80 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("raycontrol"))	// RayControl
			{
				typeid= 13;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("esc/vp"))	// ESC/VP
			{
				typeid= 14;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 3629 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("mnet"))			// M-Net
			{
				typeid= MNET;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 80 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("contatto"))		// Contatto
			{
				addWebObjects(Contatto.WebObjects);
				typeid= CONTATTO;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(1024);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("powerone"))		// Power One
			{
				typeid= POWERONE;
				comm= new String(hostname);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("baos"))			// KNX BAOS
			{
				addWebObjects(KnxBaos.WebObjects);
				typeid= BAOS;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 12004 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(1024);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("knx"))			// KNX IP
			{
				addWebObjects(Knx.WebObjects);
				typeid= KNX;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 3671 : port);
					// Unlike 'myhome', an unresolved name here keeps its socket address as well,
					// so the row carries both a serial name and an address.
					if (socketaddr.isUnresolved())
					{
						comm= new String(hostname);
					}
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(1024);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("airzone"))		// Airzone
			{
				addWebObjects(Airzone.WebObjects);
				typeid= AIRZONE;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("tridonic"))		// Tridonic
			{
				addWebObjects(Tridonic.WebObjects);
				typeid= TRIDONIC;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(1024);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("dummy"))		// Dummy
			{
				addWebObjects(DummyIO.WebObjects);
				typeid= DUMMY;
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("ismg"))			// ISMG
			{
				typeid= ISMG;
				comm= new String(hostname);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("daikin"))		// Daikin
			{
				typeid= DAIKIN;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 80 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("wxonline"))		// WXOnline
			{
				addWebObjects(WXOnline.WebObjects);
				typeid= WXONLINE;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 80 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("axisdec"))		// AXIS door controller
			{
				typeid= AXISDEC;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 80 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(32);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("guardall"))		// Guard-all
			{
				addWebObjects(Guardall.WebObjects);
				typeid= GUARDALL;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("tlab"))			// T-Lab
			{
				typeid= TLAB;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("csx75"))		// CSX75
			{
				addWebObjects(CSX75.WebObjects);
				typeid= CSX75_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("fp2000"))		// FP2000
			{
				addWebObjects(FP2000.WebObjects);
				typeid= FP2000_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("raldabex"))		// remote RALDABEX server
			{
				addWebObjects(RIO.WebObjects);
				typeid= HSYCOREMOTE;
				// The password must be at least 8 characters, and the port defaults to 443.
				if (password.length()<8) return -2;
				if (port==0) port= 443;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("elmo"))		    // Elmo
			{
				addWebObjects(ELMO.WebObjects);
				typeid= ELMO_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("bacnet"))		// BACNET
			{
				typeid= BACNET;
				// An empty host is rejected with -3 before any address is built.
				if (hostname.length()==0) return -3;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 47808 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(4096);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("ats"))			// ATS
			{
				addWebObjects(ATS.WebObjects);
				typeid= ATS_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("aton"))			// ATON
			{
				addWebObjects(ATON.WebObjects);
				typeid= ATON_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("gsm"))			// GSM
			{
				addWebObjects(GSM.WebObjects);
				typeid= GSM_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("system"))		// SYSTEM
			{
				addWebObjects(SystemStatus.WebObjects);
				typeid= SYSTEM;
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("inim"))			// INIM
			{
				addWebObjects(INIM.WebObjects);
				typeid= INIM_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("wyrestorm"))	// Wyrestorm
			{
				addWebObjects(Wyrestorm.WebObjects);
				typeid= WYRESTORM;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("sip"))	        // SIP
			{
				typeid= SIP;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 5060 : port);
				}
				catch (Exception E)
				{
					// An address error does not fail this type. The row is still added with a null
					// address.
					socketaddr= null;
				}
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("notifier"))		// NOTIFIER
			{
				addWebObjects(NOTIFIER.WebObjects);
				typeid= NOTIFIER_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("arduino"))		// Arduino, on network or serial port
			{
				typeid= ARDUINO;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 23 : port);
					if (socketaddr.isUnresolved())
					{
						comm= new String(hostname);
						socketaddr= null;
					}
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("galaxy"))		// Galaxy
			{
				addWebObjects(Galaxy.WebObjects);
				typeid= GALAXY;
				// This is built outside an inner try, so an invalid port reaches the outer catch
				// and the method returns 0 instead of -3.
				socketaddr= new InetSocketAddress(hostname, port==0 ? 10005 : port);
				if (socketaddr.isUnresolved())
				{
					comm= new String(hostname);
					socketaddr= null;
				}
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("gkbus"))		// GK-Bus
			{
				addWebObjects(GKBus.WebObjects);
				typeid= GKBUS;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("modbustcpserver"))	// raldabex modbus server
			{
				typeid= MODBUSSERVER;
				try
				{
					socketaddr= new InetSocketAddress((hostname.length()==0) ? "127.0.0.1" : hostname, port==0 ? 502 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(4096);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("hephais"))		// HEPHAIS
			{
				addWebObjects(Hephais.WebObjects);
				typeid= HEPHAIS;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("paradox"))		// PARADOX
			{
				addWebObjects(ParadoxDriver.WebObjects);
				typeid= PARADOX;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("bentel"))		// BENTEL
			{
				addWebObjects(BentelDriver.WebObjects);
				typeid= BENTEL;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("tecnoalarm"))	// TECNOALARM
			{
				addWebObjects(TecnoalarmDriver.WebObjects);
				typeid= TECNOALARM;
				// The socket address is kept even when the name does not resolve, and no serial
				// name is set.
				socketaddr= new InetSocketAddress(hostname, port==0 ? 10002 : port);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("ssh"))	        // SSH
			{
				typeid= SSH;
				try
				{
					socketaddr= new InetSocketAddress(hostname, port==0 ? 22 : port);
				}
				catch (Exception E)
				{
					return -3;
				}
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= false;
			}
			else if (type.equalsIgnoreCase("hesa"))			// HESA
			{
				addWebObjects(HESA.WebObjects);
				typeid= HESA_2;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (type.equalsIgnoreCase("networx"))		// NETWORX
			{
				addWebObjects(Networx.WebObjects);
				typeid= NETWORX;
				comm= new String(hostname);
				txqueue= new ArrayBlockingQueue<String>(64);
				shutdownWhenInactiveDefault= true;
			}
			else if (DriversWrapper.isDriver(type))			// UserDrivers
			{
		        try
		        {
		            socketaddr= new InetSocketAddress(hostname, port==0 ? DriversWrapper.myDefaultSocketPort(type) : port);
	                if (socketaddr.isUnresolved())
	                {
	                    comm= new String(hostname);
	                    socketaddr= null;
	                }
	                int qsize= DriversWrapper.myCommandsQueueSize(type);
	                if (qsize>0) txqueue= new ArrayBlockingQueue<String>(qsize);		// no queue if the driver sets no size
                    shutdownWhenInactiveDefault= DriversWrapper.myShutdownWhenSlave(type);
		            typeid= USERDRIVER;
			        DriversWrapper.register(name, type);
		        }
		        catch (Exception E)
		        {
		            return -3;
		        }
			}
			else return -1;
		}
		catch (Exception HE)		// hardcoded or wrong settings
		{
			// Returns 0, the same code as a successful removal, so the caller logs nothing and no
			// row is added.
			return 0;
		}
		// Every list receives one element inside the same ioServers lock. The index entry is
		// stored before ioServers.add, so size() still equals the new row's position: with 3 rows,
		// the new row gets 3. ioServers itself is appended last.
		synchronized (ioServers)
		{
			ioServersComm.add(comm);
			ioServersTCPAddress.add(socketaddr);
			ioServersUser.add(user);
			ioServersPassword.add(password);
			ioServersOptions.add(options);
			ioServersCounter.add(0);			// instance counter starts at zero
			ioServersControl.add(0);
			// An empty override keeps the type default. Any non-empty text other than 'true', in
			// any case, means false.
			ioServersShutdownWhenInactive.add((shutdowninactive.length()==0) ? shutdownWhenInactiveDefault : Boolean.parseBoolean(shutdowninactive));
			ioServersName.add(name);
			ioServersType.add(typeid);
			// Stored lower-case, which is what ioServersGetTypeByName returns for rows created
			// here.
			ioServersTypeName.add(type.toLowerCase());
			ioServersIndex.put(name, ioServers.size());
			ioQueueTx.add(txqueue);
			ioServers.add(name);
		}
		return 1;
	}

	/**
	 * Registers the web object ids that are available whatever devices are configured. Device
	 * sections add their own ids later.
	 */
	private static void addBasicWebObjects()
	{
		addWebObject("adminlink");
		addWebObject("background");
		addWebObject("chart");
		addWebObject("container");
		addWebObject("checkbox");
		addWebObject("date");
		addWebObject("datepanel");
		addWebObject("download");
		addWebObject("downloadimage");
		addWebObject("downloadlist");
		addWebObject("dlink");
		addWebObject("hbar");
		addWebObject("image");
		addWebObject("imagelink");
		addWebObject("input");
		addWebObject("keypad");
		addWebObject("keypadpanel");
		addWebObject("line");
		addWebObject("link");
		addWebObject("linkmicro");
		addWebObject("linkmini");
		addWebObject("marquee");
		addWebObject("panel");
		addWebObject("radiobutton");
		addWebObject("scheduler");
		addWebObject("select");
		addWebObject("selector");
		addWebObject("selectpanel");
		addWebObject("slider");
		addWebObject("sliderh");
		addWebObject("sliderv");
		addWebObject("sliderbutton");
		addWebObject("submit");
		addWebObject("submitimage");
		addWebObject("submitmicro");
		addWebObject("submitmini");
		addWebObject("text");
		addWebObject("time");
		addWebObject("timepanel");
		addWebObject("upload");
		addWebObject("uploadimage");
		addWebObject("user");
		addWebObject("userlist");
		addWebObject("userimage");
		addWebObject("usermicro");
		addWebObject("usermini");
		addWebObject("userrgb");
		addWebObject("vbar");
		addWebObject("video");
	}
	/**
	 * A null array is ignored, so a device class without WebObjects adds nothing.
	 */
	private static void addWebObjects(final String[] objects)
	{
		if (objects!=null)
		{
			for (int i=0; i<objects.length; i++) addWebObject(objects[i]);
		}
	}
	/**
	 * Duplicates have no effect because WebObjects is a set.
	 */
	public static void addWebObject(String id)
	{
		WebObjects.add(id);
	}
	/**
	 * Logs the start, then delegates. Any exception from DataLogger propagates to the caller.
	 */
	public static void addCounterDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String maxDelta, String upperLimit, String separateCharts, String slotAlign, String ratesLogFile) throws Exception
	{
		raldabex.messageLog("Starting Counter Datalogger [" + id + "]");
		DataLogger.addCounterDatalogger(id, decimals, resolution, varSet, hourInterval, maxDelta, upperLimit, separateCharts, slotAlign, ratesLogFile);
	}
	/**
	 * Logs the start, then delegates. Any exception from DataLogger propagates to the caller.
	 */
	public static void addRangeDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String range, String origin, String outOfRangeMode) throws Exception
	{
		raldabex.messageLog("Starting Range Datalogger [" + id + "]");
		DataLogger.addRangeDatalogger(id, decimals, resolution, varSet, hourInterval, range, origin, outOfRangeMode);
	}
	/**
	 * Only records the request by writing 1 into the named row of ioServersControl. Returns -1 for
	 * an unknown name and 1 otherwise.
	 */
	public static int ioServersStop(String name)
	{
		Integer idx;
		if ((idx=ioServersIndex.get(name))==null) return -1;
		
		synchronized (ioServers)
		{
			ioServersControl.setElementAt(1, idx);
		}
		return 1;
	}
	/**
	 * Writes 2 into the row's control slot and returns 1, or returns -1 for an unknown name.
	 */
	public static int ioServersRestart(String name)
	{
		Integer idx;
		if ((idx=ioServersIndex.get(name))==null) return -1;
		
		synchronized (ioServers)
		{
			ioServersControl.setElementAt(2, idx);
		}
		return 1;
	}
	/**
	 * Finds the name by linear search in ioServersName, not through ioServersIndex. Both camera
	 * rows carry the camera name there, so the first match wins. An unknown name gives -1,
	 * elementAt throws, and null is returned.
	 */
	public static String ioServersGetTypeByName(String name)
	{
		try
		{
			return ioServersTypeName.elementAt(ioServersName.indexOf(name));
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * An index out of range throws inside and returns null.
	 */
	public static String ioServersGetName(int index)
	{
		try
		{
			return ioServersName.elementAt(index);
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * Returns -1 for an unknown name. Grid parsing stores that -1 as a cell value.
	 */
	public static int getCameraIndex(String name)
	{
		try
		{
			return Cameras.indexOf(name);
		}
		catch (Exception E)
		{
			return -1;
		}
	}
	/**
	 * An out-of-range index returns null.
	 */
	public static String getCameraName(int index)
	{
		try
		{
			return Cameras.elementAt(index);
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * Matches by InetAddress equality and returns the first matching location, or -1.
	 */
	public static int getLocationIndex(InetAddress address)
	{
		try
		{
			return LocationIP.indexOf(address);
		}
		catch (Exception E)
		{
			return -1;
		}
	}
	/**
	 * Exact string match, case included. Passing null returns the first location configured
	 * without a BSSID.
	 */
	public static int getLocationIndex(String bssid)
	{
		try
		{
			return LocationBSSID.indexOf(bssid);
		}
		catch (Exception E)
		{
			return -1;
		}
	}
	/**
	 * An out-of-range index returns null.
	 */
	public static String getLocationName(int index)
	{
		try
		{
			return Locations.elementAt(index);
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * True only for an existing index whose BSSID is non-null. Out-of-range indexes give false.
	 */
	public static boolean checkLocationBSSID(int index)
	{
		try
		{
			if (LocationBSSID.elementAt(index) != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception E)
		{
			return false;
		}
	}
	/**
	 * An unknown name gives -1 from indexOf, elementAt throws, and null is returned.
	 */
	public static String getIRTransIP(String name)
	{
		try
		{
			return IRTransIP.elementAt(IRTrans.indexOf(name));
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * An out-of-range index returns null.
	 */
	public static String getIRTransIP(int index)
	{
		try
		{
			return IRTransIP.elementAt(index);
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * An out-of-range index returns null.
	 */
	public static String getIRTransName(int index)
	{
		try
		{
			return IRTrans.elementAt(index);
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * Returns -1 for an unknown name.
	 */
	public static int getIRTransIndex(String name)
	{
		try
		{
			return IRTrans.indexOf(name);
		}
		catch (Exception E)
		{
			return -1;
		}
	}
	/**
	 * An unknown name gives -1 from indexOf, elementAt throws, and null is returned. The id comes
	 * back in its URL-encoded form.
	 */
	public static String getSlimPlayerId(String name)
	{
		try
		{
			return slimPlayersId.elementAt(slimPlayers.indexOf(name));
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * An out-of-range index returns null, and the id is URL-encoded.
	 */
	public static String getSlimPlayerId(int index)
	{
		try
		{
			return slimPlayersId.elementAt(index);
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * An out-of-range index returns null.
	 */
	public static String getSlimPlayerName(int index)
	{
		try
		{
			return slimPlayers.elementAt(index);
		}
		catch (Exception E)
		{
			return null;
		}
	}
	/**
	 * No try is needed because indexOf returns -1 instead of throwing.
	 */
	public static int getSlimPlayerIndex(String name)
	{
		return slimPlayers.indexOf(name);
	}
	/**
	 * Compares against the stored URL-encoded ids.
	 */
	public static int getSlimPlayerIndexById(String id)
	{
		return slimPlayersId.indexOf(id);
	}
	/**
	 * Returns -1 both for an out-of-range index and for a player whose time was never set.
	 */
	public static int getSlimPlayerScreenSaverTime(int index)
	{
		try
		{
			return slimPlayersScreenSaverTime.elementAt(index);
		}
		catch (Exception E)
		{
			return -1;
		}
	}
	/**
	 * Returns 0 on success and -1 for an index out of range.
	 */
	public static int setSlimPlayerScreenSaverTime(int index, int time)
	{
		try
		{
			slimPlayersScreenSaverTime.setElementAt(time, index);
			return 0;
		}
		catch (Exception E)
		{
			return -1;
		}
	}
	/**
	 * The player count, taken from the id list, which grows together with slimPlayers.
	 */
	public static int getSlimPlayersNumber()
	{
		return slimPlayersId.size();
	}
	/**
	 * Returns true at the first watched file whose current modification time is positive and
	 * differs from the startup value; a file now missing reports 0 and is skipped. For a file
	 * named raldabex.jar, it first opens and closes the jar. If the jar cannot be opened, for
	 * example while it is still being written, the method returns false until a later call
	 * succeeds.
	 */
	public static boolean autoKillFilesCheck()
	{
		try
		{
			for (int i=0; i<AutoKillFiles.size(); i++)
			{
				File f= new File(AutoKillFiles.elementAt(i));
				long tf= f.lastModified();
				long t= AutoKillFilesTime.elementAt(i);
				if (tf>0)
				{
					if (t!=tf)
					{
						if (f.getName().equalsIgnoreCase("raldabex.jar"))
						{
							JarFile j= new JarFile(f, false, JarFile.OPEN_READ);	// call close before return in order to unlock the file
							j.close();
							return true;
						}
						else
						{
							return true;
						}
					}
				}
			}
			return false;
		}
		catch (Exception E)
		{
			return false;
		}
	}
	/**
	 * Builds trustedNet as a comma-separated list of 'low-high' IPv4 ranges, one per distinct
	 * subnet on non-loopback interfaces; a /24 address a.b.c.20 gives 'a.b.c.0-a.b.c.255'. IPv6
	 * addresses and prefixes of 0 or 1 are skipped. It does nothing unless trustedNetLocal is set,
	 * and an enumeration error leaves trustedNet unchanged, because the result is assigned only at
	 * the end.
	 */
	static void setLocalTrustedNet()
	{
		String ranges= "";
		
		if (Configuration.trustedNetLocal)
		{
			try
			{
				Enumeration<NetworkInterface> networkInterfaces= NetworkInterface.getNetworkInterfaces();
				while (networkInterfaces.hasMoreElements())
			   	{
			   		NetworkInterface iface= networkInterfaces.nextElement();
			   		if (!iface.isLoopback())
			   		{
			   			List<InterfaceAddress> interfaces = iface.getInterfaceAddresses();
			   			for (int i= 0; i<interfaces.size(); i++)
			   			{
			   				InterfaceAddress address= interfaces.get(i);
			   				final byte[] addressBytes= address.getAddress().getAddress();
			   				if (addressBytes.length==4)
			   				{
			   					short netlen= address.getNetworkPrefixLength();
			   					if (netlen>1)
			   					{
			   						// lowest and highest address of the IPv4 subnet
			   						BitSet lobits= new BitSet(32);
			   						BitSet hibits= new BitSet(32);
			   						int index;
			   						// The bit index counts from the least significant bit of the
			   						// 32-bit address, so byte 0 bit 7 is index 31. Indexes above
			   						// 31-netlen are network bits and are copied to both bounds.
			   						// The remaining host bits stay 0 in the low bound and are set
			   						// in the high bound. With a prefix of 24, indexes 8-31 are
			   						// copied, and 0-7 become 0 in the low bound and 1 in the high
			   						// bound.
			   						for (int byteIndex= 0; byteIndex<4; byteIndex++)
			   						{
			   							for (int bit= 7; bit>=0; bit--)
			   							{
			   								index= (3-byteIndex)*8+bit;
			   								if (index>(31-netlen))
			   								{
			   									if ((addressBytes[byteIndex] & (1<<bit))!=0)
			   									{
			   										lobits.set(index);
			   										hibits.set(index);
			   									}
			   								}
			   								else
			   								{
			   									hibits.set(index);
			   								}
			   							}
			   						}
			   						String range= bitSetToInternetAddress(lobits)+"-"+bitSetToInternetAddress(hibits);
			   						// A subnet reached through several addresses is added only
			   						// once, checked by searching the list built so far.
			   						if (!ranges.contains(range))
			   						{
			   							if (ranges.length()>0) ranges+= ",";
			   							ranges+= range;
			   						}
			   					}
			   				}
			   			}
			   		}
	   			}
				Configuration.trustedNet= ranges;
			}
			catch (Exception E) {}
		}
	}
	/**
	 * Reverses the bit packing in setLocalTrustedNet. Each byte is rebuilt from bits (3-B)*8 to
	 * (3-B)*8+7, and the four bytes are joined with dots, so bit 31 becomes the top bit of the
	 * first number. For example, a set with only bits 0-7 gives 0.0.0.255.
	 */
	private static String bitSetToInternetAddress(BitSet bits)
    {
        StringBuffer sb= new StringBuffer();
        int B, b, index, value;

        for (B= 0; B<4; B++)
        {
            value= 0;
            for (b= 7; b>=0; b--)
            {
                index= (3-B)*8+b; 
                if (bits.get(index)) value+= (1<<b);
            }
            if (B>0) sb.append('.');
            sb.append(value);
        }
        return sb.toString();
    }
}
