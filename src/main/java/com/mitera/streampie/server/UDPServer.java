package com.mitera.streampie.server;

import com.mitera.streampie.medialibrary.MediaLibrary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class UDPServer {
    private boolean     shouldStopStreaming     = false;
    private boolean     isStreaming             = false;

    public boolean      isConnected;

    // UDP Message identifiers
    public static final char kHeartbeat         = 'b';
    public static final char kData              = 'd';
    public static final char kMediaList         = 'l';
    public static final char kStop              = 'o';

    public static final char kPlay              = 'p';
    public static final char kSearch            = 's';
    public static final char kDisconnect        = 'x';

    public static final char kServerRegister    = 'R';
    public static final char kServerReconnect   = 'r';
    public static final char kP2PConnect        = 'c';
    public static final char kServerConnectionRequest = 'C';

    public static final String kServerIP        = System.getProperty("streampie.serverIP", "203.0.113.10");
    public static final int kServerPort         = 14400;

    String connectionKey                        = "";
    String kConnectionKey                       = "connection_key";

    /**
     * Stores the connection key so in the event the server is disconnected, we can reconnect with the previous key
     * @param connectionKey
     */
    private void saveConnectionKey(String connectionKey){
        try {
            File prefsFile = new File(Core.getAppStorageLocation() + "prefs.dat");
            if(!prefsFile.exists()){
                prefsFile.createNewFile();
            }

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(prefsFile))) {
                bw.write(connectionKey, 0, connectionKey.length());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getStoredConnectionKey(){
        File prefsFile = new File(Core.getAppStorageLocation() + "prefs.dat");
        if(!prefsFile.exists()){
            return null;
        }

        String result = null;
        try(BufferedReader br = new BufferedReader(new FileReader( Core.getAppStorageLocation() + "prefs.dat"))) {

            result = br.readLine();
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    DatagramSocket      serverSocket;
    MediaLibrary        mediaLibrary;

    ArrayList<ClientConnection> connections = new ArrayList<>();
    HashMap<String, StreamingClient> streamingClients = new HashMap<String, StreamingClient>();

    public UDPServer(MediaLibrary mediaLibrary){
        this.mediaLibrary = mediaLibrary;
        startServer();
    }


    /**
     * Connects with the Streampie server and starts the listener service
     */
    private void startServer(){
        String connectionMessage = "";
        connectionKey = getStoredConnectionKey();

        // First time connection (no key yet)
        if(connectionKey == null) {
            connectionMessage += kServerRegister;
        }
        // Reconnect with key
        else {
            connectionMessage += kServerReconnect + connectionKey;
        }

        try {
            // On a reconnect the previous socket is closed, which also ends its listener
            if(serverSocket != null){
                serverSocket.close();
            }
            serverSocket = new DatagramSocket();

            // Set the traffic class to reliability
            serverSocket.setTrafficClass(0x04);
            InetAddress ip = InetAddress.getByName(kServerIP);
            DatagramPacket dp = new DatagramPacket(connectionMessage.getBytes(), connectionMessage.length(), ip, kServerPort);
            serverSocket.send(dp);

            // Wait for the main server's answer, for at most 5 seconds
            DatagramPacket serverPacket = new DatagramPacket(new byte[512], 512);
            serverSocket.setSoTimeout(5000);
            serverSocket.receive(serverPacket);

            // Let's see what we got...
            char command = (char)serverPacket.getData()[0];
            if(command == kServerRegister){
               connectionKey = new String(serverPacket.getData(),1,serverPacket.getLength() - 1).trim();
                saveConnectionKey(connectionKey);
            } else if(command == kServerReconnect){
                System.out.println("Reconnected with existing key");
                // Currently we don't do anything with this - we could do this in the future though
            }

            // If we got up to here all is well :)
            isConnected = true;
            listenForClients();

            // This is the service that we start to keep informing the main server we are still connected
            heartBeatService();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This sends some information to the main server periodically to indicate you are still connected.
     */
    private void heartBeatService(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Send a heartbeat every minute; once the internet is unreachable, reconnect (every minute until it
                // succeeds) and end this service
                while(true) {
                    try {
                        // Send heartbeat to main server
                        TimeUnit.MINUTES.sleep(1);

                        InetAddress ip = InetAddress.getByName(kServerIP);
                        DatagramPacket dp = new DatagramPacket(new byte[]{kHeartbeat}, 1, ip, kServerPort);
                        serverSocket.send(dp);

                        if(isConnected && isInternetAvailable()){
                            continue;
                        }

                        // Connection issue with the main server, try to reconnect..
                        // the socket isn't initialised anymore so lets completely reconnect to keep things maintainable
                        isConnected = false;

                        // Main server is disconnected
                        startServer();
                        if(isConnected){
                            break;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Checks if a connection internet is available
     *
     * @return Returns true if a connection to the internet is present
     */
    public static boolean isInternetAvailable() {

        // Try Google, Amazon, Facebook & Apple for 3 seconds each, if one is awake the host is connected to the internet
        if (isHostAvailable("google.com") || isHostAvailable("amazon.com") || isHostAvailable("facebook.com") || isHostAvailable("apple.com"))
            return true;
        else
            return false;
    }

    private static boolean isHostAvailable(String hostName) {
        try (Socket socket = new Socket()) {
            int port = 80;
            InetSocketAddress socketAddress = new InetSocketAddress(hostName, port);

            socket.connect(socketAddress, 3000);

            return true;
        } catch (Exception unknownHost) {
            return false;
        }
    }

    /**
     * This listens for incoming P2P connections etc.
     */
    private void listenForClients() {
        // Listen for incoming connections
        new Thread(new Runnable() {
            @Override
            public void run() {
                // While IO Streams are ready..
                while (isConnected) {
                    try {
                        //Get receive packet from client
                        byte[] buf = new byte[1024];
                        DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
                        serverSocket.setSoTimeout(0); // block until a packet arrives
                        serverSocket.receive(receivePacket);

                        //Get packet data and address
                        byte[] data = receivePacket.getData();

                        // Check if this is a connect call (only the main server hands on clients)
                        if(data[0] == kServerConnectionRequest && receivePacket.getAddress().equals(InetAddress.getByName(kServerIP)) && receivePacket.getPort() == kServerPort){
                            // Get the incoming connection client details (split ip and port via :)
                            String connectionString = new String(data, 1, receivePacket.getLength()-1);
                            System.out.println("Got connection request: " + connectionString);

                            String[] connectionParts = connectionString.split(":");
                            InetAddress clientIPAddress = InetAddress.getByName(connectionParts[0]);
                            int clientPort = Integer.parseInt(connectionParts[1]);

                            // This should be done in a separate thread to make sure we continue to listen for other
                            // connections
                            connectWithClient(clientIPAddress, clientPort);

                            // continue listening for other clients..
                            continue;
                        }

                        // At this point we already have a connection. We need to find the client connection;
                        StreamingClient client = streamingClients.get(receivePacket.getAddress().toString() + receivePacket.getPort());
                        if(client != null){
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    client.handlePacket(receivePacket);
                                }
                            }).start();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    volatile boolean isClientConnected = false;

    private void connectWithClient(InetAddress clientIPAddress, int clientPort){
        try {
            isClientConnected = false;
            Thread.sleep(1500);

            // Try to get a successful response from the client (try 50ms * 50 = 2.5 seconds)
            String handshake = kP2PConnect + connectionKey;
            DatagramPacket peerPacket = new DatagramPacket(handshake.getBytes(), handshake.length(), clientIPAddress, clientPort);

            Thread connectionThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        byte[] buf = new byte[1024];
                        DatagramPacket peerReceivePacket = new DatagramPacket(buf, buf.length);
                        serverSocket.setSoTimeout(2500); // no longer than the handshake attempts below
                        serverSocket.receive(peerReceivePacket);
                        String result = new String(peerReceivePacket.getData(), 0, peerReceivePacket.getLength());

                        if(result.equals(handshake)){
                            System.out.println("connection successfull");

                            InetAddress ipAddress = peerReceivePacket.getAddress();
                            int port = peerReceivePacket.getPort();
                            streamingClients.put(ipAddress.toString() + port, new StreamingClient(connectionKey, serverSocket, mediaLibrary, ipAddress, port));
                            isClientConnected = true;

                            // Send one more confirm back to the client
                            serverSocket.send(peerPacket);
                        }

                        System.out.println(result);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            connectionThread.start();

            for(int retries = 0; !isClientConnected && retries < 50; retries++) {
                System.out.println("Attempting handshake");
                serverSocket.send(peerPacket);
                Thread.sleep(50);
            }
            connectionThread.join();
            isClientConnected = false;

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
