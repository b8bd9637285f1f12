/*
 * Acts as a Modbus master toward TCP hosts and serial RTU ports, and can listen on TCP to forward
 * incoming Modbus TCP requests onto a serial line. Static tables keyed by server or port name hold
 * the options parsed by initialize, cached sockets, serial port indexes and the time of each
 * name's last serial frame. Each request method asks socketGet for a TCP socket and, on null,
 * falls back to commGet and writeRTUPDU. set maps a text command onto these methods and publishes
 * results through SystemState, while monitor accepts gateway clients and starts one
 * ModbusGatewayThread for each.
 */
package com.raldabex;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * This class implements the MODBUS master functionality
 */
public class Modbus {
    /**
     * Set by monitor from the configured server list. The gateway thread keeps its own copy passed
     * in at construction, and the static methods take the name as a parameter instead of reading
     * this field.
     */
    private String serverName;
    /**
     * Holds at most one socket per name. socketGet and socketDelete lock this table while looking
     * up, adding or removing, and an entry is dropped whenever a connect or an exchange fails, so
     * the next call builds a new socket.
     */
    private static Hashtable<String, Socket> sockets = new Hashtable<String, Socket>(); // name (IP)->Socket
    /**
     * Holds the millisecond time at which writeRTUPDU last finished with a name, stamped in its
     * finally block even on failure. commGet seeds 0 on first use and treats 0 as no earlier
     * frame, so no wait. A key here also makes socketGet treat the name as serial.
     */
    private static Hashtable<String, Long> commTime = new Hashtable<String, Long>(); // CommName->Time
    /**
     * Filled from the frameinterval option. When present, commGet and the gateway threads sleep
     * exactly this many milliseconds before a frame instead of deriving a gap from the baud rate.
     */
    private static Hashtable<String, Integer> commFrameInterval = new Hashtable<String, Integer>(); //CommName->FrameInterval
    /**
     * Filled by the tcpgatewaywhitelist option. A gateway client whose address is missing from a
     * non-empty set is refused.
     */
    private static Hashtable<String, HashSet<InetAddress>> gatewayWhitelist = new Hashtable<String, HashSet<InetAddress>>(); // name->HashSet
    /**
     * Filled by tcpgatewayblacklist. A listed client address is refused before the whitelist is
     * consulted.
     */
    private static Hashtable<String, HashSet<InetAddress>> gatewayBlacklist = new Hashtable<String, HashSet<InetAddress>>(); // name->HashSet
    /**
     * Maps a client address to the priority a gateway thread passes to the semaphore; clients
     * without an entry use 10.
     */
    private static Hashtable<String, Hashtable<InetAddress,Integer>> gatewayPriority = new Hashtable<String, Hashtable<InetAddress,Integer>>(); // name->Hashtable
    /**
     * Milliseconds a gateway thread may wait for the semaphore. Absent means 6000, and 0 means
     * waiting without a limit.
     */
    private static Hashtable<String, Integer> gatewayTimeout = new Hashtable<String, Integer>(); // name->Timeout
    /**
     * Caches the comm port index resolved by commGet, so the Configuration lookups run only until
     * the first successful resolution for a name; failed resolutions are not stored.
     */
    private static Hashtable<String, Integer> commPortIndex = new Hashtable<String, Integer>(); // name->commIndex
    /**
     * Names in this set publish their values through the logging SystemState writers; all other
     * names use the NoLog variants.
     */
    private static HashSet<String> logMode = new HashSet<String>(); // Set with names logged
    /**
     * For names in this set, set() inserts a function code suffix such as .03 into every point
     * name it writes.
     */
    private static HashSet<String> extendedNamesMode = new HashSet<String>(); // Set with names in extended mode
    /**
     * Gates the connect and disconnect messages printed by gateway threads.
     */
    private boolean connectionsLog = false;
    /**
     * Number of gateway clients currently counted after passing the address checks; changed only
     * through the synchronized increment and decrement methods.
     */
    private Integer connectionsCounter = 0;
    /**
     * Serves both as the number passed to the gateway semaphore and as the highest connection
     * count a gateway thread accepts; with 128, the 129th concurrent client is refused.
     */
    private int ModbusServerThreads = 128;
    /**
     * Stays null when no gateway port is configured or binding failed, and monitor then sleeps
     * instead of accepting.
     */
    private ServerSocket gatewayServerSocket = null; // MODBUS TCP Gateway server socket

    /**
     * Initialize the server
     * @param serverid the Server ID
     * @param options the options, separated by comma
     */
    public static void initialize(String serverid, String options) {
        // Names the option being parsed so a failure can be logged with it. The three address list
        // options never set it, so their failures log without a label.
        String errorlabel = null;
        String entries[] = options.split(",");
        // Each comma-separated entry is parsed on its own, so one bad entry is logged and skipped
        // without affecting the rest. Example: "eventslog,frameinterval=5" adds serverid to
        // logMode and maps it to 5 ms.
        for(int i = 0; i < entries.length; i++) {
            errorlabel = null;
            try {
                String keyval[] = entries[i].split("=");
                String param = keyval[0].trim().toLowerCase();
                // A bare key counts as true, and both key and value are lower-cased, so flags and
                // host names are matched case-insensitively. With "key=a=b" only "a" is used,
                // since split yields three parts and index 1 is taken.
                String value = keyval.length == 1 ? "true" : keyval[1].trim().toLowerCase();
                if(param.equals("eventslog")) {
                    errorlabel = param;
                    // Only adds: a false value leaves an entry from an earlier call in place,
                    // because these sets are static and shared across calls for the same serverid.
                    if(Boolean.parseBoolean(value)) {
                        logMode.add(serverid);
                    }
                }
                else if(param.equals("extendednames")) {
                    errorlabel = param;
                    if(Boolean.parseBoolean(value)) {
                        extendedNamesMode.add(serverid);
                    }
                }
                else if(param.equals("frameinterval")) {
                    errorlabel = param;
                    // Zero is accepted; negatives are routed to the catch below through
                    // NumberFormatException, the same path as unparsable text.
                    int interval = Integer.parseInt(value);
                    if(interval < 0) {
                        throw new NumberFormatException("Frame interval out of range");
                    }
                    commFrameInterval.put(serverid, interval);
                }
                else if(param.equals("tcpgatewaywhitelist")) {
                    // Entries are separated by semicolons and each is resolved by
                    // InetAddress.getByName, which may perform a DNS lookup. One unresolvable
                    // entry throws before put, so the whole list is dropped and any earlier list
                    // for this serverid stays unchanged.
                    String as[] = value.split(";");
                    HashSet<InetAddress> hs = new HashSet<InetAddress>();
                    for(int j = 0; j < as.length; j++) {
                        hs.add(InetAddress.getByName(as[j].trim()));
                    }
                    gatewayWhitelist.put(serverid, hs);
                }
                else if(param.equals("tcpgatewayblacklist")) {
                    // Parsed exactly like the whitelist; the new set replaces any previous
                    // blacklist for this serverid only after every entry has resolved.
                    String as[] = value.split(";");
                    HashSet<InetAddress> hs = new HashSet<InetAddress>();
                    for(int j = 0; j < as.length; j++) {
                        hs.add(InetAddress.getByName(as[j].trim()));
                    }
                    gatewayBlacklist.put(serverid, hs);
                }
                else if(param.equals("tcpgatewaypriority")) {
                    // Each semicolon-separated entry is an address, a colon and an integer
                    // priority. An entry without a colon throws ArrayIndexOutOfBoundsException on
                    // c[1], and the whole table is discarded.
                    String as[] = value.split(";");
                    Hashtable<InetAddress,Integer> hs = new Hashtable<InetAddress,Integer>();
                    for(int j = 0; j < as.length; j++) {
                        String c[] = as[j].trim().split(":");
                        hs.put(InetAddress.getByName(c[0].trim()),Integer.parseInt(c[1].trim()));
                    }
                    gatewayPriority.put(serverid, hs);
                }
                else if(param.equals("tcpgatewaytimeout")) {
                    errorlabel = param;
                    // Zero passes through and later makes gateway threads acquire the semaphore
                    // with no time limit.
                    int timeout = Integer.parseInt(value);
                    if(timeout < 0) {
                        throw new NumberFormatException("Gateway timeout out of range");
                    }
                    gatewayTimeout.put(serverid, timeout);
                }
            }
            catch(Exception e) {
                // Keys that matched no branch never reach here; they are ignored without any log
                // line.
                if(errorlabel == null) {
                    raldabex.errorLog("ioMonitor - "+"ioServersOption format error [" + serverid + "] - ignored");
                }
                else {
                    raldabex.errorLog("ioMonitor - "+"ioServersOption format error [" + serverid + "] - "+errorlabel+"ignored");
                }
            }
        }
    }

    // Internal constant variables for CRC Function
    private static final short[] CRCHI = new short[] {
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64,
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64,
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        1, 192, 128, 65, 0, 193, 129, 64, 0, 193, 129, 64, 1, 192, 128, 65,
        0, 193, 129, 64, 1, 192, 128, 65, 1, 192, 128, 65, 0, 193, 129, 64};
    /**
     * Both lookup tables are indexed in crc() by the running low CRC byte XORed with the input
     * byte, a value 0–255. Despite the names, CRCHI entries are XORed into the new low byte and
     * entries of this table become the new high byte.
     */
    private static final short[] CRCLO = new short[] {0, 192, 193, 1, 195, 3, 2, 194, 198, 6, 7, 199, 5, 197, 196,
        4, 204, 12, 13, 205, 15, 207, 206, 14, 10, 202, 203, 11, 201, 9, 8, 200, 216, 24, 25, 217,
        27, 219, 218, 26, 30, 222, 223, 31, 221, 29, 28, 220, 20, 212, 213, 21, 215, 23, 22, 214,
        210, 18, 19, 211, 17, 209, 208, 16, 240, 48, 49, 241, 51, 243, 242, 50, 54, 246, 247, 55,
        245, 53, 52, 244, 60, 252, 253, 61, 255, 63, 62, 254, 250, 58, 59, 251, 57, 249, 248, 56,
        40, 232, 233, 41, 235, 43, 42, 234, 238, 46, 47, 239, 45, 237, 236, 44, 228, 36, 37, 229,
        39, 231, 230, 38, 34, 226, 227, 35, 225, 33, 32, 224, 160, 96, 97, 161, 99, 163, 162, 98,
        102, 166, 167, 103, 165, 101, 100, 164, 108, 172, 173, 109, 175, 111, 110, 174, 170, 106,
        107, 171, 105, 169, 168, 104, 120, 184, 185, 121, 187, 123, 122, 186, 190, 126, 127, 191,
        125, 189, 188, 124, 180, 116, 117, 181, 119, 183, 182, 118, 114, 178, 179, 115, 177, 113,
        112, 176, 80, 144, 145, 81, 147, 83, 82, 146, 150, 86, 87, 151, 85, 149, 148, 84, 156, 92,
        93, 157, 95, 159, 158, 94, 90, 154, 155, 91, 153, 89, 88, 152, 136, 72, 73, 137, 75, 139,
        138, 74, 78, 142, 143, 79, 141, 77, 76, 140, 68, 132, 133, 69, 135, 71, 70, 134, 130, 66,
        67, 131, 65, 129, 128, 64};
    
