/*
 * Polls one or more calendars through the Calendar API and publishes, for each calendar, the
 * summaries of the events running right now as a single semicolon-joined IO value. init must
 * succeed before loop is called: it loads the client secrets from the classpath, reads the
 * calendar list and poll interval, authorizes (from a stored credential or a one-time code),
 * builds the shared `cal` service and runs a first poll. loop then repeats poll and sleeps, and
 * end marks the connection offline.
 */
package drivers.googlecal;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.raldabex.driverBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Driver extends driverBase {
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	
	private static final String APPLICATION_NAME = "RALDABEX - Google Calendar driver";
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

	/**
	 * Read-only scope: the driver only lists events and never changes a calendar.
	 */
	private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/calendar.readonly");
	/**
	 * Used both as the classpath folder of client_secret.json and as the root of the on-disk
	 * credential store.
	 */
	private static final String DATA_DIR = "google-calendar/";

	private String name;
	private Calendar cal;
	private List<String> calendars;
	/**
	 * Milliseconds; this default stays when "pollinterval" is missing or not an integer.
	 */
	private long pollInterval = 10000;

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		
		this.name = name;
		
		InputStream in;
		GoogleClientSecrets clientSecrets;
		try {
			in = this.getClass().getResourceAsStream("/" + DATA_DIR + "client_secret.json");
			if (in == null) {
				errorLog("File '" + DATA_DIR + "client_secret.json' missing");
				return false;
			}
			try (InputStreamReader reader = new InputStreamReader(in)) {
				clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, reader);
			}
		} catch (Exception e) {
			errorLog("Error loading file '" + DATA_DIR + "client_secret.json': " + e);
			return false;
		}

		String cals = config.get("calendars");
		if (cals == null || cals.isEmpty())
			cals = "primary";
		// Calendar IDs are separated by ';', e.g. "a;b" gives two calendars, each polled in order.
		calendars = Arrays.asList(cals.split(";"));
		try {
			// The config value is in seconds, e.g. "30" becomes 30000 ms; a null or non-numeric
			// value throws and is ignored.
			pollInterval = Integer.parseInt(config.get("pollinterval")) * 1000; 
		} catch (Exception e) {
		}
		
		try {
			NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
			// Each driver instance keeps its own credential under google-calendar/<name>/.
			FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(new File(DATA_DIR + name + "/"));
			GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
					httpTransport, JSON_FACTORY, clientSecrets, SCOPES).setDataStoreFactory(dataStoreFactory).setAccessType("offline").build();
			
			Credential credential = flow.loadCredential("user");
			// A new authorization is needed when nothing is stored, or when there is no refresh
			// token and the access token has 60 seconds or less left.
			if (credential == null || (credential.getRefreshToken() == null && credential.getExpiresInSeconds() <= 60)) {
				String code = config.get("code");
				if (code == null || code.isEmpty()) {	
					// Without a code, the authorization URL is logged and written to the "auth"
					// point, and init fails so the user can supply the code and start again.
					AuthorizationCodeRequestUrl authorizationUrl = flow.newAuthorizationUrl().setRedirectUri("urn:ietf:wg:oauth:2.0:oob");
					messageLog("Go to '" + authorizationUrl.toString() + "', grant access and copy the obtained code "
							+ "in the 'code' parameter of the driver options");
					ioWrite("auth", authorizationUrl.toString());
					return false;
				}
		
				TokenResponse response = flow.newTokenRequest(code).setRedirectUri("urn:ietf:wg:oauth:2.0:oob").execute();
				// Stored under the key "user", so the next init finds it through loadCredential
				// and skips the code.
				credential = flow.createAndStoreCredential(response, "user");
			}
			
			cal = new Calendar.Builder(httpTransport, JSON_FACTORY, credential).setApplicationName(APPLICATION_NAME).build();
		} catch (Exception e) {
			errorLog("Authorization error: " + e);
			return false;
		}
		
		try {
			// The first poll checks that the credential really works before the connection is
			// reported online.
			poll();
		} catch (Exception e) {
			errorLog("Polling error: " + e);
			return false;
		}
		
		ioWrite("connection", "online");
		
		return true;
	}
	
	public boolean loop() {
		try {
			poll();
		} catch (Exception e) {
			errorLog("Error in loop: " + e);
			return false;
		} finally {
			// The sleep runs in finally, so even a failed poll waits a full interval before loop
			// returns false.
			sleep(pollInterval);
		}

		return true;
	}

	private void poll() throws IOException {
		long ts = System.currentTimeMillis();
		// The window is [now, now+1s]: the API returns events that end after now and start before
		// now+1s, i.e. those in progress.
		DateTime startMax = new DateTime(ts + 1000); 
		DateTime endMin = new DateTime(ts);
		for (String calendarId : calendars) {
			// Recurring events are expanded into single instances so an occurrence in progress is
			// matched.
			Events events = cal.events().list(calendarId).setTimeMax(startMax).setTimeMin(endMin).setSingleEvents(true).execute();
			// The IO point name comes from the calendar title, e.g. "Work Shifts" becomes
			// "work-shifts".
			String calendarName = events.getSummary().toLowerCase().replace(' ', '-');
			
			List<Event> items = events.getItems();
			StringBuilder summaries = new StringBuilder();
			for (Event event : items) {
				if(summaries.length() != 0)
					summaries.append(';');
				
				// Semicolons are removed from titles so they cannot be mistaken for the separator;
				// with no events the point is set to "".
				String sum = event.getSummary().replace(";", "");
				summaries.append(sum);
			}
			
			ioWrite(calendarName, summaries.toString());
		}
	}

	public boolean end() {
		ioWrite("connection", "offline");
		return true;
	}

	@Override
	protected void messageLog(String message) {
		super.messageLog(message + " [" + name + "]");
	}
	
	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}
}
