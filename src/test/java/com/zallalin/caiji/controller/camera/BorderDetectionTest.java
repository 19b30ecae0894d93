/*
 * Drives CameraInstance's border detection under Robolectric by feeding NV21 preview frames
 * through the shadow camera and collecting what its listener receives. setUp adds the list's add
 * method as a listener and sets the instance as the camera's preview callback, in that order, so
 * the first frame already reaches the list. send pushes one frame and waits on the main looper
 * until exactly one new result arrives. That result is null when no border was found. The tests
 * check corner positions, their rotation into view space, and the hand-over from the Ford detector
 * to the YouD one after repeated misses.
 */
package com.zallalin.caiji.controller.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dh.TestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BorderDetectionTest {
	private static final int W = 640, H = 480;
	/** The document's corners in the frame: top left first, clockwise. */
	private static final float[][] CORNERS = {{70, 60}, {570, 40}, {550, 420}, {90, 440}};

	private Camera camera;
	private CameraInstance instance;
	private final List<ArrayList<PointF>> received = Collections.synchronizedList(new ArrayList<ArrayList<PointF>>());

	@Before
	public void setUp() {
		camera = Camera.open();
		instance = new CameraInstance(camera);
		instance.mCameraListeners.add(received::add);
		camera.setPreviewCallback(instance);
	}

	@After
	public void tearDown() {
		camera.release();
	}

	/** An NV21 frame: a light quadrilateral at CORNERS on a dark ground, or only the ground. */
	private static byte[] frame(boolean document) {
		// NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so
		// 640x480 needs 460800 bytes. Chroma is set to 128 (neutral) so that only brightness
		// varies.
		byte[] nv21 = new byte[W * H * 3 / 2];
		java.util.Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean inside = document;
				for (int i = 0; i < 4 && inside; i++) {
					float[] a = CORNERS[i], b = CORNERS[(i + 1) % 4];
					// Cross product of edge a→b with a→(x,y). With clockwise corners and y
					// pointing down, a point inside gives a non-negative value on all four edges.
					// For edge (70,60)→(570,40) and point (320,240): 500*180 - (-20)*250 = 95000,
					// so the point is inside.
					inside = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]) >= 0;
				}
				nv21[y * W + x] = (byte) (inside ? 220 : 30);
			}
		}
		return nv21;
	}

	private ArrayList<PointF> send(boolean document) {
		int before = received.size();
		shadowOf(camera).invokePreviewCallback(frame(document));
		// The size is read before the frame is sent, so only a result produced by this frame can
		// satisfy the wait.
		TestServer.await(() -> received.size() == before + 1);
		return received.get(before);
	}

	/** Each found corner lies within 10 pixels of the frame corner mapped as expected. */
	private static void assertCorners(ArrayList<PointF> points, boolean turned) {
		assertEquals(4, points.size());
		for (int i = 0; i < 4; i++) {
			// A turned point is a quarter turn into portrait, with x' = H - y and y' = x. Corner
			// (70,60) becomes (420,70).
			float x = turned ? H - CORNERS[i][1] : CORNERS[i][0];
			float y = turned ? CORNERS[i][0] : CORNERS[i][1];
			assertEquals("x of corner " + i, x, points.get(i).x, 10);
			assertEquals("y of corner " + i, y, points.get(i).y, 10);
		}
	}

	@Test
	public void documentCornersReachTheListenerTurnedIntoViewSpace() {
		assertCorners(send(true), true);
		assertEquals(4, CameraInstance.foundFourPoints.size());
		assertNull(instance.mFordRealTimeDetectTask);
	}

	@Test
	public void anUnturnedPreviewKeepsTheFramePoints() {
		instance.mPreviewRotate = 0;
		assertCorners(send(true), false);
		instance.tryFoundEdgeByYouD = true;
		assertCorners(send(true), false);
	}

	@Test
	public void missesInARowHandTheFramesToTheYdDetector() {
		// With a limit of 2, one miss raises unFoundEdgeCountByFord to 1 and a hit resets it. The
		// second of two misses in a row sets tryFoundEdgeByYouD and zeroes the count again.
		instance.unFoundEdgeLimitCount = 2;
		assertNull(send(false));
		assertEquals(1, instance.unFoundEdgeCountByFord);
		assertCorners(send(true), true);
		assertEquals(0, instance.unFoundEdgeCountByFord);

		assertNull(send(false));
		assertFalse(instance.tryFoundEdgeByYouD);
		assertNull(send(false));
		assertTrue(instance.tryFoundEdgeByYouD);
		assertEquals(0, instance.unFoundEdgeCountByFord);
		assertNull(send(false));
		assertCorners(send(true), true);
		// After a hit found on the YouD path, mYDRealTimeDetectTask is expected to be back to
		// null.
		assertNull(instance.mYDRealTimeDetectTask);
	}
}
