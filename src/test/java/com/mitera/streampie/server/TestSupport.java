/*
 * Shared helpers for the server tests. The first call makes the media with ffmpeg and starts the
 * rendezvous server as a child Java process, and later calls reuse both. Other helpers write
 * library.dat fixtures, run the client program and collect its output, probe media files with
 * ffprobe, and poll for conditions. The process handle is the only shared state, and the
 * synchronized methods guard it.
 */
package com.mitera.streampie.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test media, library.dat fixtures, and the stand-ins in stubs/ run as the separate programs they are.
 */
class TestSupport {

    /** a.mp3 (7 s), b.wav (4 s), sub/c.mp4 (5 s) and notes.txt, made with ffmpeg */
    static final File media = new File("target/test-media").getAbsoluteFile();
    /**
     * This is the same library.dat in the app storage folder that the program itself loads.
     */
    static final File libraryFile = new File(Core.getAppStorageLocation() + "library.dat");
    /**
     * Null whenever the rendezvous server is not running.
     */
    private static Process streampieServer;

    static synchronized void makeMediaAndStartServer() throws Exception {
        // A second call does nothing, so every test class can call this safely.
        if (streampieServer != null) {
            return;
        }
        new File(media, "sub").mkdirs();
        ffmpeg("-f lavfi -i sine=duration=7", "a.mp3");
        ffmpeg("-f lavfi -i sine=duration=4", "b.wav");
        ffmpeg("-f lavfi -i testsrc=duration=5:size=320x240 -f lavfi -i sine=duration=5 -pix_fmt yuv420p -shortest", "sub/c.mp4");
        // notes.txt is a file that is not media, which scans must leave out.
        Files.writeString(new File(media, "notes.txt").toPath(), "not media");

        File log = new File("target/streampie-server.log");
        // The server runs from its source file on the current JVM, and all its output goes to the
        // log.
        streampieServer = new ProcessBuilder(java(), "stubs/StreampieServer.java").redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(streampieServer::destroy));
        // The first line in the log shows that the socket is bound and listening.
        waitFor(() -> log.exists() && log.length() > 0);
    }

    static synchronized void stopServer() throws Exception {
        // Waiting for the process to exit frees the port before any restart. Setting the handle to
        // null lets makeMediaAndStartServer run in full again.
        streampieServer.destroy();
        streampieServer.waitFor();
        streampieServer = null;
    }

    private static void ffmpeg(String input, String output) throws Exception {
        // The command is split on spaces, so the media path must not contain any.
        String command = "ffmpeg -loglevel error -y " + input + " " + new File(media, output);
        assertTrue(new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor() == 0, command);
    }

    /** Writes library.dat with one folder holding the given test media, ids 0, 1, 2... and times 7, 4, 5 */
    static void saveLibrary(int mediaIndex, String... names) throws Exception {
        // Times are given by position, not by file: saveLibrary(1, "b.wav") records b.wav with
        // time 7. More than three names would run past this array.
        int[] times = {7, 4, 5};
        JSONArray items = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            File file = new File(media, names[i]);
            items.put(new JSONObject().put("name", file.getName()).put("path", file.getPath()).put("time", times[i]).put("size", file.length()).put("id", i));
        }
        // There is always one folder named "test-media" with id 99.
        JSONObject folder = new JSONObject().put("name", "test-media").put("id", 99).put("items", items);
        JSONObject library = new JSONObject().put("mediaIndex", mediaIndex).put("searchPath", "").put("mediaList", new JSONArray().put(folder));
        Files.writeString(libraryFile.toPath(), library.toString());
    }

    /** Runs the stand-in phone client and returns what it printed */
    static String runClient(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = java();
        command[1] = "-Dstreampie.serverIP=127.0.0.1";
        command[2] = "stubs/StreampieClient.java";
        System.arraycopy(args, 0, command, 3, args.length);

        Process client = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so a full pipe cannot stall the client.
        String output = new String(client.getInputStream().readAllBytes());
        // The client must exit with 0 within 60 s, and a failure shows its output.
        assertTrue(client.waitFor(60, TimeUnit.SECONDS) && client.exitValue() == 0, output);
        return output;
    }

    static String ffprobe(File file) throws Exception {
        // The flat format prints lines such as format.format_name="mp3", which the tests search.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration:stream=codec_name,width", "-of", "flat", file.getPath()).start();
        return new String(probe.getInputStream().readAllBytes());
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls at most 300 times, 100 ms apart (about 30 s). The final check then decides the
        // result.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    private static String java() {
        // Uses the java binary of the running JVM, so the child programs get the same Java.
        return System.getProperty("java.home") + "/bin/java";
    }
}
