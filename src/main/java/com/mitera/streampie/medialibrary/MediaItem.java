package com.mitera.streampie.medialibrary;

import com.mitera.streampie.server.Core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.stream.Stream;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import org.json.JSONObject;

/**
 * A media item (can be a file or a folder) in the media library
 */
public class MediaItem {

    public String album;
    public String artist;
    public String title;
    public String fileName;
    public String path;
    public boolean isVideo;
    public boolean isStreaming = false;       // Whether this media item is currently streaming
    public boolean isDoneConverting = false;
    public int convertedKBytes = 0;           // The amount of data already converted
    public long sizeBytes = 0;                // The size in bytes
    private boolean shouldStopConverting = false;
    private Thread conversionThread;
    private Process conversionProcess;
    public boolean isFolder = false;
    public MediaItem parentFolder;
    public int id;
    public int duration;
    public boolean exists;


    /**
     * Path and size are read at once. Duration stays 0 until JavaFX reports ready or error
     * asynchronously; callers poll doneLoadingMedia to know when it is final.
     */
    public MediaItem(File file, int id) {


        path = file.getAbsolutePath();
        fileName = file.getName();

        sizeBytes = file.length();

        this.id = id;

        // Filled in once the media player is ready
        duration = 0;


        try {

                doneLoadingMedia = false;

                // Let JavaFX open the file so its duration can be read
                media = new Media(file.toURI().toString());
                mediaPlayer = new MediaPlayer(media);

                // Duration is truncated to whole seconds, e.g. 93.7 s becomes 93. The player is
                // then disposed, since it is only needed for this read.
                mediaPlayer.setOnReady(new Runnable() {
                    @Override
                    public void run() {
                        // Store the duration in seconds
                        duration = (int) media.getDuration().toSeconds();
                        mediaPlayer.dispose();
                        mediaPlayer = null;
                        media = null;
                        doneLoadingMedia = true;
                    }
                });

                // The duration read is still attempted and may fail. Either way the player is
                // released and doneLoadingMedia is set, so a polling caller stops waiting.
                mediaPlayer.setOnError(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            duration = (int) media.getDuration().toSeconds();
                        } catch (Exception ex ) {

                        }
                        mediaPlayer.dispose();
                        mediaPlayer = null;
                        media = null;
                        doneLoadingMedia = true;
                    }
                });


        } catch ( Exception ex ) {
            // Dispose of everything
            mediaPlayer = null;
            media = null;
            duration = 0;
            doneLoadingMedia = true;
        } catch ( Error ex ) {
            // Errors are caught as well, so a file JavaFX cannot open still yields an item marked
            // as loaded.
            mediaPlayer = null;
            media = null;
            doneLoadingMedia = true;

        }


    }


    /**
     * Restores this media item based on a JSONObject
     * @param json the JSONObject
     */
    public MediaItem( JSONObject json ) {
        // Reads only keys written by getJSON, and "path" is required. isFolder and parentFolder
        // are not restored, and exists reflects the disk at load time.
        this.fileName = json.getString("name");
        this.path = json.getString("path");
        this.duration = json.getInt("time");
        this.sizeBytes = json.getLong("size");
        this.id = json.getInt("id");
        File file = new File(path);
        exists = file.exists();
    }


    /**
     * Generates a HTML string based on the current properties of this object
     * @return a HTML string
     */
    @Deprecated
    public String getHTML() { // Html


        String html = "<video src=\"http://203.0.113.10:14441/play_file/" + id + "/" + "\"  type=\"video/mp4\"  controls></video>";

        return html;
    }


    public JSONObject getServerJSON() {

        JSONObject json = new JSONObject();

        json.put("name", this.fileName);
        json.put("folder", this.isFolder);
        // A missing parent folder is written as 0.
        json.put("parent",this.parentFolder == null ? 0 : this.parentFolder.id);
        json.put("id",this.id);
        json.put("time",this.duration);
        System.out.println(fileName + ": " + duration );
        json.put("size",this.sizeBytes);

        return json;



    }


    /**
     * Same as getServerJSON plus the absolute path; this is the form saved to library.dat.
     */
    public JSONObject getJSON() {

        JSONObject json = new JSONObject();

        json.put("name", this.fileName);
        json.put("path", this.path);
        json.put("folder", this.isFolder);
        json.put("parent",this.parentFolder == null ? 0 : this.parentFolder.id);
        json.put("id",this.id);
        json.put("time",this.duration);
        json.put("size",this.sizeBytes);

        return json;


    }

    // Hack to get the actual duration
    Media media;
    MediaPlayer mediaPlayer;
    public boolean doneLoadingMedia = false;


    /**
     * Computed once, when the class loads.
     */
    public static String kOutputFileLocation = Core.getAppStorageLocation() + "output";



    /**
     * The flag is set before the process is destroyed, so the reader thread returns on its next
     * line without marking the conversion done.
     */
    public void stopConverting() {

        try {
            // Stop conversion
            shouldStopConverting = true;
            conversionProcess.destroy();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches only the end of the name, in any case, so "clip.MP4" is a video too.
     */
    public boolean isVideo() {
        String name = fileName.toLowerCase();
        return ( name.endsWith("mp4") || name.endsWith("wmv") || name.endsWith("mpg") || name.endsWith("mpeg") || name.endsWith("mkv") || name.endsWith("avi") );
    }


    /**
     * Example: bitrate 128 gives "-b:v 256k" for video and "-b:a 128k" for audio. Video is scaled
     * to 640 pixels wide, with the height following the aspect ratio (-1). "-y" overwrites
     * bufferFile.
     */
    public void startConverting( final String bufferFile, final int bitrate ) {

        // Progress is reset before the thread starts, so pollers never see the previous
        // conversion's state.
        convertedKBytes = 0;
        isDoneConverting = false;
        isVideo = isVideo();

        final String encoding = isVideo ? "libx264" : "mp3";
        final String type = isVideo ? "v" : "a";
        final int    effectiveBitrate = isVideo ? bitrate * 2 : bitrate; // Videos get double the bitrate
        final String extension = Core.isWindows() ? ".exe" : "";

        // Video only: scale down and move the index to the front of the file
        final String scalePrefix = isVideo ? "-vf" : "";
        final String scale = isVideo ? "scale=640:-1" : "";
        final String movFlags = isVideo ? "-movflags" : "";
        final String fastStart = isVideo ? "faststart" : "";

        shouldStopConverting = false;

        // Create the buffer file
        File outfile = new File(bufferFile);
        // Each conversion starts from an empty buffer file. If creating it fails, the error is
        // only printed and ffmpeg still writes to the path.
        outfile.delete();
        try {
            outfile.createNewFile();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }


        // Start conversion
        conversionThread = new Thread( new Runnable() {
            @Override
            public void run() {

                    try {

                        // stderr is merged into stdout so ffmpeg's progress lines reach the loop
                        // below. Reading until the end also keeps the process from blocking on a
                        // full pipe.
                        conversionProcess = new ProcessBuilder(Stream.of("data/ffmpeg" + extension, "-i", path, "-c:" + type, encoding, "-ar", "44100",  scalePrefix, scale, movFlags, fastStart, "-b:" + type, effectiveBitrate + "k", bufferFile, "-y").filter(argument -> !argument.isEmpty()).toArray(String[]::new)).redirectErrorStream(true).start();

                        try (BufferedReader processOutputReader = new BufferedReader(new InputStreamReader(conversionProcess.getInputStream(), Charset.defaultCharset())) ) {
                            String line;

                            // The stop flag is checked only when a new line arrives.
                            while ((line = processOutputReader.readLine()) != null) {
                                // A stopped conversion is not marked as done
                                if ( shouldStopConverting ) {
                                    return;
                                }

                                try {


                                    System.out.println(line);

                                    // Progress line
                                    int sizePos = line.indexOf("size=");
                                    if ( sizePos >= 0 ) {
                                        // extract the converted size in kB
                                        int sizeEndPos = line.indexOf("kB");

                                        // Example: "size=    1024kB time=…" gives 1024. A line
                                        // where "kB" is missing or comes first throws and is
                                        // skipped.
                                        convertedKBytes = Integer.parseInt( line.substring( sizePos + 5, sizeEndPos ).trim() );



                                    }


                                } catch ( Exception ex ) {
                                    // Doesn't matter if we cant track the progress. Video still converts.
                                }



                            }

                        }

                        // Reached once ffmpeg closes its output. It is set whatever the exit code
                        // was, unless the conversion was stopped.
                        if ( !shouldStopConverting ) {
                            isDoneConverting = true;
                        }

                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }




            }});
        conversionThread.start();



    }



}
