/*
 * Groups MediaItem objects under a name and numeric ID, and moves them to and from JSON. The JSON
 * constructor reads "id", "name" and an "items" array, building each item with MediaItem's JSON
 * constructor. getJSON writes the storage form, whose items carry their paths and can be read back
 * by that constructor. getServerJSON writes each item's server form instead, which has no path.
 */
package com.mitera.streampie.medialibrary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A folder in the media library.
 */
public class MediaFolder {

    public String name;
    public int id;
    public ArrayList<MediaItem> mediaItems = new ArrayList<>();


    public MediaFolder(String name, int id) {
        this.id = id;
        this.name = name;
    }


    /**
     * Restores this media folder based on a JSONObject
     * @param json the JSONObject
     */
    public MediaFolder(JSONObject json) {
        // Errors are printed, not thrown, so a missing key or bad item ends reading there: fields
        // already set and items already added stay.
        try {
            this.id = json.getInt("id");
            this.name = json.getString("name");

            // Get the items in this folder
            JSONArray mediaItemsJSON = json.getJSONArray("items");
            for ( int i =0; i < mediaItemsJSON.length(); i++ ) {
                MediaItem mediaItem = new MediaItem(mediaItemsJSON.getJSONObject(i));
                mediaItems.add(mediaItem);
            }

        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }


    /**
     * Same structure as getJSON except for the item form; an empty folder yields an empty "items"
     * array.
     */
    public JSONObject getServerJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("id", this.id);

            JSONArray mediaItemsArray = new JSONArray();
            for (MediaItem item : mediaItems) {
                mediaItemsArray.put(item.getServerJSON());
            }


            json.put("items",mediaItemsArray);

        }catch ( Exception ex ) {
            ex.printStackTrace();
        }

        return json;
    }

    public JSONObject getJSON() {

        JSONObject json = new JSONObject();

        try {

            json.put("name", this.name);
            json.put("id",this.id);


            JSONArray mediaItemsArray = new JSONArray();
            for (MediaItem item : mediaItems) {
                    mediaItemsArray.put(item.getJSON());
            }

            json.put("items",mediaItemsArray);


        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        return json;

    }




}
