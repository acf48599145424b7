/*
 * Drives the app's live view end to end against a DvrStandIn server on a local port, through the
 * Viewer helper, which logs in, runs the main looper and reads what the renderer was last handed.
 * Each test starts one DvrStandIn and one Viewer, and the @After method closes both, the viewer
 * first. Channels are told apart by colour: DvrStandIn.colour(i) is the solid colour of channel i,
 * so finding it in the last drawn frame shows which channel is on screen.
 */
package icatch.video.h264;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import standin.DvrStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Names that a four-channel DvrStandIn reports, "Camera " plus the one-based number; the
     * channel dialog must list them in this order.
     */
    private static final List<String> CHANNELS = List.of("Camera 1", "Camera 2", "Camera 3", "Camera 4");
    private DvrStandIn m_dvr;
    private Viewer m_viewer;

    @After
    public void stop() throws Exception {
        // Either field can still be null when a constructor threw before it was set.
        if (m_viewer != null) {
            m_viewer.close();
        }
        if (m_dvr != null) {
            m_dvr.close();
        }
    }

    private Viewer connect(int series, int presets, int type) throws Exception {
        // Port 0 lets the server take any free port; the DVR has four channels, and presets 0
        // gives a DVR without PTZ.
        m_dvr = new DvrStandIn(0, series, "admin", "secret", 4, presets);
        m_viewer = new Viewer();
        m_viewer.connect(m_dvr.port(), "secret", type);
        return m_viewer;
    }

    /**
     * Clicks the channel button and returns the rows of the list dialog it opens.
     */
    private static List<String> channelDialog(Viewer viewer) {
        viewer.main.findViewById(R.id.button_channel).performClick();
        return Viewer.dialogRows();
    }

    @Test
    public void x11H264FirstFrameIsDecodedAndDrawn() throws Exception {
        Viewer viewer = connect(DvrStandIn.X11, 8, R.string.button_type_h264);
        viewer.awaitColour("channel 1's first frame", DvrStandIn.colour(0));
        // The loading popup counts as gone once Viewer.popup returns null, meaning no progress
        // dialog is showing.
        viewer.await("the loading popup to go", () -> Viewer.popup() == null);
        assertEquals("Camera 1", viewer.text(R.id.ch_text));
        assertEquals("H.264", viewer.text(R.id.button_type));
        assertEquals(CHANNELS, channelDialog(viewer));
    }

    @Test
    public void moaiWithoutPtzConnectsAndStreamsH264() throws Exception {
        Viewer viewer = connect(DvrStandIn.MOAI, 0, R.string.button_type_h264);
        viewer.awaitColour("channel 1's first frame", DvrStandIn.colour(0));
        viewer.await("the loading popup to go", () -> Viewer.popup() == null);
        assertEquals("Camera 1", viewer.text(R.id.ch_text));
        assertEquals(CHANNELS, channelDialog(viewer));
        // With 0 presets the DVR announces no PTZ, so the PTZ button must stay hidden.
        assertEquals(View.GONE, viewer.main.findViewById(R.id.button_ptz).getVisibility());
    }

    @Test
    public void jpegChannelsQuarterTypeAndBackToTheList() throws Exception {
        Viewer viewer = connect(DvrStandIn.X11, 8, R.string.button_type_jpge);
        viewer.awaitColour("channel 1", DvrStandIn.colour(0));
        assertEquals("JPEG", viewer.text(R.id.button_type));

        channelDialog(viewer);
        Viewer.pickDialogRow(2);
        viewer.awaitColour("channel 3", DvrStandIn.colour(2));
        viewer.await("channel 3's name", () -> viewer.text(R.id.ch_text).equals("Camera 3"));

        // A leftward drag of 200 pixels by one pointer, x 300 to 200 to 100, moves on to the next
        // channel, here from channel 3 to 4.
        viewer.touch(new float[][]{{300, 200}, {200, 200}, {100, 200}});
        viewer.awaitColour("channel 4 after a fling", DvrStandIn.colour(3));
        viewer.await("channel 4's name", () -> viewer.text(R.id.ch_text).equals("Camera 4"));

        viewer.main.findViewById(R.id.button_quarter).performClick();
        assertEquals(List.of("CH01 - CH04"), Viewer.dialogRows());
        Viewer.pickDialogRow(0);
        boolean[] tiles = new boolean[4];
        // One tile is drawn at a time and state()[4] tells which, -1 meaning none; each tile index
        // whose frame shows that channel's colour is marked, until all four have been seen.
        viewer.await("the four tiles", () -> {
            int tile = RenderedFrame.state()[4];
            if (tile >= 0 && Viewer.showsColour(DvrStandIn.colour(tile))) {
                tiles[tile] = true;
            }
            return tiles[0] && tiles[1] && tiles[2] && tiles[3];
        });

        float[] topRight = {240, 100};
        // Two taps 100 ms apart on the same point, each a down and an up, make a double tap that
        // opens that tile's channel alone; (240, 100) lies in the tile of channel 2.
        viewer.touch(new float[][]{topRight, topRight});
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        viewer.touch(new float[][]{topRight, topRight});
        viewer.awaitColour("channel 2 from its tile", DvrStandIn.colour(1));
        viewer.await("channel 2's name", () -> viewer.text(R.id.ch_text).equals("Camera 2"));
        assertEquals(-1, RenderedFrame.state()[4]);

        viewer.main.findViewById(R.id.button_type).performClick();
        // The length check waits for a BMP frame of 320 by 240 BGRA pixels, 320 * 240 * 4 + 54 =
        // 307254 bytes, the form in which H.264 frames reach the renderer.
        viewer.await("H.264", () -> viewer.text(R.id.button_type).equals("H.264")
                && RenderedFrame.state()[3] == 320 * 240 * 4 + 54);
        viewer.awaitColour("channel 2 in H.264", DvrStandIn.colour(1));

        assertEquals(LoginActivity.class.getName(), viewer.backToList().getComponent().getClassName());
    }

    @Test
    public void moaiJpegStreamsAndKeepsTheDvrAlive() throws Exception {
        Viewer viewer = connect(DvrStandIn.MOAI, 0, R.string.button_type_jpge);
        viewer.awaitColour("channel 1", DvrStandIn.colour(0));
        // Waits up to 70 s, not the default 20 s, for the app's first keep-alive to be counted by
        // the DVR.
        viewer.await("a keep-alive", 70000, () -> m_dvr.acks() > 0);
    }

    @Test
    public void wrongPasswordAndNoDvrShowTheirErrors() throws Exception {
        m_dvr = new DvrStandIn(0, DvrStandIn.X11, "admin", "secret", 4, 8);
        m_viewer = new Viewer();
        // The wrong password makes the DVR answer 401, which must show as the unauthorized
        // message.
        m_viewer.connect(m_dvr.port(), "wrong", R.string.button_type_h264);
        m_viewer.await("the unauthorized message", () -> m_viewer.main
                .getString(R.string.exception_http_401_unauthorized).equals(Viewer.popup()));
        // Closed here because m_viewer is replaced below and @After closes only the last one.
        m_viewer.close();

        int free;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the connect must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        m_viewer = new Viewer();
        m_viewer.connect(free, "secret", R.string.button_type_h264);
        m_viewer.await("the connect failure", () -> m_viewer.main
                .getString(R.string.exception_dvrobot_connect_failed).equals(Viewer.popup()));
    }
}
