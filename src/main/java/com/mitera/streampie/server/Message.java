/*
 * Builds outgoing JSON messages from a type and a string content, and parses incoming JSON into
 * type, id, key and an array of content. Outgoing ids come from a static counter shared by every
 * message in the process; a static received counter is declared beside it.
 */
package com.mitera.streampie.server;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {

    public int id;
    public static int messagesSendCount = 0;
    public static int messagesReceivedCount = 0;
    public String type;
    public String content;
    public String key;
    public JSONArray contentList;
    public int sourcePort;
    public InetAddress sourceIP;
    public DatagramPacket packet;

    public static final String kTypeSearch = "search",
            kTypePing = "ping",
            kTypeSearchResult = "search_result",
            kTypePlay = "play",
            kTypeStop = "stop";
    public static final String kContent = "content", kType = "type", kQuery = "query", kID = "kID", kKey = "kKey";

    /**
     * Takes the current send count as the id and then increments it, so the first message gets 0,
     * the next 1, and so on.
     */
    public Message(String type, String content) {
        id = messagesSendCount++;
        this.type = type;
        this.content = content;
    }

    /**
     * Writes type, content and id under the kType, kContent and kID keys; returns null if building
     * the JSON throws.
     */
    public String getJSONString() {
        try {
            JSONObject json = new JSONObject();
            json.put(kType, type);
            json.put(kContent, content);
            json.put(kID, id);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads type, id, key and the content array in that order; if any is missing, the exception is
     * printed and the fields read before it stay set while the rest keep their defaults.
     */
    public Message(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONObject jsonObject = new JSONObject();
            type = json.getString(kType);
            id = json.getInt(kID);
            key = json.getString(kKey);
            contentList = json.getJSONArray(kContent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
