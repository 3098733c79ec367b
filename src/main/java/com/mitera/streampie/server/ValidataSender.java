package com.mitera.streampie.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ValidataSender {

    private int id                          = -1;

    public static final char kValidataPacket = 'v';
    public static final char kValidataDone = 'd';
    public static final char kValidataMissing = 'm';
    public static final int MAX_RETRIES = 10;

    private List<DatagramPacket> responseQueue = Collections.synchronizedList(new ArrayList<>());
    private DatagramSocket socket;
    private DatagramPacket lastSendPacket;
    private InetAddress inetAddress;
    private int port;
    private volatile boolean shouldStop     = false;
    private byte[] sendBytes;
    private int sendLength;
    private int numberOfPackets             = 0;
    private int retries                     = 0;

    private byte[] encryptionKey;

    public ValidataSender(String encryptionString){
        encryptionKey = encryptionString.getBytes();
    }

    /**
     * Re-sends certain packets (as requested by the client)
     * @param resendPackets The packets that need to be resend
     */
    private void resend(byte[] resendPackets){
        System.out.println("Client still missing: " + resendPackets.length + " packets.");
        try {
            for(int i = 0; i < resendPackets.length; i++){
                int index = (resendPackets[i] & 0xFF);
                int count = resendPackets.length;

                ByteBuffer byteBuffer       = ByteBuffer.allocate(StreamingClient.MaxContentSize + 4);
                byteBuffer.put((byte)kValidataPacket);
                byteBuffer.put((byte)id);
                byteBuffer.put((byte)count);
                byteBuffer.put((byte)index);

                // At most the max content size; the last package takes only what is left of the length
                int numberOfBytes  = sendLength - (index * StreamingClient.MaxContentSize);
                numberOfBytes= numberOfBytes > StreamingClient.MaxContentSize ? StreamingClient.MaxContentSize : numberOfBytes;
                byteBuffer.put(sendBytes, index * StreamingClient.MaxContentSize, numberOfBytes);

                DatagramPacket dp = new DatagramPacket(byteBuffer.array(), byteBuffer.position(), inetAddress, port);
                socket.send(dp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Check up with client again before sending
        validate();
    }

    /**
     * Sends the provided bytes to the client
     * @param bytes The bytes that need to be send to the client
     */
    public void sendData(byte[] bytes, int length, DatagramSocket socket, InetAddress inetAddress, int port){

        // Simple additive encryption with encryptionKey
       for(int i = 0; i < bytes.length; i++){
           bytes[i] += encryptionKey[i % encryptionKey.length];
       }

        // So we can tell which packet is which (and so we can detect dropped packets from old sessions)
        id++;
        id %=256;

        shouldStop = false;
        retries = 0;
        sendBytes = bytes;
        sendLength = length;
        this.inetAddress = inetAddress;
        this.port = port;
        this.socket = socket;

        numberOfPackets = length / StreamingClient.MaxContentSize;
        if(length % StreamingClient.MaxContentSize != 0){
            numberOfPackets++;
        }

        System.out.println("Sending total of:" + numberOfPackets + " with a size of " + (length / 1024) + "kb");
        for(int i = 0; i < numberOfPackets; i++){
            if(shouldStop){
                try {
                    socket.setSoTimeout(0);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                // Send the packet id, packet count + data
                byte index = (byte)i;
                byte count = (byte)numberOfPackets;

                ByteBuffer byteBuffer       = ByteBuffer.allocate(StreamingClient.MaxContentSize + 4);
                byteBuffer.put((byte)kValidataPacket);
                byteBuffer.put((byte)id);
                byteBuffer.put(count);
                byteBuffer.put(index);

                // At most the max content size; the last package takes only what is left of the length
                int numberOfBytes  = length - (i * StreamingClient.MaxContentSize);
                numberOfBytes= numberOfBytes > StreamingClient.MaxContentSize ? StreamingClient.MaxContentSize : numberOfBytes;
                byteBuffer.put(bytes, i * StreamingClient.MaxContentSize, numberOfBytes);

                DatagramPacket dp = new DatagramPacket(byteBuffer.array(), byteBuffer.position(), inetAddress, port);
                socket.send(dp);
                Thread.sleep(0, 200000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Check up with client if all data arrived correctly
        validate();
    }

    public void addResponseToQueue(DatagramPacket packet){
        responseQueue.add(packet);
    }

    public void stop(){
        shouldStop = true;
    }

    private void validate(){
        System.out.println("Validating..");
        if(shouldStop){
            return;
        }
        try {
            // Wait for response for a maximum of 5 seconds
            int validateTimeout = 0;
            while(responseQueue.isEmpty()){
                if(validateTimeout > 5000){
                    System.out.println("Failed to get a validation response from client, stopping transfer");
                    shouldStop = true;
                    return;
                }

                if(shouldStop){
                    return;
                }

                // We update it every millisecond
                validateTimeout++;
                Thread.sleep(1);
            }

            // Remove the validate message from the queue
            DatagramPacket validatePacket = responseQueue.remove(0);
            byte[] buffer = validatePacket.getData();

            if(buffer[0] == kValidataMissing){
                System.out.println("Client indicates packets missing");
                if(validatePacket.getLength() == 2){
                    System.out.println("But we got an empty response so.. yeah.. continue?");
                    return;
                }

                // The client won't send the correct id each time (for example when the packet is clipped); resend at
                // most MAX_RETRIES times
                if((buffer[1] & 0xFF) == id && retries++ < MAX_RETRIES) {
                    resend(Arrays.copyOfRange(buffer, 2, validatePacket.getLength()));
                }
                return;
            } else if(buffer[0] == UDPServer.kStop) {
                shouldStop = true;
                System.out.println("Got stop request");
                return;
            }

            System.out.println("Client got all packets");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
