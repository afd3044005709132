/*
 * Tests two background tasks. AssetMetadataTask reads tags from an asset through Robolectric's
 * shadow metadata retriever, and StreamMetadataTask fetches a status page from a local HTTP server
 * and parses it. Task callbacks append to a shared list while the test thread polls it through
 * host.await until the expected entries appear. The server is stopped after each test.
 */
package com.evtatra.pestrepellentsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private final AppHost host = new AppHost();
	private final AppHost.Server server = new AppHost.Server();
	/**
	 * The list is synchronized because callbacks append to it while the test thread reads its size
	 * and last element.
	 */
	private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

	@After
	public void stopServer() {
		server.http.stop(0);
	}

	@Test
	public void assetTaskReadsTheRetrieversTags() throws Exception {
		AssetFileDescriptor file = host.app.getAssets().openFd("Audio536133/playlist_977195_856181_536133/low_tone.wav");
		// The shadow metadata is keyed by this descriptor, offset and length, which match the file
		// passed to the task.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Lab");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		new AssetMetadataTask(results::add).execute(file);
		host.await(() -> results.size() == 1);
		AudioInfo info = (AudioInfo) results.get(0);
		assertEquals("Field Lab", info.artist);
		// No album tag is registered, and the task reports an empty string rather than null.
		assertEquals("", info.album);
		assertEquals("2024", info.year);
	}

	/** Runs the stream task on a stream of this server; returns its messages, then its status. */
	private List<Object> streamStatus(int code, String page) {
		// The task is given only the /live URL, so it must reach /7.html on the same server for
		// these tests to pass.
		server.serve("/7.html", code, "text/html", page.getBytes(), false);
		String stream = server.url("/live");
		new StreamMetadataTask(new DownloadListener() {
			@Override
			public void onMessage(String url, int code) {
				// A message for the stream's own URL is stored as its bare code, such as -1 or -3,
				// and any other URL is stored as the URL string.
				results.add(url.equals(stream) ? code : url);
			}

			@Override
			public void onStatus(ShoutcastStatus status) {
				results.add(status);
			}
		}).execute(stream);
		// Messages come before the status, so the wait ends once a ShoutcastStatus is the last
		// entry.
		host.await(() -> !results.isEmpty() && results.get(results.size() - 1) instanceof ShoutcastStatus);
		return results;
	}

	@Test
	public void streamTaskParsesTheStatusPage() {
		// In "12,1,40,100,9,128,Rain, Wind and Crickets" the first six numbers are current,
		// status, peak, max, unique and bitrate, and the title keeps its own commas.
		ShoutcastStatus status = (ShoutcastStatus) streamStatus(200
			, "<html><body>12,1,40,100,9,128,Rain, Wind and Crickets</body></html>").get(0);
		assertEquals(12, status.currentListeners);
		assertEquals(1, status.streamStatus);
		assertEquals(40, status.peakListeners);
		assertEquals(100, status.maxListeners);
		assertEquals(9, status.uniqueListeners);
		assertEquals(128, status.bitrate);
		assertEquals("Rain, Wind and Crickets", status.getSongTitle());
	}

	@Test
	public void streamTaskReportsAMissingPage() {
		List<Object> results = streamStatus(404, "not here");
		// A 404 page produces the code -1 for the stream.
		assertEquals(-1, results.get(0));
		// assertSame holds because empty() returns one shared instance.
		assertSame(ShoutcastStatus.empty(), results.get(1));
	}

	@Test
	public void streamTaskReportsAPageThatIsNoStatus() {
		List<Object> results = streamStatus(200, "<html>Welcome</html>");
		// A 200 page without the comma-separated fields produces the code -3.
		assertEquals(-3, results.get(0));
		assertSame(ShoutcastStatus.empty(), results.get(1));
	}
}
