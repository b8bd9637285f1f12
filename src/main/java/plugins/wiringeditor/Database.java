package plugins.wiringeditor;

import java.util.Vector;

public class Database {
	// splits s at each sep; a doubled sep stands for a literal sep (the inverse of InputScheduler.toDBString)
	public static Vector<String> split(String s, char sep) {
		Vector<String> parts = new Vector<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == sep && i + 1 < s.length() && s.charAt(i + 1) == sep) {
				sb.append(sep);
				i++;
			} else if (c == sep) {
				parts.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		parts.add(sb.toString());
		return parts;
	}
}
