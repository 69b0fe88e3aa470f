package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.DLState;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * A tour with one stop of each kind of screen, saved as the download leaves it: the tour, and a
 * file and a source record for each source (pictures for .png, a few bytes for media).
 */
public class StopFixture {

	public static final String SERVER = "http://localhost:8080/";

	private static String asset(String id, String... sources) {
		StringBuilder s = new StringBuilder("<Asset id='" + id + "'>");
		for (String source : sources) {
			String[] partUri = source.split("=");
			s.append("<Source part='" + partUri[0] + "' uri='" + SERVER + "files/" + partUri[1] + "'/>");
		}
		return s + "</Asset>";
	}

	private static String stop(String id, String view, String title, String properties, String refs) {
		StringBuilder s = new StringBuilder("<Stop id='" + id + "' view='" + view + "'><Title>" + title + "</Title><PropertySet>");
		for (String p : properties.split("\\|")) {
			if (!p.isEmpty()) {
				s.append("<Property name='" + p.substring(0, p.indexOf('=')) + "'>" + p.substring(p.indexOf('=') + 1) + "</Property>");
			}
		}
		s.append("</PropertySet>");
		for (String ref : refs.split(" ")) {
			if (!ref.isEmpty()) {
				s.append("<AssetRef id='" + ref.split("=")[1] + "' usage='" + ref.split("=")[0] + "'/>");
			}
		}
		return s + "</Stop>";
	}

	public static final String TOUR = "<Tour id='t'>"
			+ stop("html", "Poi HTML", "Hall", "keycode=12|poi_display_keycode=true|description=&lt;p&gt;Welcome&lt;/p&gt;", "background_image=bg")
			+ stop("quiz", "Poi QUIZZ (Texts)", "Quiz", "quizz_question_text=Which colour?|quizz_answer_index=2|quizz_proposition_text_1=Red|"
					+ "quizz_proposition_text_2=Blue|quizz_answer_text=Blue it is|quizz_answer_message=Right!",
					"quizz_question_image=img1 quizz_question_audio=snd quizz_answer_image=img2")
			+ stop("quizimg", "Poi QUIZZ (Images)", "Pictures", "quizz_question_text=Which one?|quizz_answer_index=1",
					"quizz_proposition_image_1=img1 quizz_proposition_image_2=img2")
			+ stop("flip", "poi flip images", "Flip", "", "image=img1 image=img2")
			+ stop("slide", "Poi SLIDESHOW", "Slides", "", "image=img1 image=img2")
			+ stop("audio", "Poi AUDIO", "Song", "description=Lyrics", "audio_media=snd image=img1 image=img2")
			+ stop("video", "Poi VIDEO", "Film", "", "video_media=vid")
			+ stop("sync", "Poi AUDIO", "Sync", "audio_synchro_ntp_server=localhost:1|audio_synchro_url_start_video=SYNCHRO_URL", "audio_media=snd")
			+ stop("yt", "Poi YOUTUBE", "Clip", "youtube_url=https://youtu.be/abc123", "background_image=bg")
			+ stop("360", "Poi 360", "Round", "", "360=pano") + stop("kr", "Poi KRPANO", "Tower", "", "krpano=pano")
			+ stop("stream", "Poi VIDEO", "Stream", "youtube_url=https://www.youtube.com/watch?v=xyz", "")
			+ stop("ar", "ar_stop", "Cave", "", "context_ar=ctx images_context=img2 images_context=img1")
			+ asset("bg", "image=bg.png") + asset("img1", "image=one.png").replace("</Asset>",
					"<PropertySet><Property name='image_title'>Front</Property></PropertySet></Asset>") + asset("img2", "image=two.png")
			+ asset("snd", "audio=song.mp3") + asset("vid", "video=film.mp4") + asset("pano", "zip=pano.zip")
			+ asset("ctx", "vignette=vignette.png", "audio=intro.mp3").replace("</Asset>",
					"<Content part='context'><Data><![CDATA[<b>Caves</b> of old]]></Data></Content></Asset>")
			+ "</Tour>";

	public static void saveTour() throws Exception {
		saveTour(TOUR);
	}

	/**
	 * Saves the tour and its sources, and lets the MediaPlayer play any file for 60 s.
	 */
	public static void saveTour(String xml) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DataFilesPersistence persistence = new DataFilesPersistence(context);
		persistence.saveServerURI(SERVER);
		Tour tour = new Persister().read(Tour.class, new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
		persistence.saveTour(tour, null);
		for (Asset asset : tour.getAssetList()) {
			for (Source source : asset.getSourceList()) {
				String name = source.getUri().substring(source.getUri().lastIndexOf('/') + 1);
				File file = new File(context.getFilesDir(), "assets/" + name);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				if (name.endsWith(".png")) {
					Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
				} else {
					out.write(name.getBytes("UTF-8"));
				}
				out.close();
				persistence.saveSource(new SourceDB(source.getUri(), name, file.getPath(), file.length(), DLState.DOWNLOADED), null);
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	public static Intent intent(Class<? extends Activity> screen, String stopId) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("tour", "t").putExtra("stop", stopId);
	}

	public static <T extends Activity> T open(Class<T> screen, String stopId) {
		return Robolectric.buildActivity(screen, intent(screen, stopId)).setup().get();
	}

	public static String title(Activity screen) {
		return ((TextView) screen.getWindow().getDecorView().findViewById(R.id.actionbar_custom_view_title)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
