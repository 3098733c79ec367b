/*
 * Holds the library as a map from folder name to MediaFolder. The constructor loads it from a JSON
 * file, and addToLibrary and clear write it back. The file holds the static ID counter, the search
 * path and each folder's getJSON form. getJSON builds a separate client form from the host name
 * and each folder's getServerJSON. The counter is static, so every instance shares it, and loading
 * overwrites it with the saved value.
 */
package com.mitera.streampie.medialibrary;

import com.mitera.streampie.server.Core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Holds the entire media library
 */
public class MediaLibrary {


    public boolean hasMedia = false;
    private static int mediaIDIndex = 0;    // The current media ID index. Increase when adding a new file to get a unique ID

    /**
     * Returns the current value, then increments it: after a load that read 7, calls return 7,
     * then 8.
     */
    public static int createMediaID() {
        return mediaIDIndex++;
    }



    // The filename where the library is stored
    public static final String kLibraryPath = Core.getAppStorageLocation() + "library.dat";
    public static final String kMediaIDIndex = "mediaIndex";
    public static final String kSearchPath = "searchPath";
    public static final String kMediaList = "mediaList";


    /**
     * Keyed by folder name alone, so same-named folders from different places merge into one
     * entry.
     */
    private HashMap<String, MediaFolder> mediaLibrary = new HashMap<>();         // <Folder name,MediaFolder>

    private String searchPath = "";                                                 // E.g. /media/hdd/media/
    private ArrayList<String> searchPaths = new ArrayList<>();

    /**
     * Sums the item counts of all folders; the total is kept in an int and widened on return.
     */
    public long getFileCount() {
        int fileCount = 0;
        for(Map.Entry<String, MediaFolder> entry : mediaLibrary.entrySet()) {
            MediaFolder folder = entry.getValue();

            fileCount += folder.mediaItems.size();
        }

        return fileCount;
    }

    /**
     * FileWriter truncates, so each save replaces the whole file; folder order follows the
     * HashMap's iteration order. On error the message is printed and the in-memory library is
     * unchanged.
     */
    private void saveLibrary() {

        try {

            JSONObject mediaLibraryJSON = new JSONObject();

            mediaLibraryJSON.put(kMediaIDIndex,mediaIDIndex);
            mediaLibraryJSON.put(kSearchPath, searchPath);

            JSONArray mediaListJSON = new JSONArray();


            for( Map.Entry<String, MediaFolder> entry : mediaLibrary.entrySet() ){

                MediaFolder mediaFolder = entry.getValue();
                JSONObject json = mediaFolder.getJSON();
                mediaListJSON.put(json);

            }

            mediaLibraryJSON.put(kMediaList,mediaListJSON);

            String jsonString = mediaLibraryJSON.toString();

            // Save to library.dat
            File file = new File(kLibraryPath);
            if ( !file.exists() )  {
                file.createNewFile();
            }


            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(jsonString, 0, jsonString.length());
            writer.flush();
            writer.close();

        } catch ( Exception ex ) {
            ex.printStackTrace();
        }




    }


    private void loadLibrary() {

        try {

            String line = null;
            String jsonString = "";

            File file = new File(kLibraryPath);
            // With no file the library stays empty and the ID counter keeps its current value.
            if ( !file.exists()) {

                hasMedia = false;
                return;
            }


            try(BufferedReader br = new BufferedReader(new FileReader(kLibraryPath))){


                while ((line = br.readLine()) != null) {
                    // Build the json string
                    jsonString += line;
                }



            } catch ( Exception ex ) {
                ex.printStackTrace();
            }

            // An empty file leaves the library empty. A parse error or missing key jumps to the
            // outer catch, so folders read before it stay and hasMedia is not updated.
            if (jsonString.length() > 0) {

                JSONObject mediaLibraryJSON = new JSONObject(jsonString);

                searchPath = mediaLibraryJSON.getString(kSearchPath);
                // Restoring the counter makes new IDs continue from the saved value instead of
                // restarting at zero and colliding with stored items.
                mediaIDIndex = mediaLibraryJSON.getInt(kMediaIDIndex);

                JSONArray mediaListJSON = mediaLibraryJSON.getJSONArray(kMediaList);

                for (int i = 0; i < mediaListJSON.length(); i++) {
                    MediaFolder mediaFolder = new MediaFolder( mediaListJSON.getJSONObject(i) );
                    // If the file has two folders with the same name, the later one replaces the
                    // earlier.
                    mediaLibrary.put( mediaFolder.name, mediaFolder );
                }

            }

            hasMedia = mediaLibrary.size() > 0;

        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

    }



    /**
     * Returns the shape {"name": host, "content": [folders]}.
     */
    public String getJSON() {

        JSONObject json = new JSONObject();

        json.put("name", Core.getHostName());

        JSONArray mediaListJSON = new JSONArray();


        for( Map.Entry<String, MediaFolder> entry : mediaLibrary.entrySet() ){

            MediaFolder mediaFolder = entry.getValue();
            JSONObject jsonElement = mediaFolder.getServerJSON();
            mediaListJSON.put(jsonElement);

        }



        json.put("content",mediaListJSON);


        return json.toString();

    }

    /**
     * A new folder name stores the incoming MediaFolder object itself. For an existing name, only
     * items whose path is not yet there are added. Example: the existing folder has a.mp3 and
     * b.mp3, and c.mp3 and a.mp3 arrive; only c.mp3 is added.
     */
    public void addToLibrary(HashMap<String, MediaFolder> addFiles) {

        // Move the newly all found media to the library
        for ( Map.Entry<String, MediaFolder> entry : addFiles.entrySet() ) {
            MediaFolder mediaFolder = entry.getValue();

            // Check from existing and add. Ignore duplicates
            if (mediaLibrary.containsKey(mediaFolder.name)) {
                MediaFolder existingFolder = mediaLibrary.get(mediaFolder.name);

                // Add new media to the existing folder
                for ( MediaItem newItem : mediaFolder.mediaItems ) {
                    boolean mediaFileExists = false;

                    for ( MediaItem checkItem : existingFolder.mediaItems ) {
                        if (newItem.path.equals(checkItem.path) ) {
                            mediaFileExists = true;
                            break;
                        }
                    }

                    // New file, add it
                    if ( !mediaFileExists ) {
                        existingFolder.mediaItems.add(newItem);
                    }
                }

            } else {

                mediaLibrary.put(mediaFolder.name, mediaFolder);
            }
        }

        hasMedia = mediaLibrary.size() > 0;

        // Every merge rewrites the whole file.
        saveLibrary();

    }


    /**
     * The ID counter is left unchanged, so IDs keep counting after a clear.
     */
    public void clear() {

        mediaLibrary.clear();
        hasMedia = false;
        saveLibrary();
    }

    public MediaLibrary() {
        loadLibrary();
    }

    /**
     * Searches only items, not folders, across all folders; it returns the first match, or null
     * when none has the ID.
     */
    public MediaItem getMediaFileByID(int id) {
        for ( Map.Entry<String, MediaFolder> entry : mediaLibrary.entrySet() ) {
            MediaFolder mediaFolder = entry.getValue();

            for ( MediaItem item : mediaFolder.mediaItems ) {
                if ( item.id == id ) {
                    return item;
                }
            }
        }

        return null;
    }


}
