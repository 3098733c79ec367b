/*
 * Runs sharing end to end through Core.startServer. The rendezvous server and the phone client run
 * as separate Java processes, and their printed output and written files are checked. @BeforeAll
 * shares the library once, and all tests use the static library and key. The test that stops the
 * rendezvous server restarts it and shares again in its finally block, so the tests after it,
 * whatever their order, still find a live share.
 */
package com.mitera.streampie.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitera.streampie.medialibrary.MediaLibrary;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sharing through Core.startServer, with the stand-in Streampie server and phone client.
 */
class StreamingTest {

    private static MediaLibrary library;
    private static String key;
    /**
     * prefs.dat is where the share code is expected to be saved.
     */
    private static final File prefsFile = new File(Core.getAppStorageLocation() + "prefs.dat");
    private static final File wav = new File(TestSupport.media, "b.wav");

    @BeforeAll
    static void share() throws Exception {
        TestSupport.makeMediaAndStartServer();
        // Deleting the saved key first means the first start in this class cannot reuse an old
        // one.
        prefsFile.delete();
        // mediaIndex 3 and three files, so the items get ids 0, 1, 2 and times 7, 4, 5.
        TestSupport.saveLibrary(3, "a.mp3", "b.wav", "sub/c.mp4");
        library = new MediaLibrary();
        key = new Core().startServer(library);
    }

    @Test
    void firstStartRegistersAndSecondReconnectsWithTheSavedKey() throws Exception {
        // A second start must hand back the key that the first start saved, not a new one.
        assertFalse(key.isEmpty());
        assertEquals(key, Files.readString(prefsFile.toPath()));
        assertEquals(key, new Core().startServer(library));
    }

    @Test
    void startGivesUpWhenTheStreampieServerIsDown() throws Exception {
        TestSupport.stopServer();
        try {
            // assertTimeoutPreemptively aborts the call after 20 s, so a start that never gives up
            // fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(IllegalStateException.class, () -> new Core().startServer(library)));
        } finally {
            // The stopped process is restarted, and the media is regenerated because the process
            // reference is null again. Sharing again refreshes the static key for the other tests.
            TestSupport.makeMediaAndStartServer();
            key = new Core().startServer(library);
        }
    }

    @Test
    void aPhoneThatNeverAnswersTheHandshakeDoesNotKeepTheNextOneOut() throws Exception {
        // This socket asks for the media server as a client would, then receives its handshakes
        // without ever echoing them.
        try (DatagramSocket silentPhone = new DatagramSocket()) {
            byte[] request = ("C" + key).getBytes();
            silentPhone.send(new DatagramPacket(request, request.length, InetAddress.getByName(UDPServer.kServerIP), UDPServer.kServerPort));
            // If fewer handshakes arrive than the loop expects, a receive times out after 5 s and
            // the test fails.
            silentPhone.setSoTimeout(5000);
            for (int i = 0; i < 50; i++) {      // all the media server's handshake attempts
                silentPhone.receive(new DatagramPacket(new byte[64], 64));
            }
        }
        // Once the silent socket is done, a real client must still get through.
        assertTrue(TestSupport.runClient(key, "library").contains("Heartbeat answered"));
    }

    @Test
    void clientConnectsAndGetsTheLibraryWithoutPaths() throws Exception {
        String output = TestSupport.runClient(key, "library");
        assertTrue(output.contains("Heartbeat answered"), output);

        // The printed JSON starts at the first {" after the "Connected with" and "Heartbeat
        // answered" lines.
        JSONObject json = new JSONObject(output.substring(output.indexOf("{\"")));
        JSONArray items = json.getJSONArray("content").getJSONObject(0).getJSONArray("items");
        assertEquals(3, items.length());
        for (int i = 0; i < 3; i++) {
            JSONObject item = items.getJSONObject(i);
            // The ids and times come from saveLibrary, while the names are the bare file names.
            // The file path must not reach the client.
            assertEquals(new String[]{"a.mp3", "b.wav", "c.mp4"}[i], item.getString("name"));
            assertEquals(i, item.getInt("id"));
            assertEquals(new int[]{7, 4, 5}[i], item.getInt("time"));
            assertFalse(item.has("path"));
        }
    }

    @Test
    void playAtBitrateZeroSendsTheFileItself() throws Exception {
        File out = new File("target/played.wav");
        // Media id 1 is b.wav, and at bitrate 0 the received file must match it byte for byte.
        TestSupport.runClient(key, "play", "1", "0", out.getPath());
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    void playAboveZeroStreamsTheConversion() throws Exception {
        File audio = new File("target/played.mp3"), video = new File("target/played.flv");
        // One client run plays two items in turn: id 0 (audio) and id 2 (the 320x240 video), each
        // at bitrate 128.
        TestSupport.runClient(key, "play", "0", "128", audio.getPath(), "play", "2", "128", video.getPath());

        String probe = TestSupport.ffprobe(audio);
        assertTrue(probe.contains("format_name=\"mp3\""), probe);
        assertEquals(7, duration(probe), 0.5);

        probe = TestSupport.ffprobe(video);
        // The video is expected as FLV with H.264 at width 640.
        assertTrue(probe.contains("format_name=\"flv\"") && probe.contains("codec_name=\"h264\"") && probe.contains("width=640"), probe);
        assertEquals(5, duration(probe), 0.5);
    }

    @Test
    void stopEndsTheStreamAndIsAnsweredAndTheNextPlayGetsOnlyItsOwnFile() throws Exception {
        File out = new File("target/stopped.wav"), next = new File("target/next.mp3");
        // The "64" after the output path is STOP_KB. After 64 × 1024 = 65536 bytes the client
        // sends 'o' and waits for a lone 'o'.
        String output = TestSupport.runClient(key, "play", "1", "0", out.getPath(), "64", "play", "0", "0", next.getPath());
        assertTrue(output.contains("Stopped after"), output);
        assertTrue(out.length() >= 64 * 1024 && out.length() < wav.length());
        // The next play must be exactly a.mp3, so nothing left over from the stopped stream may
        // reach it.
        assertArrayEquals(Files.readAllBytes(new File(TestSupport.media, "a.mp3").toPath()), Files.readAllBytes(next.toPath()));
    }

    private static double duration(String probe) {
        // ffprobe's flat output holds, for example, format.duration="7.005000", which gives 7.005.
        Matcher matcher = Pattern.compile("duration=\"([0-9.]+)\"").matcher(probe);
        assertTrue(matcher.find(), probe);
        return Double.parseDouble(matcher.group(1));
    }
}
