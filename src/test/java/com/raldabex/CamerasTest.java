/*
 * Tests the camera clients and the HTTP camera endpoint against a FakeCamera. cam1 polls snapshots
 * with Basic login and has PTZ set to user. cam2 logs in with Digest, and cam3 reads an MJPEG
 * stream. cam4 points at a port found free, where no server is started. The second test passes
 * this class to user code as the PTZ callback. It reads the commands list, so its checks depend on
 * what that test adds.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Configuration is read once a JVM, as main() does: one configuration for the tests of this class
class CamerasTest
{
	static FakeCamera camera;
	static int port;

	@BeforeAll
	static void configure() throws Exception
	{
		camera = new FakeCamera();
		port = StartTest.freePort();
		String cam = "http://127.0.0.1:" + camera.port;
		// Configured once for the whole class, since a JVM reads its Configuration only once.
		Licensed.configure("eventsLog = true\nHTTPServerPort = " + port + "\nCameras = cam1, cam2, cam3, cam4\nCamera.cam1.URL = " + cam + "/snap.jpg\nCamera.cam2.URL = " + cam
				+ "/digest.jpg\nCamera.cam3.URL = " + cam + "/stream.mjpg\nCamera.cam4.URL = http://127.0.0.1:" + StartTest.freePort() + "/snap.jpg\n"
				+ "Camera.cam1.PTZ = user\nCamera.cam1.User = admin\nCamera.cam1.Password = pw\n"
				+ "Camera.cam2.User = admin\nCamera.cam2.Password = pw\nCamera.cam3.User = admin\nCamera.cam3.Password = pw\n");
	}

	static CamerasClient start(int i)
	{
		CamerasClient client = new CamerasClient(i, false);
		// Daemon clients do not keep the test JVM alive once the tests end.
		client.setDaemon(true);
		client.start();
		return client;
	}

	static byte[] frame(int port, String camera) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + port + "/x/camera?name=" + camera).openConnection();
		// Any status other than 200 gives null, which the tests read as "no frame".
		return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
	}

	// views the camera until the server has a frame of it
	static byte[] awaitFrame(String camera) throws Exception
	{
		byte[] frame = null;
		// Up to 50 tries, 100 ms apart, about five seconds in all.
		for (int i = 0; i < 50 && frame == null; i++, Thread.sleep(100)) frame = frame(port, camera);
		return frame;
	}

	@Test
	void framesComeWithBasicOrDigestLoginOrAsAStreamAndTheHttpServerReturnsTheLatest() throws Exception
	{
		HTTPServer http = new HTTPServer("www", port, false, 2);
		http.setDaemon(true);
		http.start();
		for (int i = 0; i < 3; i++) start(i);
		Thread.sleep(1000);
		// The Basic header the fake camera must have seen from cam1.
		assertTrue(camera.authorizations.contains("Basic " + util.encodeBase64String("admin:pw")));
		byte[] first = awaitFrame("cam1");
		assertNotNull(first);
		// The second byte of a JPEG start-of-image marker, showing a JPEG came back.
		assertEquals(0xd8, first[1] & 0xff);
		int seen = camera.frames;
		// Keeps viewing cam1 until the fake camera has served another frame.
		for (int i = 0; i < 50 && camera.frames == seen; i++) { frame(port, "cam1"); Thread.sleep(100); }
		assertTrue(camera.frames > seen, "a viewed camera is polled");

		// Iterates a copy, since camera threads may still be adding to the list.
		assertTrue(new java.util.Vector<String>(camera.authorizations).stream().anyMatch(a -> a.startsWith("Digest username=\"admin\"")));
		assertNotNull(awaitFrame("cam2"));
		byte[] streamed = awaitFrame("cam3"), next = streamed;
		// Fetches cam3 again until its frame differs from the first, up to 30 tries 50 ms apart.
		for (int i = 0; i < 30 && java.util.Arrays.equals(streamed, next); i++, Thread.sleep(50)) next = frame(port, "cam3");
		assertNotNull(next);
		assertFalse(java.util.Arrays.equals(streamed, next), "the stream is read frame by frame");
		// An unknown camera name gives no 200 response.
		assertNull(frame(port, "nosuch"));
	}

	public static Vector<String> commands = new Vector<String>();

	// the user code callback, as a plugin declares it
	public static int CameraCommandEvent(String direction, String speed, String camera)
	{
		commands.add(direction + " " + speed + " " + camera);
		return 0;
	}

	@Test
	void ptzCommandsAreKeptAndPassedToUserCodeAndADeadCameraIsAnError() throws Exception
	{
		// Registers this class as user code, so its CameraCommandEvent receives the PTZ commands.
		userCode.classes.add(CamerasTest.class);
		// cam1 has PTZ set to user and returns 1; cam2 has no PTZ and returns -1 below.
		assertEquals(1, raldabex.cameraCommand("left", "5", "cam1"));
		CAMObject camo = SystemState.camoGet(0);
		assertEquals("left", camo.command);
		assertEquals("5", camo.value);
		assertTrue(camo.time > 0);
		assertEquals("left 5 cam1", commands.get(0));
		// Logged because eventsLog is on; the event name and value are joined as raised.
		assertTrue(Licensed.messages().contains("EVENT CAMERACOMMANDcam1 left5"));
		assertEquals(-1, raldabex.cameraCommand("left", "5", "cam2"));

		// Client 3 serves cam4, where nothing listens; the thread is expected to end within 15 s
		// and flag its error.
		CamerasClient client = start(3);
		client.join(15000);
		assertFalse(client.isAlive());
		assertTrue(SystemState.cameraErrors[3]);
	}
}
