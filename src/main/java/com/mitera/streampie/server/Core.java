package com.mitera.streampie.server;

import com.mitera.streampie.medialibrary.MediaLibrary;

import java.io.File;
import java.net.InetAddress;

/**
 * Ties the program together: where its files are kept, and the sharing server.
 */
public class Core {

    /**
     * The folder that holds library.dat, prefs.dat, the QR code and the conversion output.
     * @return an existing folder, ending with a separator
     */
    public static String getAppStorageLocation() {
        File folder = new File(System.getProperty("user.home"), ".streampie");
        folder.mkdirs();

        return folder.getAbsolutePath() + File.separator;
    }

    /**
     * @return this computer's name, shown to the client as the library's name
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Starts sharing the media library
     * @return the connection key (share code) the Streampie server gave
     * @throws IllegalStateException when the Streampie server didn't answer
     */
    public String startServer(MediaLibrary mediaLibrary) {
        UDPServer server = new UDPServer(mediaLibrary);
        if (!server.isConnected) {
            throw new IllegalStateException("Not connected with the Streampie server");
        }
        return server.connectionKey;
    }
}
