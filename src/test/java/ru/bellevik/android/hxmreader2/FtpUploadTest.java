/*
 * Runs the FTP upload against a FakeFtpServer on a free local port, with one account whose home is
 * /data. Before that, it writes recordings in two device folders and one file already under
 * uploaded/. upload points the preferences at the server and confirms the menu's upload dialog. It
 * then idles the main looper until a toast appears and returns its text. Each test compares the
 * server's files with those left on the device: success copies each device folder and moves it
 * under uploaded/, and each failure leaves local files in place.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevik.android.hxmreader2.Host.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {
	private FakeFtpServer server = new FakeFtpServer();

	@Before
	public void startServerAndRecordings() {
		// Port 0 lets the server take a free port, read back later with getServerControlPort.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("hxm", "secret", "/data"));
		server.setFileSystem(new UnixFakeFileSystem());
		// The account's home directory must exist in the fake file system, since the uploads go
		// under it.
		server.getFileSystem().add(new DirectoryEntry("/data"));
		server.start();
		write("HXM1/u_RR.dat", "rr");
		write("HXM1/u_T.dat", "t");
		write("BH2/v_RR.dat", "bh");
		// Already uploaded, so it must not be sent again; the first test checks that no uploaded
		// folder appears on the server.
		write("uploaded/OLD/w_RR.dat", "old");
	}

	@After
	public void stopAll() {
		server.stop();
		stop();
	}

	/** Options point the upload at this machine; menu "Upload to FTP", Yes; the toast that ends it. */
	String upload(int port, String password) {
		setPref("ftp_server", "localhost");
		// Every preference here is stored as a string, the port included.
		setPref("ftp_port", "" + port);
		setPref("ftp_login", "hxm");
		setPref("ftp_password", password);
		MainActivity main = start();
		// Menu item 4 asks for confirmation; its positive button starts the upload.
		shadowOf(main).clickMenuItem(4);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result arrives later; idle runs the work posted to the main looper so the toast can
		// show, and await fails after 500 tries 20 ms apart.
		await(() -> {
			idle();
			return ShadowToast.getTextOfLatestToast() != null;
		});
		// By the time the result is toasted, no dialog may still be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	String onServer(String path) throws IOException {
		FileEntry file = (FileEntry) server.getFileSystem().getEntry(path);
		// null means the path was never written on the server.
		return file == null ? null : IOUtils.toString(file.createInputStream(), StandardCharsets.UTF_8);
	}

	static boolean local(String path) {
		return new File(app().getExternalFilesDir(null), path).exists();
	}

	@Test
	public void uploadsEachDeviceFolderAndMovesItsFilesToUploaded() throws IOException {
		assertEquals("FTP done", upload(server.getServerControlPort(), "secret"));
		assertEquals("rr", onServer("/data/HXM1/u_RR.dat"));
		assertEquals("t", onServer("/data/HXM1/u_T.dat"));
		assertEquals("bh", onServer("/data/BH2/v_RR.dat"));
		assertFalse(server.getFileSystem().exists("/data/uploaded"));
		assertTrue(local("uploaded/HXM1/u_RR.dat") && local("uploaded/HXM1/u_T.dat") && local("uploaded/BH2/v_RR.dat"));
		// The device folders no longer exist locally once their files are moved.
		assertFalse(local("HXM1") || local("BH2"));
	}

	@Test
	public void wrongPasswordMovesNothing() throws IOException {
		assertEquals("FTP bad login/password?", upload(server.getServerControlPort(), "wrong"));
		assertTrue(local("HXM1/u_RR.dat") && local("BH2/v_RR.dat"));
		// A refused login sends nothing.
		assertNull(onServer("/data/HXM1/u_RR.dat"));
	}

	@Test
	public void unreachableServerFailsToConnect() throws IOException {
		// A port that was just free and now has nothing listening, so the connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals("FTP connection failed", upload(closed.getLocalPort(), "secret"));
		assertTrue(local("HXM1/u_RR.dat"));
	}
}
