/*
 * Runs an I/O server that fetches current weather and a short forecast from one of two online
 * providers. It publishes each reading as a named value and can mirror it into GUI widgets.
 * monitor is the thread body: it parses the comma-separated options, fires startup events, builds
 * a Provider through init and does a first poll. It then loops, waking at most once a minute to
 * take queued commands and to repoll on a schedule. Each Provider subclass fills shared protected
 * fields in poll, and polling reads them back through getters and hands them to ioWrite, which
 * writes the system state and then calls uiSet.
 */
package com.raldabex;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WXOnline {
    
    /**
     * Image name used for the current and forecast condition when no condition code was matched.
     * uiSet does not turn it into "--" because it is not the "unknown" string, so the GUI still
     * receives a file name.
     */
    private static final String UNKNOWN_IMG = "unknown_weather_condition.png";
    
    /**
     * Routes messages to the three log sinks. Every mode except SECURITY appends the server name
     * in brackets; SECURITY puts the server name first, followed by a dash.
     */
    private static abstract class Logger {
        private enum Mode { LOG, EVENT, VERBOSE, ERROR, SECURITY }

        /**
         * EVENT messages are written when either the events flag or the verbose flag is on, and
         * VERBOSE messages only when the verbose flag is on. LOG and ERROR are written
         * unconditionally.
         */
        static void log(final Mode m, String msg, final String serverName) {
            switch (m) {
                case LOG:
                    raldabex.messageLog(msg + " [" + serverName + "]");
                    return;
                case EVENT:
                    if (!Configuration.eventsLog && !Configuration.verboseLog) {
                        return;
                    }
                    raldabex.messageLog(msg + " [" + serverName + "]");
                    return;
                case VERBOSE:
                    if (!Configuration.verboseLog) {
                        return;
                    }
                    raldabex.messageLog(msg + " [" + serverName + "]");
                    return;
                case ERROR:
                    raldabex.errorLog(msg + " [" + serverName + "]");
                    return;
                case SECURITY:
                    raldabex.securityLog(serverName + " - " + msg);
                    return;
            }
        }
    };
    
    public static final String[] WebObjects = {"weather"};
    
    /**
     * Day-name tables indexed by language. Column 0 holds the English abbreviation and columns 1
     * and 2 match Configuration.language values 1 and 2. getDay picks the table from the
     * provider's lowercase English abbreviation.
     */
    private static final String[] DAY_MON = { "Mon", "Lun", "Lun" };
    private static final String[] DAY_TUE = { "Tue", "Mar", "Mar" };
    private static final String[] DAY_WED = { "Wed", "Mer", "Mer" };
    private static final String[] DAY_THU = { "Thu", "Gio", "Jeu" };
    private static final String[] DAY_FRI = { "Fri", "Ven", "Ven" };
    private static final String[] DAY_SAT = { "Sat", "Sab", "Sam" };
    private static final String[] DAY_SUN = { "Sun", "Dom", "Dim" };
    
    /**
     * 2*60*60*1000 = 7,200,000 milliseconds. The monitor loop gives up once a run of failed polls
     * has lasted longer than this.
     */
    private static final long TWO_HOURS = 2*60*60*1000;
    
    /**
     * Set from Configuration at the start of monitor and null before that. It prefixes every state
     * key and widget id.
     */
    private String serverName = null;
    /**
     * Command queue for this server, taken from Configuration.ioQueueTx. monitor waits on it for
     * up to one minute on each loop turn.
     */
    private ArrayBlockingQueue<String> ioqtx = null;
    
    /**
     * Column index into the DAY_* tables, always 0, 1 or 2 once monitor has set it.
     */
    private int language;
    
    /**
     * Bit flags describing a condition; several can be ORed together, as in STORM | PRECIPITATION
     * | LOW_VISIBILITY. polling compares against UNKNOWN by equality: that exact value suppresses
     * the per-category outputs, while NONE (0) publishes every category as "0".
     */
    private class Category {
        private static final int NONE               = 0x00;
        private static final int UNKNOWN            = 0x01;
        private static final int CLEAR              = 0x02;
        private static final int PRECIPITATION      = 0x04;
        private static final int STORM              = 0x08;
        private static final int PARTLY_CLOUDY      = 0x10;
        private static final int LOW_VISIBILITY     = 0x20;
    }
    
    /**
     * When false, uiSet does nothing, keypad ignores its input and the keypad plug-in is not
     * registered.
     */
    private boolean guiSupport = true;
    /**
     * Chooses between event-raising and silent state writes in polling. No option in monitor
     * assigns it, so it stays true.
     */
    private boolean genEvents = true;
    /**
     * The option parser accepts only "yahoo" or "wunderground", exactly the two names init
     * handles.
     */
    private String providerName = "yahoo";
    /**
     * Required by the Yahoo provider. The JSON provider falls back to the configured latitude and
     * longitude when it is absent.
     */
    private String locationOpt;
    private String keyOpt;
    /**
     * Minutes between regular polls, at least 1. An invalid option value leaves the default of 10.
     */
    private int pollinterval = 10;
    
    /**
     * Assigned by init. It stays null if init throws, and in that case quit is set, so the loop
     * that uses it never runs.
     */
    private Provider provider;
    
    /**
     * Output format for the published date. Both providers parse their own source format and
     * reformat through this shared instance into a year/month/day, 24-hour timestamp.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Thread body for one I/O server. The supplied ioMonitor carries the heartbeat timestamp,
     * refreshed before the first poll and after every loop turn, and the quit flag that ends the
     * loop. The server is marked not initialised on entry and on exit, and marked initialised only
     * after a successful first poll. "connection" is written "online" at that point and "offline"
     * when the method ends.
     */
    void monitor(int ioIndex, ioMonitor me) {
        SystemState.ioServersInitializedSet(ioIndex, false);
        serverName = Configuration.ioServersName.elementAt(ioIndex);
        ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
        raldabex.messageLog("ioMonitor - started [" + serverName + "]");
        
        /* Setting options. */
        String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        // Options look like "provider=yahoo,pollinterval=15". Each entry is split at '=', and both
        // sides are trimmed and lowercased, so location and key are stored lowercased too. A bare
        // name such as "gui" counts as "gui=true". Unknown names are ignored, and a bad value for
        // a known option logs an error and keeps the current setting.
        for (int i = 0; i < sa.length; i++) {
            String[] sb = sa[i].split("=");
            if (sb.length >= 1) {
                String param = sb[0].trim().toLowerCase();
                String value = (sb.length == 1) ? "true" : sb[1].trim().toLowerCase();
                if (param.equalsIgnoreCase("gui")) {
                    if (value.equalsIgnoreCase("true")) {
                        guiSupport = true;
                    }
                    else if (value.equalsIgnoreCase("false")) {
                        guiSupport = false;
                    }
                    else {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
                    }
                }
                else if (param.equalsIgnoreCase("startupevents")) {
                    // Accepted, no effect.
                }
                else if (param.equalsIgnoreCase("provider")) {
                    // Any other provider name keeps the default and logs an error.
                    if (value.equalsIgnoreCase("wunderground") || value.equalsIgnoreCase("yahoo")) {
                        providerName = value;
                    }
                    else {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - provider ignored");
                    }
                }
                else if (param.equalsIgnoreCase("location")) {
                    locationOpt = value;
                }
                else if (param.equalsIgnoreCase("key")) {
                    keyOpt = value;
                }
                else if (param.equalsIgnoreCase("pollinterval")) {
                    try {
                        // Non-numbers and values below 1 reach the same catch, so "pollinterval=0"
                        // keeps the previous interval.
                        int itv = Integer.parseInt(value);
                        if (itv < 1) {
                            throw new Exception();
                        }
                        pollinterval = itv;
                    }
                    catch (Exception ex) {
                        raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
                    }
                }
            }
        }
        
        /* Index into the DAY_* tables. */
        switch (Configuration.language) {
            case 1:
                language = 1;
                break;
            case 2:
                language = 2;
                break;
            // Any language other than 1 or 2 falls back to column 0, which keeps getDay inside the
            // three-element tables.
            default:
                language = 0;
        }
        
        /* User startup event. */
        try {
            // A failure in the user hook is logged and does not stop the server.
            userCode.IOStartupEvent(ioIndex);
        }
        catch (Exception ex) {
            raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + ex);
        }
        
        /* Startup event. */
        if (ioIndex > 0) {
            events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
        }
        else {
            events.eventsExec("IOSTART", 0, 0, null);
        }
        events.eventsExec("IOSTART" + serverName, 0, 0, null);
        
        /* KeyPad plug-in. */
        if (guiSupport) {
            // Registration lets the plug-in call keypad. It is skipped when the GUI is off.
            PluginsWrapper.register(serverName, 26, this);
        }
        
        /* Intialize service. */
        try {
            // init must run before polling because polling dereferences provider. A failed first
            // poll counts as an initialisation error: it is logged and quit is set so the loop
            // below never runs, but the closing lines still mark the server offline.
            me.heartbeat = System.currentTimeMillis();
            init();
            if (!polling(false)) {
                throw new Exception("polling error");
            }
            SystemState.ioServersInitializedSet(ioIndex, true);
            ioWrite(true, "connection", "online");
        }
        catch (Exception ex) {
            Logger.log(Logger.Mode.ERROR, "ioMonitor - Initializzation error - " + ex.getLocalizedMessage(), serverName);
            me.quit = true; // Kill thread.
        }
        
        me.heartbeat = System.currentTimeMillis();
        // minutesSinceLastPolling counts loop turns, and each turn counts as one minute even when
        // a command arrives sooner. error records whether the last poll failed, and firstErrorTime
        // records when the current run of failures began.
        int minutesSinceLastPolling = 0;
        boolean error = false;
        long firstErrorTime = 0;
        String cmd = null;
        
        try {
            for (;!me.quit;) {
                // Waits up to one minute for a command. A received command is handled at once and
                // then forces an immediate poll, which is how "location=refresh" refreshes the
                // data without changing the URL.
                if ((cmd = ioqtx.poll(1, TimeUnit.MINUTES)) != null) {
                    processCommand(cmd);
                }
                minutesSinceLastPolling++;
                me.heartbeat = System.currentTimeMillis();
                // Skips the poll unless a command arrived, the interval has elapsed, or five turns
                // have passed while failing. With pollinterval 10 the server polls every 10
                // minutes when healthy and every 5 after a failure. With pollinterval 3 the
                // interval is reached first, so it retries every 3.
                if (cmd == null && minutesSinceLastPolling < pollinterval && (!error || minutesSinceLastPolling < 5)) {
                    continue;
                }
                // The counter restarts on every poll attempt, whether it succeeds or not.
                minutesSinceLastPolling = 0;
                if (polling(false)) {
                    error = false;
                }
                else {
                    // The first failure starts the two-hour clock, and later failures are only
                    // compared to it. A single success clears error, so the next failure starts a
                    // new clock.
                    if (!error) {
                        firstErrorTime = System.currentTimeMillis(); // Start timeout.
                    }
                    else {
                        // Once failures have lasted two hours, polling(true) republishes without
                        // fetching. The failed update has reset the provider, so this pushes
                        // "unknown" values out, and the exception then ends the loop.
                        if (System.currentTimeMillis() > firstErrorTime + TWO_HOURS) { // Retry last time.
                            polling(true);
                            throw new Exception("Error period exceeded timeout");
                        }
                    }
                    error = true;
                }
            }
        }
        catch (Exception ex) {
            Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception - " + ex.getLocalizedMessage(), serverName);
        }
        
        // Reached after quit is set, after the timeout, after an interrupted wait or after any
        // other exception in the loop.
        SystemState.ioServersInitializedSet(ioIndex, false);
        raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
        ioWrite(true, "connection", "offline");
    }
    
    /**
     * Builds the provider chosen in monitor. The constructors throw when a required option is
     * missing, and monitor reports that as an initialisation error.
     */
    private void init() throws Exception {
        if (providerName.equals("yahoo")) {
            provider = new Yahoo(locationOpt);
        }
        else if (providerName.equals("wunderground")) {
            provider = new WUnderground(keyOpt, locationOpt);
        }
    }
    
    /**
     * Handles a widget id of the form "<name>.<value>", split at the last dot: "condition.clear.1"
     * sets state "<server>.condition.clear" to "1". Returns "" when done or when the GUI is off.
     * Returns null when the id has no dot, because substring(0, -1) throws.
     */
    public String keypad(String id) {
        if (guiSupport) {
            Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id, serverName);
            try {
                int val_idx = id.lastIndexOf('.');
                String name = id.substring(0, val_idx);
                String value = id.substring(val_idx + 1);
                SystemState.ioSet(serverName + "." + name, value);
            }
            catch (Exception ex) {
                Logger.log(Logger.Mode.ERROR, "keypad - error processing command '" + id + "': " + ex.getLocalizedMessage(), serverName);
                return null;
            }
        }
        return "";
    }
    
    /**
     * With error false, it first calls update and returns false without writing anything if the
     * fetch fails. With error true, it skips the fetch and publishes whatever the provider holds.
     * Returns true after writing.
     */
    private boolean polling(boolean error) {
        if (!error && !provider.update()) {
            return false;
        }
        // The text getters map empty strings to "unknown", so blank source fields publish the same
        // value as missing ones.
        ioWrite(genEvents, "location", provider.getLocation());
        ioWrite(genEvents, "date", provider.getDate());
        ioWrite(genEvents, "condition", provider.getCondition());
        // The image name only feeds the GUI and has no state key.
        uiSet("condition.label", provider.getConditionImg());
        int flags = provider.getConditionFlags();
        // Each category bit becomes a separate "0" or "1". For example, STORM | PRECIPITATION |
        // LOW_VISIBILITY (0x2C) gives clear 0, precipitation 1, storm 1, partly_cloudy 0 and
        // low_visibility 1. A value of exactly UNKNOWN leaves the previously published bits in
        // place.
        if (flags != Category.UNKNOWN) {
            ioWrite(genEvents, "condition.clear", (flags & Category.CLEAR) == 0 ? "0" : "1");
            ioWrite(genEvents, "condition.precipitation", (flags & Category.PRECIPITATION) == 0 ? "0" : "1");
            ioWrite(genEvents, "condition.storm", (flags & Category.STORM) == 0 ? "0" : "1");
            ioWrite(genEvents, "condition.partly_cloudy", (flags & Category.PARTLY_CLOUDY) == 0 ? "0" : "1");
            ioWrite(genEvents, "condition.low_visibility", (flags & Category.LOW_VISIBILITY) == 0 ? "0" : "1");
        }
        ioWrite(genEvents, "temp.c", provider.getTempC());
        ioWrite(genEvents, "temp.f", provider.getTempF());
        ioWrite(genEvents, "humidity", provider.getHumidity());
        ioWrite(genEvents, "pressure", provider.getPressure());
        ioWrite(genEvents, "wind.speed", provider.getWindSpeed());
        ioWrite(genEvents, "wind.dir", provider.getWindDir());
        // Forecast keys carry a 1-based day suffix, so provider index 0 becomes "forecast.day.1".
        // The loop count is numOfForecasts, not the length of the provider's arrays.
        for (int i = 0; i < provider.numOfForecasts; i++) {
            ioWrite(genEvents, "forecast.day." + (i + 1), provider.getForecastDay(i));
            ioWrite(genEvents, "forecast.condition." + (i + 1), provider.getForecastCondition(i));
            uiSet("forecast.condition." + (i + 1) + ".label", provider.getForecastConditionImg(i));
            flags = provider.getForecastConditionFlags(i);
            if (flags != Category.UNKNOWN) {
                ioWrite(genEvents, "forecast.condition.clear." + (i + 1), (flags & Category.CLEAR) == 0 ? "0" : "1");
                ioWrite(genEvents, "forecast.condition.precipitation." + (i + 1), (flags & Category.PRECIPITATION) == 0 ? "0" : "1");
                ioWrite(genEvents, "forecast.condition.storm." + (i + 1), (flags & Category.STORM) == 0 ? "0" : "1");
                ioWrite(genEvents, "forecast.condition.partly_cloudy." + (i + 1), (flags & Category.PARTLY_CLOUDY) == 0 ? "0" : "1");
                ioWrite(genEvents, "forecast.condition.low_visibility." + (i + 1), (flags & Category.LOW_VISIBILITY) == 0 ? "0" : "1");
            }
            ioWrite(genEvents, "forecast.temp.low.c." + (i + 1), provider.getForecastTempLowC(i));
            ioWrite(genEvents, "forecast.temp.low.f." + (i + 1), provider.getForecastTempLowF(i));
            ioWrite(genEvents, "forecast.temp.high.c." + (i + 1), provider.getForecastTempHighC(i));
            ioWrite(genEvents, "forecast.temp.high.f." + (i + 1), provider.getForecastTempHighF(i));
        }
        return true;
    }
    
    /**
     * Commands look like "name=value" and are lowercased whole before splitting. Only "location"
     * with a value other than "refresh" changes anything, by repointing the provider's URL; the
     * data arrives at the poll monitor runs right after. A command without '=' throws on ev_val[1]
     * and is logged.
     */
    private void processCommand(String cmd) {
        Logger.log(Logger.Mode.EVENT, "commandExecutor - processing command: " + cmd, serverName);
        cmd = cmd.toLowerCase();
        try {
            String[] ev_val = cmd.split("=");
            String ev = ev_val[0];
            String val = ev_val[1];
            if (ev.equals("location") && !val.equals("refresh")) {
                provider.changeLocation(val);
            }
        }
        catch (Exception ex) {
            Logger.log(Logger.Mode.ERROR, "commandExecutor - error processing command '" + cmd + "': " + ex.getLocalizedMessage(), serverName);
        }
    }
    
    /**
     * Each value is stored under "<server>.<name>" and raises events only when event is true. It
     * is then passed on to uiSet.
     */
    private void ioWrite(final boolean event, final String name, final String value) {
        if (event) {
            SystemState.ioWrite(serverName + "." + name, value);
        }
        else {
            SystemState.ioWriteNoEvents(serverName + "." + name, value);
        }
        uiSet(name, value);
    }
    
    /**
     * Maps a value name to widget updates, showing "unknown" as "--". Names that match no branch,
     * such as "date", "condition" and the category bits, reach only the system state.
     */
    private void uiSet(String name, String value) {
        if (!guiSupport) {
            return;
        }
        if (value.equals("unknown")) {
            value = "--";
        }
        // The "connection.label" widget is a warning: it is hidden while online and shown
        // otherwise.
        if (name.equals("connection")) {
            if (value.equals("online")) {
                userBase.uiSet(serverName + "." + name + ".label", "visible", "false");
            }
            else {
                userBase.uiSet(serverName + "." + name + ".label", "visible", "true");
            }
        }
        else if (name.endsWith(".label")) { // Condition image.
            userBase.uiSet(serverName + "." + name, "img", "weather/" + value);
        }
        else if (name.equals("temp.c") || name.startsWith("forecast.temp.low.c") || name.startsWith("forecast.temp.high.c")) {
            userBase.uiSet(serverName + "." + name, "text", value + " &deg;C");
            userBase.uiSet(serverName + "." + name + ".nounit", "text", value);
        }
        else if (name.equals("temp.f") || name.startsWith("forecast.temp.low.f") || name.startsWith("forecast.temp.high.f")) {
            userBase.uiSet(serverName + "." + name, "text", value + " &deg;F");
            userBase.uiSet(serverName + "." + name + ".nounit", "text", value);
        }
        else if (name.equals("humidity")) {
            userBase.uiSet(serverName + "." + name, "text", value + "%");
        }
        else if (name.equals("pressure")) {
            userBase.uiSet(serverName + "." + name, "text", value);
        }
        else if (name.equals("wind.speed")) {
            // The unit text is fixed. The Yahoo provider converts mph to km/h before the value
            // gets here.
            userBase.uiSet(serverName + "." + name, "text", value + " Km/h");
        }
        else if (name.equals("wind.dir")) {
            userBase.uiSet(serverName + "." + name, "text", value + "&deg;");
        }
        else if (name.startsWith("forecast.day")) {
            userBase.uiSet(serverName + "." + name, "text", getDay(value));
        }
        else if (name.equals("location")) {
            userBase.uiSet(serverName + "." + name, "text", value);
        }
    }
    
    /**
     * Expects a lowercase English three-letter day, which both providers produce by lowercasing.
     * Any other input, including "--", yields "-".
     */
    private String getDay(String day) {
        if (day.equals("mon")) {
            return DAY_MON[language];
        }
        if (day.equals("tue")) {
            return DAY_TUE[language];
        }
        if (day.equals("wed")) {
            return DAY_WED[language];
        }
        if (day.equals("thu")) {
            return DAY_THU[language];
        }
        if (day.equals("fri")) {
            return DAY_FRI[language];
        }
        if (day.equals("sat")) {
            return DAY_SAT[language];
        }
        if (day.equals("sun")) {
            return DAY_SUN[language];
        }
        return "-";
    }
    
    /**
     * Holds one snapshot of readings in protected fields that subclasses fill in poll. Scalars
     * start as "unknown", the image as UNKNOWN_IMG and the flags as Category.UNKNOWN. The forecast
     * arrays are sized by numOfForecasts, which is 0 until a subclass constructor sets it to 3 or
     * 2.
     */
    private abstract class Provider {
        
        protected static final String UNKNOWN = "unknown";
        
        /**
         * Rebuilt by changeLocation and read by poll.
         */
        protected URL url;
        
        protected String location = UNKNOWN;
        protected String date = UNKNOWN;
        protected String condition = UNKNOWN;
        protected String condition_img = UNKNOWN_IMG;
        protected int condition_flags = Category.UNKNOWN;
        protected String temp_c = UNKNOWN;
        protected String temp_f = UNKNOWN;
        protected String humidity = UNKNOWN;
        protected String pressure = UNKNOWN;
        protected String wind_speed = UNKNOWN;
        protected String wind_dir = UNKNOWN;
        
        protected int numOfForecasts;
        protected String[] forecast_condition;
        protected String[] forecast_condition_img;
        protected int[] forecast_condition_flags;
        protected String[] forecast_temp_low_c;
        protected String[] forecast_temp_low_f;
        protected String[] forecast_temp_high_c;
        protected String[] forecast_temp_high_f;
        protected String[] forecast_day;
        
        /**
         * Resets before polling so nothing from an earlier fetch survives, and resets again on
         * failure so a half-parsed response is wiped. Afterwards the fields hold either what one
         * successful poll set or the defaults. monitor relies on this when it republishes after
         * the timeout.
         */
        public boolean update() {
            /* Reset variables. */
            reset();
            
            if (poll()) {
                return true;
            }
            reset();
            return false;
        }
        
        /**
         * Reallocates every forecast array at numOfForecasts length. String entries start null,
         * which the getters report as "unknown". Flag entries are set to Category.UNKNOWN
         * explicitly because a new int array holds 0, which means NONE.
         */
        private void reset() {
            location = UNKNOWN;
            date = UNKNOWN;
            condition = UNKNOWN;
            condition_img = UNKNOWN_IMG;
            condition_flags = Category.UNKNOWN;
            temp_c = UNKNOWN;
            temp_f = UNKNOWN;
            humidity = UNKNOWN;
            pressure = UNKNOWN;
            wind_speed = UNKNOWN;
            wind_dir = UNKNOWN;
        
            forecast_condition = new String[numOfForecasts];
            forecast_condition_img = new String[numOfForecasts];
            forecast_condition_flags = new int[numOfForecasts];
            for (int i = 0; i < numOfForecasts; i++) {
                forecast_condition_flags[i] = Category.UNKNOWN;
            }
            forecast_temp_low_c = new String[numOfForecasts];
            forecast_temp_low_f = new String[numOfForecasts];
            forecast_temp_high_c = new String[numOfForecasts];
            forecast_temp_high_f = new String[numOfForecasts];
            forecast_day = new String[numOfForecasts];
        }
        
        protected abstract boolean poll();
        protected abstract void changeLocation(String location) throws Exception;
        
        /**
         * An empty string is reported as "unknown", so blank attributes look the same as missing
         * ones.
         */
        public String getLocation() {
            return location.equals("") ? UNKNOWN : location;
        }
        public String getDate() {
            return date.equals("") ? UNKNOWN : date;
        }
        public String getCondition() {
            return condition.equals("") ? UNKNOWN : condition;
        }
        public String getConditionImg() {
            return condition_img;
        }
        public int getConditionFlags() {
            return condition_flags;
        }
        public String getTempC() {
            return temp_c.equals("") ? UNKNOWN : temp_c;
        }
        public String getTempF() {
            return temp_f.equals("") ? UNKNOWN : temp_f;
        }
        public String getHumidity() {
            return humidity.equals("") ? UNKNOWN : humidity;
        }
        public String getPressure() {
            return pressure.equals("") ? UNKNOWN : pressure;
        }
        public String getWindSpeed() {
            return wind_speed.equals("") ? UNKNOWN : wind_speed;
        }
        public String getWindDir() {
            return wind_dir.equals("") ? UNKNOWN : wind_dir;
        }
        public String getForecastCondition(int day) {
            // The index is checked against numOfForecasts. The catch also covers arrays shorter
            // than that, which a subclass can produce by reallocating them. Null entries,
            // out-of-range days and such short arrays all return "unknown".
            if (day >= numOfForecasts) {
                return UNKNOWN;
            }
            try {
                String val = forecast_condition[day];
                if (val == null) {
                    return UNKNOWN;
                }
                return val.equals("") ? UNKNOWN : val;
            }
            catch (Exception ex) {
                return UNKNOWN;
            }
        }
        public String getForecastConditionImg(int day) {
            // Falls back to the placeholder image rather than "unknown", so the GUI always
            // receives a file name.
            if (day >= numOfForecasts) {
                return UNKNOWN_IMG;
            }
            try {
                String val = forecast_condition_img[day];
                if (val == null) {
                    return UNKNOWN_IMG;
                }
                return val;
            }
            catch (Exception ex) {
                return UNKNOWN_IMG;
            }
        }
        public int getForecastConditionFlags(int day) {
            // Entries are primitive ints, so only out-of-range days fall back to Category.UNKNOWN.
            if (day >= numOfForecasts) {
                return Category.UNKNOWN;
            }
            try {
                return forecast_condition_flags[day];
            }
            catch (Exception ex) {
                return Category.UNKNOWN;
            }
        }
        public String getForecastTempLowC(int day) {
            if (day >= numOfForecasts) {
                return UNKNOWN;
            }
            try {
                String val = forecast_temp_low_c[day];
                if (val == null) {
                    return UNKNOWN;
                }
                return val.equals("") ? UNKNOWN : val;
            }
            catch (Exception ex) {
                return UNKNOWN;
            }
        }
        public String getForecastTempLowF(int day) {
            if (day >= numOfForecasts) {
                return UNKNOWN;
            }
            try {
                String val = forecast_temp_low_f[day];
                if (val == null) {
                    return UNKNOWN;
                }
                return val.equals("") ? UNKNOWN : val;
            }
            catch (Exception ex) {
                return UNKNOWN;
            }
        }
        public String getForecastTempHighC(int day) {
            if (day >= numOfForecasts) {
                return UNKNOWN;
            }
            try {
                String val = forecast_temp_high_c[day];
                if (val == null) {
                    return UNKNOWN;
                }
                return val.equals("") ? UNKNOWN : val;
            }
            catch (Exception ex) {
                return UNKNOWN;
            }
        }
        public String getForecastTempHighF(int day) {
            if (day >= numOfForecasts) {
                return UNKNOWN;
            }
            try {
                String val = forecast_temp_high_f[day];
                if (val == null) {
                    return UNKNOWN;
                }
                return val.equals("") ? UNKNOWN : val;
            }
            catch (Exception ex) {
                return UNKNOWN;
            }
        }
        public String getForecastDay(int day) {
            if (day >= numOfForecasts) {
                return UNKNOWN;
            }
            try {
                String val = forecast_day[day];
                if (val == null) {
                    return UNKNOWN;
                }
                return val.equals("") ? UNKNOWN : val;
            }
            catch (Exception ex) {
                return UNKNOWN;
            }
        }
        
    }
    
    /**
     * JSON provider that requests current conditions and the forecast in one call. The key is
     * mandatory, and a missing location falls back to "<latitude>,<longitude>" from Configuration.
     * It sets no condition image, flags, pressure or wind values, so those keep their defaults.
     */
    private class WUnderground extends Provider {
    
        private final SimpleDateFormat sourceDateFormat;
        private final String key;
        
        protected WUnderground(final String key, String location) throws Exception {
            if (key == null || key.equals("")) {
                throw new Exception("option 'key' must be provided");
            }
            this.key = key;
            if (location == null || location.equals("")) {
                location = Configuration.Latitude + "," + Configuration.Longitude;
            }
            url = new URL("http://api.wunderground.com/api/" + key + "/conditions/forecast/q/" + location + ".json");
            Logger.log(Logger.Mode.VERBOSE, "WUnderground - URL set to: " + url, serverName);
            
            // Three forecast days are published even when the response has fewer, and the getters
            // report the missing ones as "unknown".
            numOfForecasts = 3;
            
            // Parses RFC 822 style timestamps with an English locale, so day and month names match
            // whatever the default locale is.
            sourceDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);
        }
        
        protected void changeLocation(final String location) throws Exception {
            // Only the URL changes. The key from the constructor is reused, and the new data
            // arrives on the next poll.
            url = new URL("http://api.wunderground.com/api/" + key + "/conditions/forecast/q/" + location + ".json");
            Logger.log(Logger.Mode.VERBOSE, "WUnderground - URL set to: " + url, serverName);
        }
        
        public boolean poll() {
            try {
                HttpResponse httpResp = util.httpGet(url, null, null);
                // A non-200 response, a missing JSON field or an unparsable date ends in the catch
                // and returns false.
                if (httpResp.code != 200) {
                    return false;
                }
                
                JSONObject content = new JSONObject(httpResp.content);
                
                /* Getting JSON flags. */
                JSONObject response_features = content.getJSONObject("response").getJSONObject("features");
                // These counts decide whether the current and forecast sections are read at all,
                // so a response carrying only one section still succeeds.
                int conditionsNum = response_features.getInt("conditions");
                int forecastNum = response_features.getInt("forecast");
                
                if (conditionsNum > 0) {
                    JSONObject current_observation = content.getJSONObject("current_observation");
                    location = current_observation.getJSONObject("display_location").getString("full");
                    String dateStr = current_observation.getString("observation_time_rfc822");
                    Date d = sourceDateFormat.parse(dateStr);
                    date = WXOnline.this.dateFormat.format(d);
                    // Lowercases the text and replaces spaces with underscores, so "Partly Cloudy"
                    // becomes "partly_cloudy".
                    condition = current_observation.getString("weather").toLowerCase().replace(" ", "_");
                    // Rounded to whole degrees, so 21.5 becomes "22".
                    temp_c = Long.toString(Math.round(current_observation.getDouble("temp_c")));
                    temp_f = Long.toString(Math.round(current_observation.getDouble("temp_f")));
                    // Strips the percent sign, so "65%" becomes "65", because uiSet adds its own.
                    humidity = current_observation.getString("relative_humidity").replace("%", "");
                }
                
                if (forecastNum > 0) {
                    JSONObject simpleforecast = content.getJSONObject("forecast").getJSONObject("simpleforecast");
                    
                    JSONArray forecastday = simpleforecast.getJSONArray("forecastday");
                    int num = forecastday.length();
                    
                    // These arrays are replaced at the response's length, while
                    // forecast_condition_flags keeps the size set by reset. The getters tolerate
                    // either length.
                    forecast_condition = new String[num];
                    forecast_condition_img = new String[num];
                    forecast_temp_low_c = new String[num];
                    forecast_temp_low_f = new String[num];
                    forecast_temp_high_c = new String[num];
                    forecast_temp_high_f = new String[num];
                    forecast_day = new String[num];
                    
                    for (int i = 0; i < num; i++) {
                        JSONObject day = forecastday.getJSONObject(i);
                        forecast_condition[i] = day.getString("conditions").toLowerCase().replace(" ", "_");
                        forecast_temp_low_c[i] = day.getJSONObject("low").getString("celsius");
                        forecast_temp_low_f[i] = day.getJSONObject("low").getString("fahrenheit");
                        forecast_temp_high_c[i] = day.getJSONObject("high").getString("celsius");
                        forecast_temp_high_f[i] = day.getJSONObject("high").getString("fahrenheit");
                        // Lowercased so that getDay can match it.
                        forecast_day[i] = day.getJSONObject("date").getString("weekday_short").toLowerCase();
                    }
                }
                
                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }
        
    }
    
    /**
     * XML provider. The location option is required and is placed in the query as given. Readings
     * come from attributes of the channel's elements, and condition codes are looked up in
     * CODE_CONDITION_MAP for the published name, image and category flags. Two forecast days are
     * read.
     */
    private class Yahoo extends Provider {
        
        private final SimpleDateFormat sourceDateFormat;
        
        /**
         * One entry of the code table: the published condition name, the image file and the
         * Category bits.
         */
        private class Condition {
            private final String event;
            private final String image;
            private final int categories;
            
            public Condition(String event, String image, int categories) {
                this.event = event;
                this.image = image;
                this.categories = categories;
            }
        }
        
        /**
         * Keyed by the code attribute as a string. Codes not in the map leave condition, image and
         * flags at their defaults. Codes 23 to 25 map to Category.UNKNOWN, so no category bits are
         * published for them. Some names are shared by several codes, for example 11 and 12.
         */
        private HashMap<String, Condition> CODE_CONDITION_MAP = new HashMap<String, Condition>();
        
        protected Yahoo(final String location) throws Exception {
            if (location == null || location.equals("")) {
                throw new Exception("option 'location' must be provided");
            }
            // Builds the URL before numOfForecasts is set, which is fine because only reset reads
            // that count, and reset runs later inside update.
            changeLocation(location);
            
            numOfForecasts = 2;
            
            // Source format for pubDate, using a 12-hour clock with an AM/PM marker and an English
            // locale.
            sourceDateFormat = new SimpleDateFormat("EEE, d MMM yyyy hh:mm a Z", java.util.Locale.ENGLISH);
            
            CODE_CONDITION_MAP.put("0", new Condition("tornado", "tornado.png", Category.STORM));
            CODE_CONDITION_MAP.put("1", new Condition("tropical_storm", "storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("2", new Condition("hurricane", "storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("3", new Condition("severe_thunderstorms", "storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("4", new Condition("thunderstorms", "storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("5", new Condition("mixed_rain_snow", "snow.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("6", new Condition("mixed_rain_sleet", "snow.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("7", new Condition("mixed_snow_sleet", "snow.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("8", new Condition("freezing_drizzle", "drizzle.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("9", new Condition("drizzle", "drizzle.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("10", new Condition("freezing_rain", "rain.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("11", new Condition("showers", "rain.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("12", new Condition("showers", "rain.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("13", new Condition("snow_flurries", "snow.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("14", new Condition("light_snow_showers", "snow.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("15", new Condition("blowing_snow", "snow.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("16", new Condition("snow", "snow.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("17", new Condition("hail", "hail.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("18", new Condition("sleet", "snow.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("19", new Condition("dust", "dust.png", Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("20", new Condition("foggy", "fog.png", Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("21", new Condition("haze", "haze.png", Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("22", new Condition("smoky", "dust.png", Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("23", new Condition("blustery", "windy.png", Category.UNKNOWN));
            CODE_CONDITION_MAP.put("24", new Condition("windy", "windy.png", Category.UNKNOWN));
            CODE_CONDITION_MAP.put("25", new Condition("cold", "icy.png", Category.UNKNOWN));
            CODE_CONDITION_MAP.put("26", new Condition("cloudy", "cloudy.png", Category.NONE));
            CODE_CONDITION_MAP.put("27", new Condition("mostly_cloudy_night", "cloudy.png", Category.NONE));
            CODE_CONDITION_MAP.put("28", new Condition("mostly_cloudy_day", "cloudy.png", Category.NONE));
            CODE_CONDITION_MAP.put("29", new Condition("partly_cloudy_night", "partly_cloudy.png", Category.PARTLY_CLOUDY));
            CODE_CONDITION_MAP.put("30", new Condition("partly_cloudy_day", "partly_cloudy.png", Category.PARTLY_CLOUDY));
            CODE_CONDITION_MAP.put("31", new Condition("clear_night", "sunny.png", Category.CLEAR));
            CODE_CONDITION_MAP.put("32", new Condition("sunny", "sunny.png", Category.CLEAR));
            CODE_CONDITION_MAP.put("33", new Condition("fair_night", "partly_cloudy.png", Category.PARTLY_CLOUDY));
            CODE_CONDITION_MAP.put("34", new Condition("fair_day", "partly_cloudy.png", Category.PARTLY_CLOUDY));
            CODE_CONDITION_MAP.put("35", new Condition("mixed_rain_hail", "hail.png", Category.PRECIPITATION));
            CODE_CONDITION_MAP.put("36", new Condition("hot", "sunny.png", Category.CLEAR));
            CODE_CONDITION_MAP.put("37", new Condition("isolated_thunderstorms", "chance_of_storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("38", new Condition("scattered_thunderstorms", "chance_of_storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("39", new Condition("scattered_thunderstorms", "chance_of_storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("40", new Condition("scattered_showers", "chance_of_rain.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("41", new Condition("heavy_snow", "snow.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("42", new Condition("scattered_snow_showers", "chance_of_snow.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("43", new Condition("heavy_snow", "snow.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("44", new Condition("partly_cloudy", "partly_cloudy.png", Category.PARTLY_CLOUDY));
            CODE_CONDITION_MAP.put("45", new Condition("thundershowers", "storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("46", new Condition("snow_showers", "snow.png", Category.PRECIPITATION | Category.LOW_VISIBILITY));
            CODE_CONDITION_MAP.put("47", new Condition("isolated_thundershowers", "chance_of_storm.png", Category.STORM | Category.PRECIPITATION | Category.LOW_VISIBILITY));
        }
        
        protected void changeLocation(final String location) throws Exception {
            url = new URL("https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%3D%22" + location + "%22&format=xml");
            Logger.log(Logger.Mode.VERBOSE, "Yahoo - URL set to: " + url, serverName);
        }
        
        /**
         * Any exception, such as a missing element, a missing attribute or a non-numeric
         * temperature, returns false, and update then resets the fields.
         */
        protected boolean poll() {
            try {
                HttpResponse httpResp = util.httpGet(url, null, null);
                if (httpResp == null || httpResp.code != 200) {
                    return false;
                }
                XMLElement top = new XMLElement(httpResp.content);
                XMLElement channel = top.getXMLElement("results").getXMLElement("channel");
                XMLElement yweather_location = channel.getXMLElement("yweather:location");
                String city = yweather_location.getAttribute("city");
                String region = yweather_location.getAttribute("region");
                String country = yweather_location.getAttribute("country");
                XMLElement yweather_units = channel.getXMLElement("yweather:units");
                String speedUnit = yweather_units.getAttribute("speed");
                XMLElement yweather_wind = channel.getXMLElement("yweather:wind");
                String speedStr = yweather_wind.getAttribute("speed");
                
                // Keeps the speed as given for "kph" and treats any other unit as mph.
                if (speedUnit.equals("kph")) {
                    wind_speed = speedStr;
                }
                else {
                    /* Convert from mph to kph. */
                    try {
                        // The compound multiply narrows back to int and truncates: 10 mph gives
                        // 16.0934, stored as 16. A non-integer speed string leaves wind_speed at
                        // "unknown".
                        int speed = Integer.parseInt(speedStr);
                        speed *= 1.60934;
                        wind_speed = Integer.toString(speed);
                    }
                    catch (NumberFormatException ex) {
                        /* nop */
                    }
                }
                wind_dir = yweather_wind.getAttribute("direction");
                
                // The three attributes are joined with ", "; an empty attribute still leaves its
                // separator.
                location = city + ", " + region + ", " + country;
                
                humidity = channel.getXMLElement("yweather:atmosphere").getAttribute("humidity");
                pressure = channel.getXMLElement("yweather:atmosphere").getAttribute("pressure");
                /* Convert millibar readings to inches of mercury. */
                try {
                    double p = Double.parseDouble(pressure);
                    // Readings above 100 are taken as millibar and converted to inches of mercury,
                    // rounded to two decimals. For example, 1015.9 gives 101590 / 33.86389 ≈
                    // 2999.95, which rounds to 3000 and divides by 100 to give "30.0". Smaller
                    // values and unparsable text are kept as received.
                    if (p > 100) { // Value is in millibar.
                        pressure = Double.toString((double)Math.round((p * 100) / 33.86389) / 100);
                    }
                }
                catch (Exception ex) {
                    /* nop */
                }
                
                XMLElement item = channel.getXMLElement("item");
                
                String dateStr = item.getXMLElement("pubDate").content;
                Date d = sourceDateFormat.parse(dateStr);
                // Reformatted through the shared output format.
                date = WXOnline.this.dateFormat.format(d);
                
                XMLElement yweather_condition = item.getXMLElement("yweather:condition");
                String code = yweather_condition.getAttribute("code");
                Condition cond = CODE_CONDITION_MAP.get(code);
                // An unknown code skips these assignments and leaves the reset defaults.
                if (cond != null) {
                    condition = cond.event;
                    condition_img = cond.image;
                    condition_flags = cond.categories;
                }
                // temp is treated as Fahrenheit, and Celsius is derived as round((F - 32) * 5 /
                // 9). For example, 75 gives 43 * 5 = 215, 215 / 9 ≈ 23.89, which rounds to "24".
                // The float literal 9f stops the division from truncating first.
                temp_f = yweather_condition.getAttribute("temp");
                temp_c = Integer.toString(Math.round((Integer.parseInt(temp_f) - 32)*5/9f));
                
                // The i-th forecast is the i-th occurrence of the tag, so element order in the
                // response sets the day order.
                for (int i = 0; i < numOfForecasts; i++) {
                    // Forecast.
                    XMLElement yweather_forecast = item.getXMLElement("yweather:forecast", i);
                    String foreCode = yweather_forecast.getAttribute("code");
                    Condition foreCond = CODE_CONDITION_MAP.get(foreCode);
                    if (foreCond != null) {
                        forecast_condition[i] = foreCond.event;
                        forecast_condition_img[i] = foreCond.image;
                        forecast_condition_flags[i] = foreCond.categories;
                    }
                    // Forecast temperatures go through the same Fahrenheit-to-Celsius rounding as
                    // the current one.
                    forecast_temp_low_f[i] = yweather_forecast.getAttribute("low");
                    forecast_temp_high_f[i] = yweather_forecast.getAttribute("high");
                    forecast_temp_low_c[i] = Integer.toString(Math.round((Integer.parseInt(forecast_temp_low_f[i]) - 32)*5/9f));
                    forecast_temp_high_c[i] = Integer.toString(Math.round((Integer.parseInt(forecast_temp_high_f[i]) - 32)*5/9f));
                    forecast_day[i] = yweather_forecast.getAttribute("day").toLowerCase();
                }
                
                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }
        
    }
    
    /**
     * Minimal XML reader built on plain string search. An element holds the text between its tags
     * and the raw attribute text of its opening tag.
     */
    private class XMLElement {
        
        public final String content;
        public final String attributes;
        
        /**
         * Wraps a whole document. attributes is null, so calling getAttribute on this element
         * throws NullPointerException.
         */
        public XMLElement(String content) {
            this.content = content;
            this.attributes = null;
        }
        
        public XMLElement(String content, String attributes) {
            this.content = content;
            this.attributes = attributes;
        }
        
        public XMLElement getXMLElement(String tag) {
            return getXMLElement(tag, 0);
        }
        
        /**
         * Finds the index-th "<tag" in this element's content, each new search starting just past
         * the previous "<tag". A tag ending in "/>" gives an element with null content; otherwise
         * the content runs to the next "</tag" and is trimmed. The attribute text is whatever lies
         * between the tag name and the closing '>', trimmed, and becomes null when empty.
         */
        public XMLElement getXMLElement(String tag, int index) {
            String elemContent = null;
            int openTagStart = content.indexOf("<" + tag);
            for (int i = 0; i < index; i++) {
                openTagStart = content.indexOf("<" + tag, openTagStart + tag.length() + 1);
            }
            int openTagEnd = content.indexOf('>', openTagStart);
            String elemAttributes;
            /* If single tag. */
            if (content.charAt(openTagEnd - 1) == '/') {
                elemAttributes = content.substring(openTagStart + tag.length() + 1, openTagEnd - 1).trim();
            }
            else {
                elemAttributes = content.substring(openTagStart + tag.length() + 1, openTagEnd).trim();
                int closeTagStart = content.indexOf("</" + tag, openTagEnd);
                elemContent = content.substring(openTagEnd + 1, closeTagStart).trim();
            }
            // The empty-to-null mapping means getAttribute on an element without attributes
            // throws, and the caller's catch reports that as a failed poll.
            return new XMLElement(elemContent, elemAttributes.length() > 0 ? elemAttributes : null);
        }
        
        /**
         * Returns the quoted value that follows name=". With attributes speed="7" direction="180",
         * getAttribute("direction") returns "180".
         */
        public String getAttribute(String name) {
            String prefix = name + "=\"";
            int attrStart = attributes.indexOf(prefix) + prefix.length();
            int attrEnd = attributes.indexOf('"', attrStart);
            return attributes.substring(attrStart, attrEnd);
        }
        
    }
    
}