    /**
     * Monitor (thread creation)
     * @param ioIndex server index
     * @param ioMon server ioMonitor object
     */
    void monitor(int ioIndex, ioMonitor ioMon) {
        // Stays null unless tcpgatewayaddress is given, in which case the listener binds only that
        // local address instead of all of them.
        String gatewayAddress = null;
        int gatewayPort = 0;
        // One semaphore per monitor call is shared by every gateway thread this listener starts,
        // so all forwarded requests compete for the same permits before using the serial port.
        Semaphore gatewaySemaphore = new Semaphore(ModbusServerThreads);
        // The server is marked uninitialized while options are read and the listener is set up,
        // then marked initialized once setup ends, whether or not the gateway came up.
        SystemState.ioServersInitializedSet(ioIndex, false);
        serverName = Configuration.ioServersName.elementAt(ioIndex);
        raldabex.messageLog("ioMonitor - started [" + serverName + "]");
        ioMon.dispatcher = false;
        // Only the two gateway keys are handled here; the other keys belong to initialize, and
        // anything unknown is ignored.
        String options[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        for(int i = 0; i < options.length; i++) {
            String errorlabel = null;
            try {
                String keyval[] = options[i].split("=");
                String param = keyval[0].trim().toLowerCase();
                String value = keyval.length == 1 ? "true" : keyval[1].trim().toLowerCase();
                if (param.equals("tcpgatewayport")) {
                    errorlabel = param;
                    gatewayPort = Integer.parseInt(value);
                    if(gatewayPort < 1 || gatewayPort > 65535) {
                        throw new NumberFormatException("Port number out of range");
                    }
                }
                else if (param.equals("tcpgatewayaddress")) {
                    gatewayAddress = value;
                }

            }
            catch(Exception e) {
                if(errorlabel == null) {
                    raldabex.errorLog("ioMonitor - "+"ioServersOption format error [" + serverName + "] - ignored");
                }
                else {
                    raldabex.errorLog("ioMonitor - "+"ioServersOption format error [" + serverName + "] - "+errorlabel+"ignored");
                }
            }
        }
        // A port of 0, the default, means no gateway: no listener is opened and the loop below
        // only sleeps and refreshes the heartbeat.
        if(gatewayPort > 0) {
            try {
                gatewayServerSocket = new ServerSocket();
                // SO_REUSEADDR has to be set before bind to take effect, which lets a restarted
                // monitor rebind a port whose previous connections still linger.
                gatewayServerSocket.setReuseAddress(true);
                // The 30-second accept timeout lets the loop wake regularly to refresh the
                // heartbeat and notice ioMon.quit even when no client connects.
                gatewayServerSocket.setSoTimeout(30000);
                if(gatewayAddress == null) {
                    gatewayServerSocket.bind(new InetSocketAddress(gatewayPort));
                }
                else {
                    gatewayServerSocket.bind(new InetSocketAddress(gatewayAddress,gatewayPort));
                }
                // Publishes "online" on the point serverName.connection; the matching "offline" is
                // written after the loop only if the listener is still set.
                ioWrite(serverName, serverName+"."+("connection"), "online");
            }
            catch(Exception e) {
                raldabex.errorLog("ioMonitor - "+"ioServersOption format error [" + serverName + "] - TCP Gateway address/port not available");
                // Closes the half-configured socket before clearing the field; null is what the
                // loop checks to choose sleeping over accepting.
                try { gatewayServerSocket.close(); } catch(Exception f) {}
                gatewayServerSocket = null;
            }
        }
        // Marked initialized before the startup events run, so handlers already see the server as
        // ready.
        SystemState.ioServersInitializedSet(ioIndex, true);
        try {
            // A failing user handler is logged and does not stop the monitor.
            userCode.IOStartupEvent(ioIndex);
        }
        catch(Exception e) {
            raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
        }
        // Index 0 fires the bare IOSTART event and any other index appends its number, e.g.
        // IOSTART3; the name-based IOSTART event below fires in both cases.
        if(ioIndex > 0) {
            events.eventsExec("IOSTART"+ioIndex, 0, 0, null);
        }
        else {
            events.eventsExec("IOSTART", 0, 0, null);
        }
        events.eventsExec("IOSTART"+serverName, 0, 0, null);
        // Each pass either accepts one client or waits up to 30 s, then refreshes the heartbeat;
        // accept timeouts are swallowed, so they only produce a heartbeat.
        while(!ioMon.quit) {
            try {
                if(gatewayServerSocket != null) {
                    try {
                        // Each accepted socket is handed to its own thread, which owns and closes
                        // it, so the monitor returns to accept at once.
                        new ModbusGatewayThread(serverName, gatewayServerSocket.accept(), gatewaySemaphore).start();
                    }
                    catch(java.net.SocketTimeoutException ste){}
                }
                else {
                    Thread.sleep(30000);
                }
                // The heartbeat therefore moves at least every 30 s while the loop runs, whether
                // after an accept, its timeout or the sleep.
                ioMon.heartbeat = System.currentTimeMillis();
            }
            catch(Exception e) {
                // Any other failure, such as an accept error or an interrupted sleep, ends the
                // monitor by setting quit rather than retrying.
                raldabex.errorLog("ioMonitor - Exception in thread loop ["+serverName+"] - "+e.getLocalizedMessage());
                ioMon.quit = true;
            }
        }
        // Closing the listener stops new clients; sockets already handed to gateway threads stay
        // open until those threads finish.
        try {
            gatewayServerSocket.close();
        }
        catch(Exception e) {
        }
        // Marked uninitialized before the offline state is published.
        SystemState.ioServersInitializedSet(ioIndex, false);
        raldabex.errorLog("ioMonitor - quit ["+serverName+"]");
        if(gatewayServerSocket != null) {
            ioWrite(serverName, serverName+"."+("connection"), "offline");
        }
    }
    
    /**
     * InitIO Event MODBUS read/write function
     * @param serverid the Server ID
     * @param name data name
     * @param value data type
     */
    public static boolean set(String serverid, String name, String value) {
        // Returns true on failure, so callers read it inverted: false means the chosen branch
        // succeeded or matched a command that wrote nothing.
        boolean error = false;
        try {
            // name must be "unit.address", e.g. "1.100" gives unit 1 and address 100. A missing
            // dot makes substring throw, and the catch below returns true.
            int sep = name.indexOf('.');
            int unitid = Integer.parseInt(name.substring(0,sep));
            int address = Integer.parseInt(name.substring(sep+1));
            // InitIO Events
            String valuelow = value.toLowerCase();
            // Format readcoils:count, where the count may be a $variable resolved by variable().
            // Points are named serverid.unit.address[.01].n with n counting from 1, plus a .error
            // point holding 0 on success.
            if(valuelow.startsWith("readcoils")) { // readCoils
                int quantity;
                if(extendedNamesMode.contains(serverid)) {
                    // With extended names, .01 goes before the bit numbers, e.g. srv.1.100.01.3
                    // instead of srv.1.100.3.
                    name += ".01";
                }
                // substring(10) skips "readcoils:", nine letters and the colon.
                quantity = Integer.parseInt(variable(valuelow.substring(10)));
                byte values[] = readCoils(serverid, unitid, address, quantity);
                // null means there was no transport or no valid answer; the .error point then gets
                // the text "null".
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 1) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    // Data bytes start at index 2, after the function code and byte count, and
                    // within each byte the least significant bit is the lowest coil. For quantity
                    // 10 and data 05 02, coils 1, 3 and 10 read 1 and the others 0.
                    for(int j = 2; j < values.length; j++) {
                        for(int i = 0; i < 8; i++) {
                            int n = (j - 2) * 8 + i + 1;
                            // Padding bits of the last byte beyond quantity are skipped; the break
                            // leaves only the inner loop, but only the last byte can hold such
                            // bits.
                            if(n > quantity) {
                                break;
                            }
                            ioWrite(serverid, serverid+"."+(name+"."+n), ((values[j] & (1 << i)) != 0 ? "1" : "0"));
                        }
                    }
                }
                else {
                    // Byte.toString prints the signed value of the byte, so exception codes up to
                    // 127 appear as plain decimal numbers.
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("readdiscreteinputs")) { // readDiscreteInputs
                int quantity;
                if(extendedNamesMode.contains(serverid)) {
                    name += ".02";
                }
                quantity = Integer.parseInt(variable(valuelow.substring(19)));
                byte values[] = readDiscreteInputs(serverid, unitid, address, quantity);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 2) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    for(int j = 2; j < values.length; j++) {
                        for(int i = 0; i < 8; i++) {
                            int n = (j - 2) * 8 + i + 1;
                            if(n > quantity) {
                                break;
                            }
                            ioWrite(serverid, serverid+"."+(name+"."+n), ((values[j] & (1 << i)) != 0 ? "1" : "0"));
                        }
                    }
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("readholdingregisters")) { // readHoldingRegisters
                int n;
                String nameext;
                // Splitting on the colon yields e.g. [readholdingregisters, uint, 3]. Without a
                // type, valueParts[1] throws and the whole command fails.
                String valueParts[] = valuelow.split("[:]");
                if(valueParts.length == 3) {
                    n = Integer.parseInt(valueParts[2]);
                }
                else {
                    n = 1;
                }
                // Unlike the bit commands, the suffix is kept apart and appended after each
                // computed address, because each item has its own register address.
                if(extendedNamesMode.contains(serverid)) {
                    nameext = ".03";
                }
                else {
                    nameext = "";
                }
                // An unrecognized type matches no branch below, so nothing is requested and false
                // is returned.
                if(valueParts[1].equals("ushort")) {
                    // One register per item. For n = 2 at address 100, registers 100 and 101 are
                    // read in a single request and published as unit.100 and unit.101.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + i)+nameext;
                        // The null and length checks run per item, so a failed read marks the
                        // .error point of every item, not just the first.
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 2 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            // BigInteger with signum 1 reads the two bytes as unsigned, e.g. FF FE
                            // gives 65534.
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 2 * i, 4 + 2 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("uint")) {
                    // Two registers per item, so addresses advance by 2: n = 3 at address 100
                    // reads six registers and publishes items at 100, 102 and 104.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            // The first register supplies the high 16 bits, e.g. registers 0001
                            // 0000 give 65536.
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 4 * i, 6 + 4 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("uintx")) {
                    // Same as uint, except copyOfRange swaps the two registers first, so registers
                    // 0000 0001 give 65536.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 4 * i, 6 + 4 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("ulong")) {
                    // Four registers per item and addresses advancing by 4; the eight bytes are
                    // read as an unsigned value up to 2^64 - 1, which BigInteger holds where a
                    // long could not.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 8 * i, 10 + 8 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("ulongx")) {
                    // All four words are reversed before conversion: registers W1 W2 W3 W4 are
                    // read as W4 W3 W2 W1.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 8 * i, 10 + 8 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("short")) {
                    // BigInteger without a signum reads the bytes as two's complement, so FF FE
                    // gives -2 where ushort gives 65534.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 2 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 2 * i, 4 + 2 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("int")) {
                    // Signed 32-bit value from two registers, the first register high.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("intx")) {
                    // Signed 32-bit value with the two registers swapped before conversion.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("long")) {
                    // Signed 64-bit value from four registers, the first register highest.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 8 * i, 10 + 8 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("longx")) {
                    // Signed 64-bit value with the four words reversed before conversion.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 8 * i, 10 + 8 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("bitshort")) {
                    // Publishes 16 bit points per register, named wname.1 to wname.16. Bits 1–8
                    // come from the first byte received for the register, lowest bit first, and
                    // bits 9–16 from the second byte.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 2 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            for(int j = 0; j < 2; j++) {
                                for(int k = 0; k < 8; k++) {
                                    // For item i the bytes sit at 2 + 2*i and 3 + 2*i and k picks
                                    // the bit within the byte, so register bytes 80 01 set points
                                    // 8 and 9.
                                    ioWrite(serverid, serverid+"."+(wname+"."+(j*8+k+1)), ((values[j+2+2*i] & (1 << k)) != 0 ? "1" : "0"));
                                }
                            }
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("bitint")) {
                    // 32 bit points per item over two registers, numbered in received byte order
                    // without any word swap.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            for(int j = 0; j < 4; j++) {
                                for(int k = 0; k < 8; k++) {
                                    ioWrite(serverid, serverid+"."+(wname+"."+(j*8+k+1)), ((values[j+2+4*i] & (1 << k)) != 0 ? "1" : "0"));
                                }
                            }
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("bitlong")) {
                    // 64 bit points per item over four registers, named .1 to .64 in received byte
                    // order.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            for(int j = 0; j < 8; j++) {
                                for(int k = 0; k < 8; k++) {
                                    ioWrite(serverid, serverid+"."+(wname+"."+(j*8+k+1)), ((values[j+2+8*i] & (1 << k)) != 0 ? "1" : "0"));
                                }
                            }
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("float")) {
                    // Four bytes are passed to util.decodeFloat in received order and the result
                    // is printed with Float.toString.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), Float.toString(util.decodeFloat(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, false)).floatValue()));
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("floatx")) {
                    // As float, with the two registers swapped before decoding.
                    byte values[] = readHoldingRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 3) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), Float.toString(util.decodeFloat(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, true)).floatValue()));
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
            }
            else if(valuelow.startsWith("readinputregisters")) { // readInputRegisters
                int n;
                String nameext;
                String valueParts[] = valuelow.split("[:]");
                if(valueParts.length == 3) {
                    n = Integer.parseInt(valueParts[2]);
                }
                else {
                    n = 1;
                }
                if(extendedNamesMode.contains(serverid)) {
                    nameext = ".04";
                }
                else {
                    nameext = "";
                }
                if(valueParts[1].equals("ushort")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 2 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 2 * i, 4 + 2 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("uint")) {
                    // Two registers per item as for holding registers; a 3-item uint read requests
                    // six input registers.
                    byte values[] = readInputRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 4 * i, 6 + 4 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("uintx")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 4 * i, 6 + 4 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("ulong")) {
                    // Four registers per item; the request size is 4 * n registers, so n = 8 asks
                    // for 32.
                    byte values[] = readInputRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 8 * i, 10 + 8 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("ulongx")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(1, copyOfRange(values, 2 + 8 * i, 10 + 8 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("short")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 2 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 2 * i, 4 + 2 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("int")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("intx")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("long")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 8 * i, 10 + 8 * i, false)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("longx")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), new BigInteger(copyOfRange(values, 2 + 8 * i, 10 + 8 * i, true)).toString());
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("bitshort")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 2 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            for(int j = 0; j < 2; j++) {
                                for(int k = 0; k < 8; k++) {
                                    ioWrite(serverid, serverid+"."+(wname+"."+(j*8+k+1)), ((values[j+2+2*i] & (1 << k)) != 0 ? "1" : "0"));
                                }
                            }
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("bitint")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            for(int j = 0; j < 4; j++) {
                                for(int k = 0; k < 8; k++) {
                                    ioWrite(serverid, serverid+"."+(wname+"."+(j*8+k+1)), ((values[j+2+4*i] & (1 << k)) != 0 ? "1" : "0"));
                                }
                            }
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("bitlong")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 4 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 4 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 8 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            for(int j = 0; j < 8; j++) {
                                for(int k = 0; k < 8; k++) {
                                    ioWrite(serverid, serverid+"."+(wname+"."+(j*8+k+1)), ((values[j+2+8*i] & (1 << k)) != 0 ? "1" : "0"));
                                }
                            }
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("float")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), Float.toString(util.decodeFloat(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, false)).floatValue()));
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
                else if(valueParts[1].equals("floatx")) {
                    byte values[] = readInputRegisters(serverid, unitid, address, 2 * n);
                    for(int i = 0; i < n; i++) {
                        String wname = unitid+"."+(address + 2 * i)+nameext;
                        if(values == null) {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), "null");
                            error = true;
                        }
                        else if((values[0] == 4) && (values.length == 2 + 4 * n)) {
                            ioWrite(serverid, serverid+"."+(wname+".error"), "0");
                            ioWrite(serverid, serverid+"."+(wname), Float.toString(util.decodeFloat(copyOfRange(values, 2 + 4 * i, 6 + 4 * i, true)).floatValue()));
                        }
                        else {
                            ioWriteForced(serverid, serverid+"."+(wname+".error"), Byte.toString(values[1]));
                            error = true;
                        }
                    }
                }
            }
            else if(valuelow.startsWith("bit:")) { // writeSingleCoil
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".05";
                }
                String tmp = variable(valuelow.substring(4));
                // Values arrive lower-cased, so ON and True also match.
                if(tmp.equals("1") || tmp.equals("on") || tmp.equals("true")) {
                    values = writeSingleCoil(serverid, unitid, address, true);
                    if(values == null) {
                        ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                        error = true;
                    }
                    else if(values[0] == 5) {
                        ioWrite(serverid, serverid+"."+(name+".error"), "0");
                        // values[3] is the high byte of the coil value echoed by the device, FF
                        // for on and 00 for off, so the published state is what the device
                        // reported back.
                        ioWrite(serverid, serverid+"."+(name), (values[3] == 0) ? "0" : "1");
                    }
                    else {
                        ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                        error = true;
                    }
                }
                else if(tmp.equals("0") || tmp.equals("off") || tmp.equals("false")) {
                    values = writeSingleCoil(serverid, unitid, address, false);
                    if(values == null) {
                        ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                        error = true;
                    }
                    else if(values[0] == 5) {
                        ioWrite(serverid, serverid+"."+(name+".error"), "0");
                        ioWrite(serverid, serverid+"."+(name), (values[3] == 0) ? "0" : "1");
                    }
                    else {
                        ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                        error = true;
                    }
                }
            }
            else if(valuelow.startsWith("bits:")) { // writeMultipleCoils
                byte values[];
                byte coils[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".15";
                }
                String tmp = variable(valuelow.substring(5)).trim();
                // One byte per started group of eight characters: 9 digits need 2 bytes. An empty
                // string yields no bytes, and writeMultipleCoils rejects quantity 0 with null.
                coils = new byte[(int)Math.ceil(tmp.length() / 8.0)];
                for(int i = 0; i < coils.length; i++) {
                    for(int j = 0; j < 8; j++) {
                        if(8*i+j < tmp.length()) {
                            switch(tmp.charAt(8*i+j)) {
                                case '0':
                                    break;
                                case '1':
                                    coils[i] |= (1 << j);
                                    break;
                                default:
                                    // Any character other than 0 or 1 returns true at once, before
                                    // anything is sent or published.
                                    error = true;
                                    return error;
                            }
                        }
                        else {
                            // Only the last byte can be partial, so this break just stops filling
                            // it.
                            break;
                        }
                    }
                }
                values = writeMultipleCoils(serverid, unitid, address, tmp.length(), coils);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 15) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    // Publishes the digit string as sent, because the function 15 answer echoes
                    // only address and quantity.
                    ioWrite(serverid, serverid+"."+(name), tmp);
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("ushort:")) { // writeSingleRegister
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".06";
                }
                byte arrayB[] = util.encodeInteger(variable(valuelow.substring(7)), 2);
                values = writeSingleRegister(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 6) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    // Bytes 3 and 4 of the answer are the value echoed by the device after the
                    // function code and two address bytes, so the published number reflects the
                    // echo.
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(copyOfRange(values, 3, 5, false), false).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("uint:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte arrayB[] = util.encodeInteger(variable(valuelow.substring(5)), 4);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(arrayB, false).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("uintx:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte tmpB[] = util.encodeInteger(variable(valuelow.substring(6)), 4);
                byte arrayB[] = copyOfRange(tmpB, 0, 4, true);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(tmpB, false).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("ulong:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte arrayB[] = util.encodeInteger(variable(valuelow.substring(6)), 8);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(arrayB, false).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("ulongx:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte tmpB[] = util.encodeInteger(variable(valuelow.substring(7)), 8);
                byte arrayB[] = copyOfRange(tmpB, 0, 8, true);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(tmpB, false).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("short:")) { // writeSingleRegister
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".06";
                }
                byte arrayB[] = util.encodeInteger(variable(valuelow.substring(6)), 2);
                values = writeSingleRegister(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 6) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(copyOfRange(values, 3, 5, false), true).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("int:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte arrayB[] = util.encodeInteger(variable(valuelow.substring(4)), 4);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(arrayB, true).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("intx:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte tmpB[] = util.encodeInteger(variable(valuelow.substring(5)), 4);
                byte arrayB[] = copyOfRange(tmpB, 0, 4, true);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(tmpB, true).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("long:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte arrayB[] = util.encodeInteger(variable(valuelow.substring(5)), 8);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(arrayB, true).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("longx:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte tmpB[] = util.encodeInteger(variable(valuelow.substring(6)), 8);
                byte arrayB[] = copyOfRange(tmpB, 0, 8, true);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), util.decodeInteger(tmpB, true).toString());
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("float:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte arrayB[] = util.encodeFloat(variable(valuelow.substring(6)));
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), Float.toString(util.decodeFloat(arrayB).floatValue()));
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("floatx:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte tmpB[] = util.encodeFloat(variable(valuelow.substring(7)));
                byte arrayB[] = copyOfRange(tmpB, 0, 4, true);
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    ioWrite(serverid, serverid+"."+(name), Float.toString(util.decodeFloat(tmpB).floatValue()));
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else if(valuelow.startsWith("hex:")) { // writeMultipleRegisters
                byte values[];
                if(extendedNamesMode.contains(serverid)) {
                    name += ".16";
                }
                byte arrayB[] = new byte[(valuelow.length() - 4) / 2];
                for(int i = 0; i < arrayB.length; i++) {
                    arrayB[i] = (byte)(Integer.parseInt(valuelow.substring(4+i*2,4+(i+1)*2), 16));
                }
                values = writeMultipleRegisters(serverid, unitid, address, arrayB);
                if(values == null) {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), "null");
                    error = true;
                }
                else if(values[0] == 16) {
                    ioWrite(serverid, serverid+"."+(name+".error"), "0");
                    // Publishes the lower-cased hex text, not a number.
                    ioWrite(serverid, serverid+"."+(name), valuelow.substring(4));
                }
                else {
                    ioWriteForced(serverid, serverid+"."+(name+".error"), Byte.toString(values[1]));
                    error = true;
                }
            }
            else {
                // Commands with no known prefix count as failures.
                error = true;
            }
        }
        catch(Exception e) {
            // Any exception ends the command as a failure; points already written before it keep
            // what was written.
            error = true;
        }
        return error;
    }
    
    /**
     * MODBUS Master Read Coils (function 0x01)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of coils to read (1 - 2000)
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readCoils(String name, int unit, int address, int quantity) {
        // Starts with one retry, so a failed TCP exchange is attempted at most twice; serial
        // requests are never retried.
        return readCoils(name, unit, address, quantity, 1);
    }

    /**
     * TCP comes first: socketGet returns null for names bound to a serial port, and the request
     * then goes out as an RTU frame through writeRTUPDU. Over TCP, any failure deletes the cached
     * socket and recurses with retry - 1, so the retry opens a fresh connection.
     */
    private static byte[] readCoils(String name, int unit, int address, int quantity, int retry) {
        ByteArrayOutputStream out;
        byte pdu[];
        byte data[];
        Socket sock = socketGet(name);
        // A null socket also results from a failed TCP connect; commGet then usually finds no
        // port, and the call yields null without retry.
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            // The RTU frame is unit, function, then address and quantity high byte first;
            // writeRTUPDU appends the CRC.
            pdu = new byte[] {
                (byte)(unit & 0xff),
                (byte)0x01,
                (byte)(address >>> 8),
                (byte)(address & 0xff),
                (byte)(quantity >>> 8),
                (byte)(quantity & 0xff)
            };
            data = writeRTUPDU(name, port, pdu);
            return data;
        }
        try {
            // Locking the socket keeps one request and its answer together when several threads
            // share a connection; answers are matched only by order, since the transaction id is
            // always 0.
            synchronized(sock) {
                // A fresh BufferedInputStream per request abandons whatever an earlier wrapper
                // buffered, and clear then drops bytes already waiting, so a late answer to an
                // earlier request is not taken as this one.
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                // Length 6 counts the unit byte, the function code and the four address and
                // quantity bytes.
                out.write(0); // length 1
                out.write(6); // length 2
                out.write(unit); // unit
                out.write(1); // function 1 (Read Coils)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(quantity >>> 8); // quantity 1
                out.write(quantity & 0xff); // quantity 2
                // writeTo sends the whole 12-byte frame in one call.
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                // readResponse returns the function code followed by the data, e.g. 01 02 05 02
                // for ten coils; null means a short read or a mismatched unit or function.
                data = readResponse(name, unit, in, 1);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        // Reached after an exception or a null answer; the socket is closed and removed so
        // socketGet builds a new one.
        socketDelete(name);
        if(retry > 0) {
            return readCoils(name, unit, address, quantity, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Read Discrete Inputs (function 0x02)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of inputs to read (1 - 2000)
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readDiscreteInputs(String name, int unit, int address, int quantity) {
        return readDiscreteInputs(name, unit, address, quantity, 1);
    }

    /**
     * Identical to readCoils except for function code 2 in both the RTU and TCP frames.
     */
    private static byte[] readDiscreteInputs(String name, int unit, int address, int quantity, int retry) {
        ByteArrayOutputStream out;
        byte pdu[];
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            pdu = new byte[] {
                (byte)(unit & 0xff),
                (byte)0x02,
                (byte)(address >>> 8),
                (byte)(address & 0xff),
                (byte)(quantity >>> 8),
                (byte)(quantity & 0xff)
            };
            data = writeRTUPDU(name, port, pdu);
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                out.write(6); // length 2
                out.write(unit); // unit
                out.write(2); // function 1 (Read Discrete Inputs)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(quantity >>> 8); // quantity 1
                out.write(quantity & 0xff); // quantity 2
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                // A normal answer starts with function code 2; set checks that before unpacking
                // the bits.
                data = readResponse(name, unit, in, 2);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return readDiscreteInputs(name, unit, address, quantity, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Read Holding Registers (function 0x03)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of registers to read (1 - 125)
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readHoldingRegisters(String name, int unit, int address, int quantity) {
        return readHoldingRegisters(name, unit, address, quantity, 1);
    }

    /**
     * MODBUS Master Read Holding Registers (function 0x03)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of registers to read (1 - 125)
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readHoldingRegisters(String name, int unit, int address, int quantity, int retry) {
        ByteArrayOutputStream out;
        byte pdu[];
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            // The high quantity byte is sent as 0 and the low byte as quantity & 0xff, so the
            // count is taken within 0–255.
            pdu = new byte[] {
                (byte)(unit & 0xff),
                (byte)0x03,
                (byte)(address >>> 8),
                (byte)(address & 0xff),
                (byte)(0x00),
                (byte)(quantity & 0xff)
            };
            data = writeRTUPDU(name, port, pdu);
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                out.write(6); // length 2
                out.write(unit); // unit
                out.write(3); // function 1 (Read Holding Registers)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(0); // quantity 1
                // write(int) keeps only the low eight bits of quantity, matching the zero high
                // byte written just before.
                out.write(quantity); // quantity 2
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                // For n registers the result is 03, byte count 2n, then the data, which is why set
                // checks a total length of 2 + 2n.
                data = readResponse(name, unit, in, 3);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return readHoldingRegisters(name, unit, address, quantity, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Read Input Registers (function 0x04)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of registers to read (1 - 125)
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readInputRegisters(String name, int unit, int address, int quantity) {
        return readInputRegisters(name, unit, address, quantity, 1);
    }

    /**
     * MODBUS Master Read Input Registers (function 0x04)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of registers to read (1 - 125)
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readInputRegisters(String name, int unit, int address, int quantity, int retry) {
        ByteArrayOutputStream out;
        byte pdu[];
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            pdu = new byte[] {
                (byte)(unit & 0xff),
                (byte)0x04,
                (byte)(address >>> 8),
                (byte)(address & 0xff),
                (byte)(0x00),
                (byte)(quantity & 0xff)
            };
            data = writeRTUPDU(name, port, pdu);
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                out.write(6); // length 2
                out.write(unit); // unit
                out.write(4); // function 1 (Read Input Registers)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(0); // quantity 1
                out.write(quantity); // quantity 2
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                // An exception answer comes back as 84 followed by its code, which set publishes
                // on the .error point.
                data = readResponse(name, unit, in, 4);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return readInputRegisters(name, unit, address, quantity, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Write Single Coil (function 0x05)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param value value to write (true = ON, false = OFF)
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeSingleCoil(String name, int unit, int address, boolean value) {
        return writeSingleCoil(name, unit, address, value, 1);
    }

    /**
     * MODBUS Master Write Single Coil (function 0x05)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param value value to write (true = ON, false = OFF)
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeSingleCoil(String name, int unit, int address, boolean value, int retry) {
        ByteArrayOutputStream out;
        byte pdu[];
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            pdu = new byte[] {
                (byte)(unit & 0xff),
                (byte)0x05,
                (byte)(address >>> 8),
                (byte)(address & 0xff),
                (value ? (byte)0xff : (byte)0x00),
                (byte)0x00
            };
            data = writeRTUPDU(name, port, pdu);
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                out.write(6); // length 2
                out.write(unit); // unit
                out.write(5); // function 1 (Write Single Coil)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write((value ? 0xff : 0x00)); // value 1
                out.write(0x00); // value 2
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                // The answer repeats address and value, so set reads the coil state from its
                // fourth byte.
                data = readResponse(name, unit, in, 5);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return writeSingleCoil(name, unit, address, value, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Write Single Register (function 0x06)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param value value to write (high and low byte)
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeSingleRegister(String name, int unit, int address, byte value[]) {
        return writeSingleRegister(name, unit, address, value, 1);
    }

    /**
     * MODBUS Master Write Single Register (function 0x06)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param value value to write (high and low byte)
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeSingleRegister(String name, int unit, int address, byte value[], int retry) {
        // Exactly two bytes, high byte first, are required; anything else returns null without
        // touching the transport or retrying.
        if((value == null) || (value.length != 2)) {
            return null;
        }
        ByteArrayOutputStream out;
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            // ByteArrayOutputStream.write(byte[]) declares IOException, which is why building the
            // frame sits in a try.
            try {
                out = new ByteArrayOutputStream();
                out.write(unit);
                out.write(6);
                out.write(address >>> 8);
                out.write(address & 0xff);
                out.write(value);
            }
            catch(Exception e) {
                return null;
            }
            data = writeRTUPDU(name, port, out.toByteArray());
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                // Length 6: unit, function, two address bytes and the two value bytes.
                out.write(6); // length 2
                out.write(unit); // unit
                out.write(6); // function 1 (Write Single Register)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(value); // value 1 - value 2
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                // The answer echoes address and value; set decodes bytes 3 and 4 of the result.
                data = readResponse(name, unit, in, 6);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return writeSingleRegister(name, unit, address, value, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Write Multiple Coils (function 0x0F)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of coils to write (1 - 1968)
     * @param valueB the value to write
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeMultipleCoils(String name, int unit, int address, int quantity, byte valueB[]) {
        return writeMultipleCoils(name, unit, address, quantity, valueB, 1);
    }

    /**
     * MODBUS Master Write Multiple Coils (function 0x0F)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param quantity number of coils to write (1 - 1968)
     * @param valueB the value to write
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeMultipleCoils(String name, int unit, int address, int quantity, byte valueB[], int retry) {
        // quantity must be 1–1968 and fit in the supplied bytes, so 10 coils need at least 2
        // bytes; extra bytes are still sent.
        if((valueB == null) || (!((quantity >= 1) && (quantity <= 1968) && (quantity <= valueB.length * 8)))) {
            return null;
        }
        ByteArrayOutputStream out;
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            try {
                out = new ByteArrayOutputStream();
                out.write(unit);
                out.write(15);
                out.write(address >>> 8);
                out.write(address & 0xff);
                out.write(quantity >>> 8);
                out.write(quantity & 0xff);
                // The byte count comes from the array length, not from quantity, so 10 coils in a
                // 3-byte array send count 3.
                out.write(valueB.length & 0xff); // bytes
                out.write(valueB);
            }
            catch(Exception e) {
                return null;
            }
            data = writeRTUPDU(name, port, out.toByteArray());
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                // Seven header bytes (unit, function, address, quantity, byte count) plus the coil
                // bytes, e.g. two bytes give length 9; the high length byte is fixed at 0.
                out.write((valueB.length + 7) & 0xff); // length 2
                out.write(unit); // unit
                out.write(15); // function 1 (Write Multiple Coils)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(quantity >>> 8); // quantity 1
                out.write(quantity & 0xff); // quantity 2
                out.write(valueB.length & 0xff); // bytes
                out.write(valueB); // values
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                data = readResponse(name, unit, in, 15);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return writeMultipleCoils(name, unit, address, quantity, valueB, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Write Multiple Registers (function 0x10)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param valueB value to write
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeMultipleRegisters(String name, int unit, int address, byte valueB[]) {
        return writeMultipleRegisters(name, unit, address, valueB, 1);
    }

    /**
     * MODBUS Master Write Multiple Registers (function 0x10)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param valueB value to write
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeMultipleRegisters(String name, int unit, int address, byte valueB[], int retry) {
        // Registers are two bytes each, so the array must have a non-zero even length; 4 bytes
        // write 2 registers.
        if((valueB == null) || (valueB.length % 2 != 0) || (valueB.length < 2)) {
            return null;
        }
        ByteArrayOutputStream out;
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            try {
                out = new ByteArrayOutputStream();
                out.write(unit);
                out.write(16);
                out.write(address >>> 8);
                out.write(address & 0xff);
                out.write(0); // Registers 1
                // The register count goes into the low byte only; the high byte is always 0.
                out.write((valueB.length / 2) & 0xff); // Registers 2
                out.write(valueB.length & 0xff); // bytes
                out.write(valueB);
            }
            catch(Exception e) {
                return null;
            }
            data = writeRTUPDU(name, port, out.toByteArray());
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                // Length equals 7 header bytes plus the data, e.g. 4 data bytes give 11.
                out.write((valueB.length + 7) & 0xff); // length 2
                out.write(unit); // unit
                out.write(16); // function 1 (Write Multiple Registers)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(0); // Registers 1
                out.write((valueB.length / 2) & 0xff); // Registers 2
                out.write(valueB.length & 0xff); // bytes
                out.write(valueB); // values
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                // A normal answer echoes start address and register count, so set only checks that
                // values[0] is 16.
                data = readResponse(name, unit, in, 16);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return writeMultipleRegisters(name, unit, address, valueB, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Mask Write Register (function 0x16)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param and the 16 bit AND mask
     * @param or OR the 16 bit OR mask
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeMaskRegister(String name, int unit, int address, byte and[], byte or[]) {
        return writeMaskRegister(name, unit, address, and, or, 1);
    }

    /**
     * MODBUS Master Mask Write Register (function 0x16)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param address start address
     * @param and the 16 bit AND mask
     * @param or OR the 16 bit OR mask
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] writeMaskRegister(String name, int unit, int address, byte and[], byte or[], int retry) {
        // Both masks must be two bytes, high byte first.
        if((and == null) || (and.length != 2) || (or.length != 2)) {
            return null;
        }
        ByteArrayOutputStream out;
        byte pdu[];
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            // 0x16 in the RTU frame is the same function code as the decimal 22 written in the TCP
            // frame.
            pdu = new byte[] {
                (byte)(unit & 0xff),
                (byte)0x16,
                (byte)(address >>> 8),
                (byte)(address & 0xff),
                and[0],
                and[1],
                or[0],
                or[1],
            };
            data = writeRTUPDU(name, port, pdu);
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                // Length 8: unit, function, two address bytes, two AND mask bytes and two OR mask
                // bytes.
                out.write(8); // length 2
                out.write(unit); // unit
                out.write(22); // function 1 (Mask Write Register)
                out.write(address >>> 8); // start addres 1
                out.write(address & 0xff); // start addres 2
                out.write(and[0]); // and 1
                out.write(and[1]); // and 2
                out.write(or[0]); // or 1
                out.write(or[1]); // or 2
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                data = readResponse(name, unit, in, 22);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return writeMaskRegister(name, unit, address, and, or, retry - 1);
        }
        return null;
    }
    
    /**
     * MODBUS Master Read / Write Multiple Registers (function 0x17)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param readAddress start address for read
     * @param readQuantity number of registers to read
     * @param writeAddress start address for write
     * @param valueB value to write
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readWriteMultipleRegisters(String name, int unit, int readAddress, int readQuantity,
        int writeAddress, byte valueB[])
    {
        return readWriteMultipleRegisters(name, unit, readAddress, readQuantity, writeAddress, valueB, 1);
    }

    /**
     * MODBUS Master Read / Write Multiple Registers (function 0x17)
     * @param name the server name
     * @param unit MODBUS Unit ID
     * @param readAddress start address for read
     * @param readQuantity number of registers to read
     * @param writeAddress start address for write
     * @param valueB value to write
     * @param retry the retry counter
     * @return the byte array with function code and data, or null in case of I/O error
     */
    public static byte[] readWriteMultipleRegisters(String name, int unit, int readAddress, int readQuantity,
        int writeAddress, byte valueB[], int retry)
    {
        // The write data follows the same rules as writeMultipleRegisters; readQuantity is not
        // checked and only its low byte is sent.
        if((valueB == null) || (valueB.length % 2 != 0) || (valueB.length < 2)) {
            return null;
        }
        ByteArrayOutputStream out;
        byte data[];
        Socket sock = socketGet(name);
        if(sock == null) {
            // RTU
            SerialPort port = commGet(name);
            if(port == null) {
                return null;
            }
            try {
                out = new ByteArrayOutputStream();
                out.write(unit);
                out.write(23);
                out.write(readAddress >>> 8);
                out.write(readAddress & 0xff);
                out.write(0); // Registers read 1
                out.write(readQuantity & 0xff); // Registers read 2
                out.write(writeAddress >>> 8);
                out.write(writeAddress & 0xff);
                out.write(0); // Registers write 1
                out.write((valueB.length / 2) & 0xff); // Registers write 2
                out.write(valueB.length & 0xff); // bytes
                out.write(valueB);
            }
            catch(Exception e) {
                return null;
            }
            // writeRTUPDU treats function 0x17 like the reads, expecting a byte count and register
            // data in the answer.
            data = writeRTUPDU(name, port, out.toByteArray());
            return data;
        }
        try {
            synchronized(sock) {
                BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
                clear(in);
                out = new ByteArrayOutputStream();
                out.write(0); // trans id 1
                out.write(0); // trans id 2 (trans id is ignored)
                out.write(0); // protocol 1
                out.write(0); // protocol 2 (protocol is fixed)
                out.write(0); // length 1
                // Length counts 11 header bytes (unit, function, read address and quantity, write
                // address and quantity, byte count) plus the data.
                out.write((valueB.length + 11) & 0xff); // length 2
                out.write(unit); // unit
                out.write(23); // function 1 (Read / Write Multiple Registers)
                out.write(readAddress >>> 8); // start addres 1
                out.write(readAddress & 0xff); // start addres 2
                out.write(0); // quantity 1
                out.write(readQuantity & 0xff); // quantity 2
                out.write(writeAddress >>> 8); // start write addres 1
                out.write(writeAddress & 0xff); // start write addres 2
                out.write(0); // Registers 1
                out.write((valueB.length / 2) & 0xff); // Registers 2
                out.write(valueB.length & 0xff); // bytes
                out.write(valueB); // values
                out.writeTo(sock.getOutputStream());
                if(Configuration.verboseLog) {
                    log(name, "WRITE", out);
                }
                data = readResponse(name, unit, in, 23);
                if(data != null) {
                    return data;
                }
            }
        }
        catch(Exception e) {
        }
        socketDelete(name);
        if(retry > 0) {
            return readWriteMultipleRegisters(name, unit, readAddress, readQuantity, writeAddress, valueB, retry - 1);
        }
        return null;
    }

    /**
     * Reads a Modbus TCP answer in two steps: 8 bytes holding the 7-byte header plus the function
     * code, then the remaining data. The transaction id is not compared, so matching rests on the
     * socket lock and the clear() before each request.
     */
    private static byte[] readResponse(String name, int unit, InputStream in, int function)
        throws Exception
    {
        byte pdu[];
        byte mbap[] = new byte[8];
        int n = blockingRead(in, mbap, 0, mbap.length);
        // A short header, for instance after the 6 s socket timeout, is logged in verbose mode and
        // reported as null, which makes the caller drop the socket and retry.
        if(n != mbap.length) {
            if(Configuration.verboseLog) {
                log(name, "READ", mbap, n);
            }
            return null;
        }
        int len = (mbap[4] << 8 & 0xff) + (mbap[5] & 0xff);
        // The length counts the unit id and function code already read into mbap[6] and mbap[7];
        // an exception answer with length 3 leaves one data byte.
        byte data[] = new byte[len - 2];
        int rlen = blockingRead(in, data, 0, data.length);
        if(Configuration.verboseLog) {
            log(name, "READ", mbap, n, data, rlen);
        }
        // Masking the high bit lets exception answers through: for function 3 a reply 83 02 passes
        // and is returned as 83 02, which callers recognise because the first byte differs from
        // the function code.
        if((rlen != data.length) || (mbap[6] != (byte)unit) || ((mbap[7] & 0x7f) != (byte)function)) {
            return null;
        }
        ByteArrayOutputStream pduout = new ByteArrayOutputStream();
        // The unit id is dropped so TCP results have the same shape as writeRTUPDU results,
        // function code first.
        pduout.write(mbap[7]); // function code
        pduout.write(data);
        pdu = pduout.toByteArray();
        return pdu;
    }

    /**
     * Returns a connected TCP socket for name, or null when the name belongs to serial or cannot
     * be reached.
     */
    private static Socket socketGet(String name) {
        try {
            Socket sock;
            // The table lock covers only lookup and creation; connecting happens under the
            // socket's own lock, so a slow connect to one host does not block other names.
            synchronized(sockets) {
                sock = sockets.get(name);
                if(sock == null) {
                    // Three tests route a name to serial: it has already been used through
                    // commGet, it is itself a comm port, or it is a Modbus server configured with
                    // a comm port.
                    if(commTime.containsKey(name)) {
                        // RTU
                        return null;
                    }
                    if(Configuration.CommPorts.contains(name)) {
                        // RTU
                        return null;
                    }
                    int ioidx = Configuration.ioServers.indexOf(name);
                    if((ioidx != -1) && (Configuration.ioServersType.elementAt(ioidx) == Configuration.MODBUS) &&
                        (Configuration.ioServersComm.elementAt(ioidx) != null)
                    ) {
                        // RTU
                        return null;
                    }
                    // The unconnected socket is registered before connecting, so concurrent
                    // callers for the same name share it and wait on its lock.
                    sock = new Socket();
                    sockets.put(name, sock);
                }
            }
            synchronized(sock) {
                // A Java socket keeps reporting connected after the peer goes away, so dead links
                // are replaced only when a failed exchange calls socketDelete.
                if(sock.isConnected()) {
                    return sock;
                }
                Integer serverindex = Configuration.ioServersIndex.get(name);
                if(serverindex != null) {
                    if(Configuration.ioServersType.elementAt(serverindex) == Configuration.MODBUS) {
                        // Records the socket in SystemState under this server index before
                        // connecting.
                        SystemState.ioServersSocket[serverindex] = sock;
                        // 3 s connect timeout; the 6 s read timeout set next bounds each wait
                        // inside readResponse.
                        sock.connect(Configuration.ioServersTCPAddress.elementAt(serverindex),3000);
                        sock.setSoTimeout(6000);
                        return sock;
                    }
                    else {
                        // A configured server of another type is not served here; the placeholder
                        // entry is removed and null returned.
                        sockets.remove(name);
                        return null;
                    }
                }
                // Names that are not configured servers are treated as host names on port 502.
                sock.connect(new InetSocketAddress(name, 502), 3000);
                sock.setSoTimeout(6000);
            }
            return sock;
        }
        catch(Exception e) {
            // A failed connect removes the entry, and the caller gets null just as for a serial
            // name.
            sockets.remove(name);
            return null;
        }
    }

    /**
     * Closes the cached socket and removes it under the table lock, so the next socketGet for the
     * name creates and connects a new one.
     */
    private static void socketDelete(String name) {
        try {
            synchronized(sockets) {
                Socket sock = sockets.get(name);
                if(sock != null) {
                    sock.close();
                    sockets.remove(name);
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Resolves name to an open serial port and, before returning it, waits out the gap required
     * since the previous frame on that name.
     */
    private static SerialPort commGet(String name) {
        try {
            Integer commidx = commPortIndex.get(name);
            // A configured Modbus server is mapped to its comm port name; any other name must
            // itself be a configured comm port.
            if(commidx == null) {
                int ioidx = Configuration.ioServers.indexOf(name);
                if(ioidx != -1) {
                    // ioServer configured
                    if(Configuration.ioServersType.elementAt(ioidx) != Configuration.MODBUS) {
                        // Not a Modbus RTU
                        return null;
                    }
                    String commname = Configuration.ioServersComm.elementAt(ioidx);
                    if(commname == null) {
                        return null;
                    }
                    commidx = Configuration.CommPorts.indexOf(commname);
                    if(commidx == -1) {
                        // Comm. port not configured
                        return null;
                    }
                }
                else {
                    commidx = Configuration.CommPorts.indexOf(name);
                    if(commidx == -1) {
                        // Comm. port not configured
                        return null;
                    }
                }
                // Only successful resolutions are cached, so a name that failed is looked up again
                // on every call.
                commPortIndex.put(name, commidx);
            }
            // A null entry means the port is configured but not open; this check runs on every
            // call, even with a cached index.
            SerialPort port = Configuration.CommPortsSerial.elementAt(commidx);
            if(port == null) {
                // Not an open Comm Port
                return null;
            }
            Long commtime;
            // The first call for a name records 0 and returns at once; from then on the key also
            // makes socketGet route the name to serial.
            synchronized(commTime) {
                commtime = commTime.get(name);
                if(commtime == null) {
                    commTime.put(name, 0L);
                    return port;
                }
            }
            // Waiting under the port lock also holds back other callers of the same port during
            // the gap.
            synchronized(port) {
                if(commtime == 0) {
                    return port;
                }
                Integer frameinterval = commFrameInterval.get(name);
                if(frameinterval == null) {
                    long interval;
                    int baudrate = port.getBaudRate();
                    // Above 19200 baud a fixed 2 ms gap applies; slower rates use ceil(44000 /
                    // baud) ms, e.g. 9600 baud gives ceil(4.58) = 5 ms and 1200 baud gives 37 ms.
                    if(baudrate > 19200) {
                        interval = 2;
                    }
                    else {
                        interval = (long) Math.ceil(44000.0 / (double) baudrate);
                    }
                    // Subtracts the time elapsed since the last frame: with a 5 ms gap and a frame
                    // that ended 2 ms ago the thread sleeps 3 ms, and once the gap has passed it
                    // does not sleep.
                    interval = (interval - System.currentTimeMillis()) + commtime;
                    if(interval > 0) {
                        Thread.sleep(interval);
                    }
                }
                else {
                    // A configured interval is slept in full, however long ago the last frame
                    // ended.
                    Thread.sleep(frameinterval);
                }
            }
            return port;
        }
        catch(Exception e) {
            // An interrupted sleep also lands here and yields null.
            return null;
        }
    }
    
    /**
     * Routes a published value through the logged or unlogged SystemState writer according to the
     * eventslog option of serverid.
     */
    private static void ioWrite(String serverid, String name, String value) {
        if(logMode.contains(serverid)) {
            SystemState.ioWrite(name, value);
        }
        else {
            SystemState.ioWriteNoLog(name, value);
        }
    }

    /**
     * Makes the same choice for the forced writers, which set() uses for .error points when a
     * request fails.
     */
    private static void ioWriteForced(String serverid, String name, String value) {
        if(logMode.contains(serverid)) {
            SystemState.ioWriteForced(name, value);
        }
        else {
            SystemState.ioWriteForcedNoLog(name, value);
        }
    }
    
    /**
     * Formats bytes as two hex digits and a space, e.g. 0x0A and 0xFF give "0A FF "; the whole
     * line, header and server name included, is upper-cased.
     */
    private static void log(String serverName, String header, ByteArrayOutputStream data) {
        byte bytes[] = data.toByteArray();
        StringBuffer sb = new StringBuffer();
        sb.append("MODBUS ");
        sb.append(header);
        sb.append(" [");
        sb.append(serverName);
        sb.append("] - ");
        for(int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(' ');
        }
        raldabex.messageLog(sb.toString().toUpperCase());
    }

    /**
     * Same format for an RTU frame or an RTU answer without CRC.
     */
    private static void log(String serverName, String header, byte pdu[]) {
        StringBuffer sb = new StringBuffer();
        sb.append("MODBUS ");
        sb.append(header);
        sb.append(" [");
        sb.append(serverName);
        sb.append("] - ");
        for(int i = 0; i < pdu.length; i++) {
            String hex = Integer.toHexString(pdu[i] & 0xff);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(' ');
        }
        raldabex.messageLog(sb.toString().toUpperCase());
    }
   
    /**
     * Prints only the first length bytes, since a short read leaves the rest of the array
     * unfilled.
     */
    private static void log(String serverName, String header, byte mbap[], int length) {
        StringBuffer sb = new StringBuffer();
        sb.append("MODBUS ");
        sb.append(header);
        sb.append(" [");
        sb.append(serverName);
        sb.append("] - ");
        for(int i = 0; i < length; i++) {
            String hex = Integer.toHexString(mbap[i] & 0xff);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(' ');
        }
        raldabex.messageLog(sb.toString().toUpperCase());
    }

    /**
     * Prints the header bytes and then the data bytes actually read.
     */
    private static void log(String serverName, String header, byte mbap[], int l1, byte data[], int l2) {
        StringBuffer sb = new StringBuffer();
        sb.append("MODBUS ");
        sb.append(header);
        sb.append(" [");
        sb.append(serverName);
        sb.append("] - ");
        for(int i = 0; i < l1; i++) {
            String hex = Integer.toHexString(mbap[i] & 0xff);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(' ');
        }
        for(int i = 0; i < l2; i++) {
            String hex = Integer.toHexString(data[i] & 0xff);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(' ');
        }
        raldabex.messageLog(sb.toString().toUpperCase());
    }

    /**
     * Text starting with $ is replaced by the value SystemState.varGet returns for it; an unknown
     * variable gives an empty string, which makes numeric commands fail to parse, and other text
     * passes through unchanged.
     */
    private static String variable(String data) {
        try {
            if(!data.startsWith("$")) {
                return data;
            }
            String v = SystemState.varGet(data);
            if(v == null) {
                return "";
            }
            return v;
        }
        catch(Exception e) {
            // An exception from the lookup returns the original text, $ included.
            return data;
        }
    }
    
    /**
     * Sends one RTU frame and reads the matching answer under the port lock, returning it without
     * unit id and CRC so it has the same shape as readResponse output.
     */
    private static byte[] writeRTUPDU(String name, SerialPort port, byte pdu[]) {
        try {
            // RTU
            byte crc[] = crc(pdu);
            // pdu already starts with the unit id, so the CRC computed above covers it; the lock
            // keeps gateway threads and master calls from interleaving frames on the port.
            synchronized(port) {
                BufferedOutputStream out = new BufferedOutputStream(port.getOutputStream());
                // Drains leftover input so bytes from an earlier, abandoned answer are not read as
                // this one.
                blockingSkip(port);
                out.write(pdu);
                out.write(crc);
                out.flush();
                if(Configuration.verboseLog) {
                    log(name, "WRITE", pdu);
                }
                // Read response
                byte rpdu[];
                byte rcrc[];
                // The first byte must repeat the request's unit id; -1 means the read timed out,
                // leaving nothing to drain.
                int unit  = blockingReadByte(port);
                if((byte)(unit & 0xff) != pdu[0]) {
                    if(unit != -1) {
                        blockingSkip(port);
                    }
                    return null;
                }
                int byteCount;
                int function = blockingReadByte(port);
                // The function code decides how many bytes remain: reads and 0x17 carry a byte
                // count, writes 5, 6, 15 and 16 carry four fixed bytes, 0x16 six, and exception
                // replies one code byte.
                switch(function) {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x17:
                        byteCount = blockingReadByte(port);
                        if(byteCount == -1) {
                            blockingSkip(port);
                            return null;
                        }
                        // Layout is unit, function, count and then count data bytes; two holding
                        // registers give count 4 and a 7-byte rpdu before the CRC.
                        rpdu = new byte[byteCount + 3];
                        rpdu[0] = (byte)(unit & 0xff);
                        rpdu[1] = (byte)(function & 0xff);
                        rpdu[2] = (byte)(byteCount & 0xff);
                        int n = blockingRead(port, rpdu, 3, byteCount);
                        if(n != byteCount) {
                            blockingSkip(port);
                            return null;
                        }
                        rcrc = new byte[2];
                        n = blockingRead(port, rcrc, 0, 2);
                        if(n != 2) {
                            blockingSkip(port);
                            return null;
                        }
                        break;
                    case 0x05:
                    case 0x06:
                    case 0x0f:
                    case 0x10:
                        // These answers echo the address plus a value or quantity, four bytes in
                        // all.
                        rpdu = new byte[6];
                        rpdu[0] = (byte)(unit & 0xff);
                        rpdu[1] = (byte)(function & 0xff);
                        n = blockingRead(port, rpdu, 2, 4);
                        if(n != 4) {
                            blockingSkip(port);
                            return null;
                        }
                        rcrc = new byte[2];
                        n = blockingRead(port, rcrc, 0, 2);
                        if(n != 2) {
                            blockingSkip(port);
                            return null;
                        }
                        break;
                    case 0x16:
                        // Mask write answers echo address, AND mask and OR mask, six bytes.
                        rpdu = new byte[8];
                        rpdu[0] = (byte)(unit & 0xff);
                        rpdu[1] = (byte)(function & 0xff);
                        n = blockingRead(port, rpdu, 2, 6);
                        if(n != 6) {
                            blockingSkip(port);
                            return null;
                        }
                        rcrc = new byte[2];
                        n = blockingRead(port, rcrc, 0, 2);
                        if(n != 2) {
                            blockingSkip(port);
                            return null;
                        }
                        break;
                    // A function code with its high bit set marks an exception answer, followed by
                    // one exception code byte.
                    case 0x81:
                    case 0x82:
                    case 0x83:
                    case 0x84:
                    case 0x85:
                    case 0x86:
                    case 0x8f:
                    case 0x90:
                    case 0x96:
                        int error  = blockingReadByte(port);
                        if(error == -1) {
                            blockingSkip(port);
                            return null;
                        }
                        rpdu = new byte[3];
                        rpdu[0] = (byte)(unit & 0xff);
                        rpdu[1] = (byte)(function & 0xff);
                        rpdu[2] = (byte)(error & 0xff);
                        rcrc = new byte[2];
                        n = blockingRead(port, rcrc, 0, 2);
                        if(n != 2) {
                            blockingSkip(port);
                            return null;
                        }
                        break;
                    // For any other function code, including -1 when none arrived, bytes are read
                    // until a 100 ms gap and the last two are taken as the CRC; the previous read
                    // timeout is restored only if it was positive.
                    default:
                        int timeoutOriginal = port.getReadTimeout();
                        if(timeoutOriginal > 0) {
                            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 0);
                        }
                        else {
                            timeoutOriginal = -1;
                        }
                        ByteArrayOutputStream pduout = new ByteArrayOutputStream();
                        pduout.write((byte)(unit & 0xff));
                        pduout.write((byte)(function & 0xff));
                        while(true) {
                            int nb;
                            if((nb = blockingReadByte(port)) == -1) {
                                if(timeoutOriginal > 0) {
                                    port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, timeoutOriginal, 0);
                                }
                                break;
                            }
                            pduout.write((byte)(nb & 0xff));
                        }
                        rpdu = pduout.toByteArray();
                        rcrc = new byte[2];
                        rcrc[0] = rpdu[rpdu.length - 2];
                        rcrc[1] = rpdu[rpdu.length - 1];
                        rpdu = Arrays.copyOf(rpdu, rpdu.length - 2);
                        break;
                }
                // CRC Check
                crc = crc(rpdu);
                // The CRC over unit id through data is compared byte by byte with the two received
                // bytes; a mismatch drains the port and reports null.
                if((crc[0] != rcrc[0]) || (crc[1] != rcrc[1])) {
                    blockingSkip(port);
                    return null;
                }
                // Dropping the unit id leaves the function code first, e.g. 03 04 00 0A 00 0B.
                rpdu = Arrays.copyOfRange(rpdu, 1, rpdu.length);
                if(Configuration.verboseLog) {
                    log(name, "READ", rpdu);
                }
                return rpdu;
            }
        }
        catch(Exception ex) {
            return null;
        }
        finally {
            // Stamped on every exit, failures included, so commGet measures the next gap from the
            // end of this attempt.
            commTime.put(name, System.currentTimeMillis());
        }
    }
    
    /**
     * Reads up to len bytes with readBytes under the port's configured timeout and copies them
     * into b at off; returns what readBytes reported, or 0 on an exception, and callers compare it
     * with len.
     */
    private static int blockingRead(SerialPort port, byte b[], int off, int len) {
        try {
            byte tempb[] = new byte[len];
            int rlen = port.readBytes(tempb, len);
            for(int i = 0; i < rlen; i++) {
                b[off+i] = tempb[i];
            }
            return rlen;
        }
        catch(Exception e) {
            return 0;
        }
    }

    /**
     * Reads byte by byte until len bytes, end of stream or an exception such as the socket read
     * timeout, and returns the number stored, so a partial header shows up as a short count
     * instead of an exception.
     */
    private static int blockingRead(InputStream in, byte b[], int off, int len) {
        int i = 0;
        try {
            for(i = 0; i < len; i++) {
                int value = in.read();
                if(value == -1) {
                    return i;
                }
                b[off+i] = (byte)(value);
            }
        }
        catch(Exception e) {
            return i;
        }
        return len;
    }

    /**
     * Returns the next byte as 0–255, or -1 when none arrived within the port timeout or reading
     * failed.
     */
    private static int blockingReadByte(SerialPort port) {
        try {
            byte[] buffer = new byte[1];
            int result = port.readBytes(buffer, 1L);
            return result == 1 ? 0xff & buffer[0] : -1;
        }
        catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Discards whatever the port already holds, without waiting for more, and returns how many
     * bytes that was.
     */
    private static int blockingSkip(SerialPort port) {
        try {
            int len = port.bytesAvailable();
            if(len > 0) {
                byte tempb[] = new byte[len];
                port.readBytes(tempb, len);
            }
            return len;
        }
        catch(Exception e) {
            return 0;
        }
    }

    /**
     * Drops bytes already available without blocking; exceptions reach the caller, whose catch
     * then deletes the socket.
     */
    private static void clear(BufferedInputStream in)
        throws Exception
    {
        while(in.available() > 0) {
            in.read();
        }
    }

    /**
     * Table-driven CRC over p: both bytes start at 0xff and each input byte updates them through
     * one lookup in each table. The result is low byte first, the order in which writeRTUPDU sends
     * and compares it.
     */
    private static byte[] crc(byte p[]) {
        byte cLo = (byte)0xff;
        byte cHi = (byte)0xff;
        byte bData[] = new byte[2];
        for(int i = 0; i < p.length; i++) {
            int result = (cLo ^ p[i]) & 0xff;
            cLo = (byte)(cHi ^ CRCHI[result]);
            cHi = (byte)CRCLO[result];
        }
        bData[0] = cLo;
        bData[1] = cHi;
        return bData;
    }

    /**
     * Copies original from index from up to to. With lowWordFirst it reverses the order of the
     * 16-bit words while keeping the two bytes of each word in order, so the range length must be
     * even.
     */
    private static byte[] copyOfRange(byte original[], int from, int to, boolean lowWordFirst) {
        if(lowWordFirst) {
            // Reverse the order of the 16 bit words
            byte copy[] = new byte[to - from];
            for(int i = 0; i < copy.length; i += 2) {
                // For from = 2 over bytes A B C D E F G H starting there, the copy is G H E F C D
                // A B.
                copy[i] = original[from + copy.length - 2 - i];
                copy[i+1] = original[from + copy.length - 2 - i + 1];
            }
            return copy;
        }
        return Arrays.copyOfRange(original, from, to);
    }

    /**
     * Formats a gateway frame as the 7-byte header followed by the PDU, in the same hex style as
     * the static log methods.
     */
    private void log(String serverName, String header, byte mbap[], byte pdu[]) {
        StringBuffer sb = new StringBuffer();
        sb.append("MODBUSTCPGATEWAY ");
        sb.append(header);
        sb.append(" [");
        sb.append(serverName);
        sb.append("] - ");
        for(int i = 0; i < mbap.length; i++) {
            String hex = Integer.toHexString(mbap[i] & 0xff);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(' ');
        }
        for(int i = 0; i < pdu.length; i++) {
            String hex = Integer.toHexString(pdu[i] & 0xff);
            if(hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(' ');
        }
        raldabex.messageLog(sb.toString().toUpperCase());
    }

    /**
     * Serves one accepted gateway client: checks its address, then loops reading Modbus TCP
     * requests, forwards each as an RTU frame to the serial port of the server name, and writes
     * the answer or an exception reply back under the client's header.
     */
    class ModbusGatewayThread extends Thread {
        private String serverName = null;
        private Socket socket = null;
        private SerialPort commPort = null;
        private InetAddress hostInetAddress;
        private String hostAddress;
        private HashSet<InetAddress> whitelist;
        private HashSet<InetAddress> blacklist;
        private Hashtable<InetAddress,Integer> priority;
        private int concurrentRequestsTimeout;
        Semaphore semaphore;

        public ModbusGatewayThread(String serverName, Socket socket, Semaphore gatewaySemaphore) {
            super("ModbusGatewayThread");
            this.serverName = serverName;
            this.socket = socket;
            // Calling commGet here seeds commTime for the name on first use, which run relies on
            // when it reads the last frame time; a null port makes every forwarded request fail
            // with exception code 0x0b.
            this.commPort = commGet(serverName);
            this.semaphore = gatewaySemaphore;
            // The option tables are read once per connection, so changed options apply to clients
            // that connect afterwards.
            whitelist = gatewayWhitelist.get(serverName);
            blacklist = gatewayBlacklist.get(serverName);
            priority = gatewayPriority.get(serverName);
            Integer timeout = gatewayTimeout.get(serverName);
            // Defaults to 6000 ms; a configured 0 is kept and means waiting without a limit.
            concurrentRequestsTimeout = timeout == null ? 6000 : timeout;
        }

        @Override
        public void run() {
            // Seven bytes: transaction id, protocol id, length and unit id. The array is reused
            // for the reply, so the client's transaction id and unit id are echoed.
            byte mbap[] = new byte[7];
            boolean quit = false;
            // Priority passed to the semaphore when the client's address has no entry.
            int threadPriority = 10;
            int connectionCounter = 0;
            Thread thread = Thread.currentThread();
            thread.setName(thread.getName()+"-modbustcpgateway");
            try {
                hostInetAddress = socket.getInetAddress();
                hostAddress = hostInetAddress.getHostAddress();
                // Refused clients are held for 4 s before the finally block closes the socket;
                // they return before the counter is incremented, so connectionCounter stays 0 and
                // no decrement follows.
                if(blacklist != null && blacklist.contains(hostInetAddress)) {
                    if(Configuration.verboseLog) {
                        raldabex.messageLog("MODBUSTCPGATEWAY ["+serverName+"] - Blacklisted address. Connection refused: "+hostAddress);
                    }
                    Thread.sleep(4000);
                    return;
                }
                // A whitelist only applies when it has entries; the blacklist is checked first, so
                // an address in both is refused.
                if(whitelist != null && whitelist.size() > 0 && !whitelist.contains(hostInetAddress)) {
                    if(Configuration.verboseLog) {
                        raldabex.messageLog("MODBUSTCPGATEWAY ["+serverName+"] - Address not in whitelist. Connection refused: "+hostAddress);
                    }
                    Thread.sleep(4000);
                    return;
                }
                if(priority != null) {
                    // Priority scheduling
                    Integer p = priority.get(hostInetAddress);
                    if(p != null) {
                        threadPriority = p;
                    }
                }
                // Counts every connection past the address checks, including ones refused below
                // for exceeding the limit; the finally block undoes it.
                connectionCounter = Modbus.this.connectionsCounterIncrement();
                if(connectionsLog) {
                    raldabex.messageLog("MODBUSTCPGATEWAY ["+serverName+"] - Connected ("+connectionCounter+"): "+hostAddress+" Priority: "+threadPriority);
                }
                // With the default limit of 128, the 129th simultaneous client is closed without
                // being served.
                if(connectionCounter <= ModbusServerThreads) {
                    BufferedInputStream bin;
                    BufferedOutputStream bout;
                    // The 4 s read timeout makes an idle connection throw SocketTimeoutException,
                    // which the inner catch ignores, so an idle client stays connected until it
                    // closes or an error occurs.
                    socket.setSoTimeout(4000);
                    socket.setTcpNoDelay(true);
                    socket.setReuseAddress(true);
                    socket.setKeepAlive(true);
                    bin = new BufferedInputStream(socket.getInputStream());
                    bout = new BufferedOutputStream(socket.getOutputStream());
                    while(!quit) {
                        try {
                            // readNBytes blocks until all seven bytes, end of stream or a timeout;
                            // a short count ends the session.
                            int n = bin.readNBytes(mbap, 0, mbap.length);
                            if(n < mbap.length) {
                                quit = true;
                                continue;
                            }
                            if(n == mbap.length) {
                                // The length field counts the unit id plus the PDU, so length - 1
                                // PDU bytes follow; length 6 means a 5-byte PDU such as 03 00 64
                                // 00 02.
                                int length = ((mbap[4] & 0xff) << 8) + (mbap[5] & 0xff);
                                byte pdu[] = new byte[length - 1];
                                n = bin.readNBytes(pdu, 0, pdu.length);
                                if(n < pdu.length) {
                                    quit = true;
                                    continue;
                                }
                                if(n == pdu.length) {
                                    byte data[];
                                    boolean notAcquired = false;
                                    if(Configuration.verboseLog) {
                                        log(serverName, "READ FROM "+hostAddress, mbap, pdu);
                                    }
                                    // Only protocol id 0 is forwarded; requests with another
                                    // protocol id are consumed and get no reply.
                                    if((mbap[2] == 0) && (mbap[3] == 0)) {
                                        // Protocol Modbus
                                        try {
                                            // The RTU frame is the unit id from the header
                                            // followed by the PDU; writeRTUPDU adds the CRC.
                                            byte arrayB[] = new byte[pdu.length + 1];
                                            arrayB[0] = mbap[6]; // UnitID
                                            System.arraycopy(pdu, 0, arrayB, 1, pdu.length);
                                            // Repeats commGet's inter-frame wait here because
                                            // writeRTUPDU does not wait itself; a null port or
                                            // missing time throws, and the request is answered
                                            // with an exception.
                                            Long commtime = commTime.get(serverName);
                                            synchronized(commPort) {
                                                if(commtime.longValue() != 0) {
                                                    Integer frameinterval = commFrameInterval.get(serverName);
                                                    if(frameinterval == null) {
                                                        long interval;
                                                        int baudrate = commPort.getBaudRate();
                                                        if(baudrate > 19200) {
                                                            interval = 2;
                                                        }
                                                        else {
                                                            interval = (long) Math.ceil(44000.0 / (double) baudrate);
                                                        }
                                                        interval = (interval - System.currentTimeMillis()) + commtime.longValue();
                                                        if(interval > 0) {
                                                            Thread.sleep(interval);
                                                        }
                                                    }
                                                    else {
                                                        Thread.sleep(frameinterval);
                                                    }
                                                }
                                            }
                                            // acquire receives the client's priority and, when
                                            // concurrentRequestsTimeout is positive, that timeout;
                                            // a false result leads to exception code 0x0a below.
                                            boolean acquired = (concurrentRequestsTimeout > 0 ?
                                                semaphore.acquire(threadPriority, concurrentRequestsTimeout) :
                                                semaphore.acquire(threadPriority));
                                            if(acquired) {
                                                data = writeRTUPDU(serverName, commPort, arrayB);
                                                // Released right after the serial exchange;
                                                // writeRTUPDU returns null instead of throwing, so
                                                // the permit is given back even when the device does
                                                // not answer.
                                                semaphore.release();
                                            }
                                            else {
                                                data = null;
                                                notAcquired = true;
                                            }
                                        }
                                        catch(Exception e) {
                                            data = null;
                                            raldabex.errorLog("ioMonitor - "+"ModbusEvent() call exception: "+hostAddress+" "
                                                +e.getLocalizedMessage()+" ["+serverName+"]");
                                        }
                                        // The answer from writeRTUPDU starts with the function
                                        // code, so only the length changes: data length plus the
                                        // unit byte, e.g. a 7-byte answer gives length 8.
                                        if(data != null) {
                                            mbap[4] = 0;
                                            mbap[5] = (byte)((data.length + 1) & 0xff);
                                            bout.write(mbap);
                                            bout.write(data);
                                            bout.flush();
                                            if(Configuration.verboseLog) {
                                                log(serverName, "WRITE TO "+hostAddress, mbap, data);
                                            }
                                        }
                                        else {
                                            mbap[4] = 0;
                                            mbap[5] = 0x03;
                                            data = new byte[2];
                                            // OR-ing with 0x80 sets the exception bit of the
                                            // request's function code, e.g. 03 becomes 83; the
                                            // code byte is 0x0a when no permit was obtained and
                                            // 0x0b for every other failure.
                                            data[0] = (byte)(pdu[0] | 0xffffff80);
                                            data[1] = (notAcquired ? (byte)0x0a : (byte)0x0b);
                                            bout.write(mbap);
                                            bout.write(data);
                                            bout.flush();
                                            if(Configuration.verboseLog) {
                                                log(serverName, "WRITE (ERR) TO "+hostAddress, mbap, data);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch(SocketTimeoutException e) {}
                    }
                    // Closing the streams also closes the socket; the close in the finally block
                    // then has no further effect.
                    bout.close();
                    bin.close();
                }
                else {
                    if(Configuration.verboseLog) {
                        raldabex.messageLog("MODBUSTCPGATEWAY ["+serverName+"] - Too many connections. Connection refused: "+hostAddress);
                    }
                }
            }
            catch(Exception e) {
                // Errors such as a failed socket option or an unexpected read exception end the
                // session and are logged only in verbose mode.
                if(Configuration.verboseLog) {
                    raldabex.errorLog("ioMonitor - "+"MODBUS Server thread error: "+hostAddress+" - "+e.getLocalizedMessage()+" ["+serverName+"]");
                }
            }
            finally {
                if(connectionsLog) {
                    raldabex.messageLog("MODBUSTCPGATEWAY ["+serverName+"] - Disconnected ("+connectionCounter+"): "+hostAddress);
                }
                // Only counted connections are uncounted, keeping connectionsCounter equal to the
                // counted threads still running.
                if(connectionCounter > 0) {
                    Modbus.this.connectionsCounterDecrement();
                }
                try {
                    socket.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Synchronized on the Modbus instance, so all gateway threads of one monitor share one count;
     * returns the new value, which the caller compares with ModbusServerThreads.
     */
    int connectionsCounterIncrement() {
        synchronized(this) {
            connectionsCounter++;
            return connectionsCounter;
        }
    }
    
    /**
     * Pairs with the increment made by a gateway thread and runs from its finally block.
     */
    void connectionsCounterDecrement() {
        synchronized(this) {
            connectionsCounter--;
        }
    }

}
