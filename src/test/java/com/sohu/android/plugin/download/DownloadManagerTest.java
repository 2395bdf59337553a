/*
 * Drives DownloadManager against the stub server, which serves a test plugin jar through serve().
 * Each download announces its start, progress, success or failure by broadcast, and the tests wait
 * on these; broadcasts() collects them by action. The manager keeps a request for each URL and a
 * file for each id until remove() is called. A request that failed for lack of network is resumed,
 * using the recorded progress, when a connectivity broadcast arrives.
 */
package com.sohu.android.plugin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.sohu.android.plugin.StubServerTestCase;
import com.sohu.android.plugin.utils.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DownloadManagerTest extends StubServerTestCase {
	private static final String SUCCESS = "com.sohu.plugin.action.DOWNLOAD_SUCCESS";
	private static final String FAILED = "com.sohu.plugin.action.DOWNLOAD_FAILED";

	@Test
	public void enqueuedFileIsDownloadedCheckedAndRemoved() throws Exception {
		String url = serve(LOG, 2);
		byte[] bytes = Files.readAllBytes(pluginApk(LOG).toPath());
		DownloadManager downloads = DownloadManager.getDownloadManager(app);
		// The expected MD5 is computed from the same jar the server sends, so the check passes.
		long id = downloads.enqueue(new DownloadManager.DownloadRequest(url).setMd5(MD5Utils.MD5File(pluginApk(LOG))));
		waitFor(() -> broadcasts(SUCCESS).size() == 1);

		assertEquals(url, broadcasts("com.sohu.plugin.action.DOWNLOAD_START").get(0).getStringExtra(DownloadManager.EXTRA_DOWNLOAD_URL));
		List<Intent> progress = broadcasts("com.sohu.plugin.action.DOWNLOAD_PROGRESS");
		// Progress runs from 0 in the first broadcast to 100 in the last.
		assertEquals(0, progress.get(0).getIntExtra(DownloadManager.EXTRA_DOWNLOAD_PROGRESS, -1));
		assertEquals(100, progress.get(progress.size() - 1).getIntExtra(DownloadManager.EXTRA_DOWNLOAD_PROGRESS, -1));
		File file = new File(broadcasts(SUCCESS).get(0).getStringExtra(DownloadManager.EXTRA_LOCALFILE_URL));
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		// The id returned by enqueue maps to the downloaded file until it is removed.
		assertEquals(file.getPath(), downloads.getUriForDownloadedFile(id).getPath());

		// remove deletes the file and drops both the id and the URL.
		downloads.remove(id);
		assertFalse(file.exists());
		assertNull(downloads.getUriForDownloadedFile(id));
		assertNull(downloads.getDownloadRequestOfUrl(url));
	}

	@Test
	public void fileSentWithoutLengthIsDownloaded() throws Exception {
		// With chunked transfer there is no Content-Length, so the manager cannot know the size
		// while it reads.
		server.setChunked(true);
		String url = serve(LOG, 2);
		DownloadManager.getDownloadManager(app).enqueue(new DownloadManager.DownloadRequest(url));
		// The wait ends on either outcome; if the download failed, get(0) on the empty success
		// list makes the test fail.
		waitFor(() -> broadcasts(SUCCESS).size() + broadcasts(FAILED).size() == 1);
		File file = new File(broadcasts(SUCCESS).get(0).getStringExtra(DownloadManager.EXTRA_LOCALFILE_URL));
		assertArrayEquals(Files.readAllBytes(pluginApk(LOG).toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void wrongMd5FailsAndLeavesNoFile() throws Exception {
		String url = serve(LOG, 2);
		// A well-formed MD5 that does not match the jar.
		DownloadManager.getDownloadManager(app).enqueue(new DownloadManager.DownloadRequest(url).setMd5("0123456789abcdef0123456789abcdef"));
		waitFor(() -> broadcasts(FAILED).size() == 1);
		// The failure broadcast still names the local path, and that file must already be deleted.
		assertFalse(new File(broadcasts(FAILED).get(0).getStringExtra(DownloadManager.EXTRA_LOCALFILE_URL)).exists());
		assertTrue(broadcasts(SUCCESS).isEmpty());
	}

	@Test
	public void interruptedDownloadResumesWithRangeWhenNetworkComesBack() throws Exception {
		String url = serve(LOG, 2);
		byte[] bytes = Files.readAllBytes(pluginApk(LOG).toPath());
		// With no network the failure is broadcast during enqueue itself, so the count is checked
		// without waiting.
		network(-1);
		DownloadManager downloads = DownloadManager.getDownloadManager(app);
		downloads.enqueue(new DownloadManager.DownloadRequest(url));
		assertEquals(1, broadcasts(FAILED).size());
		// The first half arrived before the connection broke.
		DownloadManager.DownloadRequest request = downloads.getDownloadRequestOfUrl(url);
		File file = new File(request.getStorageFilePath());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes, 0, bytes.length / 2);
		out.close();
		DownloadManager.DownloadProgressInfo info = new DownloadManager.DownloadProgressInfo();
		info.totalSize = bytes.length;
		// For a 1001-byte jar, downloadedSize is 500, and the resume request then asks for
		// "bytes=500-".
		info.downloadedSize = bytes.length / 2;
		info.contentType = "application/octet-stream";
		// The stored progress, with its total size and type, is what lets the manager resume
		// instead of starting over.
		DownloadManager.setFileDownloadProgress(file.getPath(), info);

		network(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast makes the manager retry the pending request.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> broadcasts(SUCCESS).size() == 1);
		// Exactly one range request was made, and it starts at the half already on disk.
		assertEquals(Arrays.asList("bytes=" + bytes.length / 2 + "-"), server.getRanges());
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		// The monitor also schedules a check of all plugins, 5 s on.
		SystemClock.sleep(6000);
		waitFor(() -> server.getUpgradeQueries().size() == 1);
	}
}
