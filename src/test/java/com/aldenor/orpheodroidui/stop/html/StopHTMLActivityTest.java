/*
 * Checks the HTML stop screen. Stop 1 renders its own text as HTML data over a background image,
 * and stop 6 loads its URL. The WebView background follows the stop's colour property, given
 * either as hex or as a colour name. Each test reads the tour saved just before it opens the
 * screen.
 */
package com.aldenor.orpheodroidui.stop.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ImageView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopHTMLActivityTest {

	@Before
	public void setUp() throws Exception {
		StopFixture.saveTour();
	}

	@Test
	public void showsTheStopsTextOrItsUrl() throws Exception {
		StopHTMLActivity screen = StopFixture.open(StopHTMLActivity.class, 1);
		assertEquals("News", StopFixture.title(screen));
		WebView webView = (WebView) screen.findViewById(R.id.stop_html_webview);
		// The text is passed through loadDataWithBaseURL and checked by containment, so markup
		// placed around the body does not break the test.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<body><h1>News</h1><p>Welcome.</p></body>"));
		assertNotNull(((ImageView) screen.findViewById(R.id.stop_html_background_imageview)).getDrawable());
		StopHTMLActivity page = StopFixture.open(StopHTMLActivity.class, 6);
		assertEquals("http://localhost:8080/", shadowOf((WebView) page.findViewById(R.id.stop_html_webview)).getLastLoadedUrl());
	}

	@Test
	public void theBackgroundColourMayBeHexOrNamed() throws Exception {
		for (String colour : new String[] {"#336699", "red"}) {
			// The sample tour's colour property holds -1; each loop run edits a fresh copy of the
			// sample, so the second colour does not build on the first.
			StopFixture.saveTour(StopFixture.sampleTour().replace(">-1</Property>", ">" + colour + "</Property>"));
			StopHTMLActivity screen = StopFixture.open(StopHTMLActivity.class, 1);
			// Both forms must give the value Color.parseColor returns, e.g. "#336699" as hex and
			// "red" by name.
			assertEquals(Color.parseColor(colour), shadowOf((WebView) screen.findViewById(R.id.stop_html_webview)).getBackgroundColor());
		}
	}
}
