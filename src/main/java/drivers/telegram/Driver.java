/*
 * Connects a Telegram bot to the host: loop long-polls for updates, moves the offset past each
 * update id, and forwards messages from allowed senders as "message.json" and "message.<id>"
 * values. When a password is set, a sender becomes authorized by sending it; authorized ids live
 * in a per-server properties file, and disabled users sit under a "-" prefixed key. command sends
 * messages to one chat or to every enabled user, with optional HTML mode, reply id and keyboard,
 * and also changes the password, token and enabled state. loop and command share the users table
 * and synchronize on it, and the file is reloaded only when its modification time changes.
 */
package drivers.telegram;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;

import drivers.telegram.requests.SendMessageRequest;
import drivers.telegram.types.Message;
import drivers.telegram.types.ReplyKeyboardMarkup;
import drivers.telegram.types.Update;
import drivers.telegram.types.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class Driver extends driverBase
{
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;

	/**
	 * Long-poll wait for pollUpdates; the read timeout below applies to getBotName and
	 * sendRequest.
	 */
	private static final int POLLING_TIMEOUT_SECONDS = 30;
	private static final int READ_TIMEOUT_MILLIS = 10000;
	
	/**
	 * Chooses the temporary file prefix and whether the users file is deleted before the rename in
	 * usersFileSave.
	 */
	public final static boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf(("windows")) != -1;
	
	/**
	 * Static maps keyed by server name, so a password or token set through command outlives this
	 * instance and overrides config in a later init with the same name.
	 */
	private static Properties passwords = new Properties();
	private static Properties tokens = new Properties();

	private String serverName = null;
	private Boolean online = null;
	private String token = null;
	private String password = null;
	private TelegramBot telegram = null;
	/**
	 * Next update id to request; null until the first update arrives.
	 */
	private Integer offset = null;

	/**
	 * Maps the user id, as a decimal string, to the full name; a disabled user is stored under "-"
	 * + id instead.
	 */
	private Properties users = new Properties();
	private File usersFile = null;
	/**
	 * -1 never matches a real timestamp, so it forces the next usersFileCheckLoad to read the
	 * file.
	 */
	private long usersFileLastModified = -1;

	@Override
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		serverName = name;

		token = config.get("token");
		// A token stored by an earlier command wins over the configured one.
		if (tokens.containsKey(serverName)) {
			token = tokens.getProperty(serverName);
		} else {
			token = config.get("token");
		}

		if (passwords.containsKey(serverName)) {
			password = passwords.getProperty(serverName);
		} else {
			password = config.get("password");
		}

		// For example, server "Home" uses "telegram-home.ini" in the working directory.
		usersFile = new File("telegram-" + serverName.toLowerCase() + ".ini");
		if (password != null) usersFileCheckLoad();

		return true;
	}

	@Override
	public boolean loop() {
		try {
			List<Update> updates;
			
			if (token != null) {
				// The first call with a token only creates the bot and reports it online; polling
				// starts on the next call.
				if (telegram == null) {
					// Initialise Telegram
					telegram = new TelegramBot(token);
					String botName = telegram.getBotName(READ_TIMEOUT_MILLIS);
					
					this.ioWrite("connection", "online");
					this.ioWrite("bot", botName);
				} else {
					// Parse messages
					updates = telegram.pollUpdates(offset, null, POLLING_TIMEOUT_SECONDS);
					for (int i = 0; i < updates.size(); i++) {
						Update update = updates.get(i);
						int offsetUpdate = update.getUpdateId();

						// For update ids 41 and 42 the offset ends at 43, so the next poll skips
						// them; the comparison keeps the offset from moving backwards.
						if (offset == null || offsetUpdate >= offset) offset = offsetUpdate + 1;

						Message message = update.getMessage();
						// Updates without a message are skipped, but their ids have already
						// advanced the offset.
						if (message == null) continue;
						String text = message.getText();
						User sender = message.getFrom();
						long id = sender.getId();
						
						if (Configuration.verboseLog) {
							this.messageLog(serverName + ": Message: " + message.toString().replaceAll("[\\t\\n\\r]+"," "));
						}

						// Reloading before each check lets edits to the users file take effect
						// without a restart.
						if (password != null) usersFileCheckLoad();

						// The password message itself is never forwarded: a new sender is added
						// and saved, a known one is only logged, and a sender present under "-" +
						// id stays rejected.
						if ((password != null) && (text != null) && (password.equals(text.trim()))) {
							// If the password is sent and correct, add the sender to the users if necessary
							if (users.containsKey(Long.toString(id))) {
								this.messageLog(serverName + ": User id: " + id + " already authenticated");
							} else if (!users.containsKey("-" + id)) {
								synchronized (users) {
									users.put(Long.toString(id), getUserFullName(sender));
									usersFileSave();															
								}
								this.messageLog(serverName + ": User id: " + id + " authenticated");
							} else {
								this.errorLog(serverName + ": Authentication message rejected from disabled sender id: " + id + " (" + getUserFullName(sender) + ")");
								
							}
						} else if ((password != null) && !users.containsKey(Long.toString(id))) {
							// If a password is set, only accept messages from authorized senders
							if (Configuration.verboseLog) {
								this.errorLog(serverName + ": Message rejected from unauthorized sender id: " + id + " (" + getUserFullName(sender) + ")");
							}
						} else {
							// This branch is reached when no password is set, or when the sender
							// id is an authorized key.
							ioWriteForced("message.json", message.toString());
							
							if (text != null) {
								ioWriteForced("message." + id, message.getText());
							}
						}
					}
				}
			} else {
				// No token
				if ((online != null) && (online)) {
					online = false;
					this.ioWrite("connection", "offline");
				}
				// Without a token the loop only waits, so it does not spin.
				sleep(5000L);
			}
			
			return true;
		} catch(Exception e) {
			this.errorLog (serverName + ": Polling exception: " + e);
			// The bot object is kept, so the next call polls again with the same offset.
			sleep(5000L);
			return false;
		}
	}

	@Override
	public boolean end() {
		// Clearing the bot makes the next loop rebuild it and fetch the bot name again.
		telegram = null;
		this.ioWrite("connection", "offline");
		this.ioWrite("bot", "");

		return true;
	}

	@Override
	public void command(String name, String value) {
        String nameLowerCase = name.toLowerCase();
        String valueTrimmed = value.trim();

        try {
			if (nameLowerCase.startsWith("message.")) {
				// Names look like "message.[html.]<chatId>[.<replyId>]"; "message.html.12345.7"
				// gives HTML mode, chat 12345 and reply to 7, while "message.12345" gives plain
				// text and reply id 0.
				String tokens[] = nameLowerCase.substring(8).split("[.]");
				
				String parseMode, chatId;
				int messageId;
				
				if (tokens[0].equals("html")) {
					parseMode = tokens[0];
					chatId = tokens[1];
					messageId = (tokens.length == 3) ? Integer.parseInt(tokens[2]) : 0;
				} else {
					parseMode = null;
					chatId = tokens[0];
					messageId = (tokens.length == 2) ? Integer.parseInt(tokens[1]) : 0;						
				}
				
				String text;
				ReplyKeyboardMarkup replyKeyboard;
				// A value ending in a bracketed matrix adds a keyboard; "Pick [[Yes,
				// No],[Cancel]]" gives text "Pick" and rows {Yes, No} and {Cancel}.
				int keyboardStartIndex = valueTrimmed.indexOf('[');
				if ((keyboardStartIndex >= 0) && valueTrimmed.endsWith("]")) {
					text = valueTrimmed.substring(0, keyboardStartIndex).trim();
					String[][] keyboard = matrixParser(valueTrimmed.substring(keyboardStartIndex + 1, valueTrimmed.length() - 1));
					replyKeyboard = new ReplyKeyboardMarkup(keyboard, false, true, false);
				} else {
					text = valueTrimmed;
					replyKeyboard = null;
				}
				
				Object r;
				// Broadcast goes to each key without the "-" prefix; each failure is logged and
				// the loop continues, and the reply id is not used.
				if (chatId.equalsIgnoreCase("all")) {
					if (password != null) usersFileCheckLoad();
					Enumeration<Object> e = users.keys();
					while (e.hasMoreElements()) {
						String u = (String) e.nextElement();
						if (!u.startsWith("-")) {
							try {
								r = telegram.sendRequest(new SendMessageRequest(Long.parseLong(u), text, parseMode, false, 0, replyKeyboard), READ_TIMEOUT_MILLIS);

								if (Configuration.verboseLog) {
									this.messageLog(serverName + ": Message sent: " + r.toString().replaceAll("[\\t\\n\\r]+"," "));
								}
							} catch (Exception x) {
								this.errorLog(serverName + ": Message to user id " + u + " not sent: " + x);
							}
						}
					}
				} else {
					// A chat id that is not a number throws here and is reported by the outer
					// catch.
					r = telegram.sendRequest(new SendMessageRequest(Long.parseLong(chatId), text, parseMode, false, messageId, replyKeyboard), READ_TIMEOUT_MILLIS);

					if (Configuration.verboseLog) {
						this.messageLog(serverName + ": Message sent: " + r.toString().replaceAll("[\\t\\n\\r]+"," "));
					}
				}
			} else if (name.equalsIgnoreCase("password")) {
				// Empty values are ignored, so a password cannot be cleared through this command.
				if (value.length() > 0) {
					password = new String(value.trim());
					passwords.put(serverName, password);
				}
			} else if (name.equalsIgnoreCase("token")) {
				if (value.length() > 0) {
					// end drops the current bot, so the next loop connects with the new token.
					end();
					token = new String(value.trim());
					tokens.put(serverName, token);
				}
			} else if (name.equalsIgnoreCase("disable")) {
				// Moves the entry from the id key to the "-" key, keeps the name and saves; an
				// unknown id changes nothing.
				synchronized (users) {
					if (users.containsKey(value)) {
						String userName = users.getProperty(value);
						users.remove(value);
						users.put("-" + value, userName);
						usersFileSave();

						this.messageLog(serverName + ": User id: " + value + " disabled");
					}
				}
			} else if (name.equalsIgnoreCase("enable")) {
				synchronized (users) {
					// Reverses disable: the "-" key is moved back to the plain id.
					if (users.containsKey("-" + value)) {
						String userName = users.getProperty("-" + value);
						users.remove("-" + value);
						users.put(value, userName);
						usersFileSave();

						this.messageLog(serverName + ": User id: " + value + " enabled");
					}
				}
			}
        } catch (Exception e) {
			this.errorLog(serverName + ": Command error [" + name + "] - " + e);
        }
	}

	/**
	 * Adds the space only when both names exist, so first "Ann" with no last name gives "Ann"; an
	 * exception leaves the part built so far.
	 */
	private String getUserFullName(User user) {
		StringBuffer sb = new StringBuffer();
		
		try {
			String first = user.getFirstName();
			String last = user.getLastName();
			
			if (first != null) sb.append(first);
			if ((first != null) && (last != null)) sb.append(" ");
			if (last != null) sb.append(last);
		} catch (Exception e) {
		}
		
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	private void usersFileCheckLoad() {
		try {
			synchronized (users) {
				// lastModified is 0 when the file does not exist, which leads to the clear branch
				// below.
				long t = usersFile.lastModified();
				if (t == usersFileLastModified) return;
				usersFileLastModified = t;
				
				if (t == 0L) {
					users.clear();
					raldabex.messageLog(serverName + ": " + usersFile.getName() + " users file cleared");
				} else {
					try (FileInputStream fis = new FileInputStream(usersFile)) {
						// Clearing before load keeps entries removed from the file out of the
						// table.
						users.clear();
						users.load(fis);
					}
	
					raldabex.messageLog(serverName + ": " + usersFile.getName() + " users file reloaded");
				}
			}
		} catch (Exception e) {
			// Resetting to -1 makes the next check try the read again.
			usersFileLastModified = -1;	// read again at the next check
			raldabex.errorLog(serverName + ": " + usersFile.getName() + " users file not read - " + e);
		}
	}

	private void usersFileSave() throws Exception {
		// Writes to a temporary sibling such as ".~telegram-home.ini" first, so a failed write
		// leaves the old users file in place.
		File tempFile = new File((isWindows ? "_" : ".~") + usersFile.getName());
		synchronized (users) {
			try (FileOutputStream fos = new FileOutputStream(tempFile)) {
				users.store(fos, "Generated by RALDABEX 3.6.1 Build 0125");
				fos.flush();
			} catch (Exception e) {
				// The partial temporary file is removed and the error goes to the caller.
				tempFile.delete();
				throw e;
			}
			// On Windows the target is deleted first so the rename can take its place.
			if (isWindows) usersFile.delete();
			tempFile.renameTo(usersFile);
			usersFile.setWritable(true, false);
			// Recording the new time stops the next check from reloading the file just written.
			usersFileLastModified = usersFile.lastModified();
		}
	}

	@SuppressWarnings("resource")
	private static String[][] matrixParser(String text) {
		int state = 0;
		char c;
		
		Vector<Vector<String>> matrix = new Vector<Vector<String>>();
		Vector<String> row = null;
		StringBuffer item = null;
		
		try {
			for(int i = 0; i < text.length(); i++) {
				c = text.charAt(i);
				switch (c) {
				case '[':
					switch (state) {
					case 0:
						state = 1;
						row = new Vector<String>();
						item = new StringBuffer();
						continue;
					default:
						return null;
					}
				case ',':
					switch (state) {
					case 0:
						continue;
					case 1:
						row.add(item.toString().trim());
						item = new StringBuffer();
						continue;
					default:
						return null;
					}
				case ' ':
					switch (state) {
					case 0:
						continue;
					case 1:
						item.append(c);
						continue;
					default:
						return null;
					}
				case ']':
					switch (state) {
					case 1:
						state = 0;
						row.add(item.toString().trim());
						matrix.add(row);
						continue;
					default:
						return null;
					}
				default:
					item.append(c);
				}
			}

			// Copies the collected rows into a jagged array; a row left open at the end of the
			// text is dropped.
			String[][] ret = new String[matrix.size()][];
			for(int i = 0; i < ret.length; i ++) {
				row = matrix.get(i);
				String[] retr = new String[row.size()];
				for(int j = 0; j < retr.length; j ++) {
					retr[j] =  row.get(j);
				}
				ret[i] = retr;
			}
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
}
