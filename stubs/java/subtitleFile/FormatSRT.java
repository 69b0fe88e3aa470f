// Stand-in for the "subtitleFile" subtitle library, which is not served: a small SRT reader.
// Blocks are separated by blank lines: a number, "hh:mm:ss,mmm --> hh:mm:ss,mmm", then the text.
package subtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatSRT {

	private static final Pattern TIMES = Pattern.compile(
			"(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})");

	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
		TimedTextObject tto = new TimedTextObject();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		Caption caption = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.replace("\uFEFF", "").trim();
			Matcher m = TIMES.matcher(line);
			if (m.find()) {
				caption = new Caption();
				caption.start = new Time(ms(m, 1));
				caption.end = new Time(ms(m, 5));
				int key = caption.start.getMseconds();
				while (tto.captions.containsKey(key)) {
					key++;
				}
				tto.captions.put(key, caption);
			} else if (line.isEmpty()) {
				caption = null;
			} else if (caption != null) {
				caption.content += (caption.content.isEmpty() ? "" : "<br />") + line;
			}
		}
		return tto;
	}

	private static int ms(Matcher m, int group) {
		String millis = (m.group(group + 3) + "00").substring(0, 3);
		return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
				+ Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(millis);
	}
}
