// Stand-in for the "subtitleFile" subtitle library, which is not served: a time in a subtitle file.
package subtitleFile;

public class Time {

	private final int mseconds;

	Time(int mseconds) {
		this.mseconds = mseconds;
	}

	public int getMseconds() {
		return mseconds;
	}
}
