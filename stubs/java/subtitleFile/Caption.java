// Stand-in for the "subtitleFile" subtitle library, which is not served: one caption.
package subtitleFile;

public class Caption {

	public Time start;
	public Time end;
	/** the caption's lines, joined by <br /> */
	public String content = "";
}
