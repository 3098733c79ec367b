package com.mitera.streampie.server;

import java.util.prefs.Preferences;

/**
 * All different settings to keep track of, loaded from the user preferences.
 */
public class ApplicationSettings {

    public static int port;
    
    //whether the server should try to make the port reachable from the internet
    public static boolean tryToOpenPort;

    public static void save() {
    }

    public static void load() {
        Preferences prefs = Preferences.userRoot();
        port = prefs.getInt("port", 14441);
        tryToOpenPort = prefs.getBoolean("tryToOpenPort", true);
    }

}
