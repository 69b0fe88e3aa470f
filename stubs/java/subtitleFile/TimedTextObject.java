// Stand-in for the "subtitleFile" subtitle library, which is not served: a parsed subtitle file.
package subtitleFile;

import java.util.TreeMap;

public class TimedTextObject {

	/** captions by start time in ms */
	public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
}
