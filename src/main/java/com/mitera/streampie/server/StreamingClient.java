/*
 * Serves one client over a shared datagram socket: handlePacket dispatches on the first byte of
 * each packet to start a stream, answer a heartbeat, stop, send the media library, or pass
 * 'd'/'m'/'o' packets to the current ValidataSender. A stream runs on its own thread, reading the
 * output file in fixed chunks as conversion reports progress and handing each chunk to a
 * ValidataSender. The handler and streaming threads share currentMediaItem, isStreaming,
 * shouldStopStreaming and streamingThread, and a new stream first stops and joins the old one. The
 * constructor also starts a heartbeat thread.
 */
package com.mitera.streampie.server;

import com.mitera.streampie.medialibrary.MediaItem;
import com.mitera.streampie.medialibrary.MediaLibrary;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamingClient {

    /**
     * Set true by the streaming thread once it starts and cleared only on a forced stop.
     */
    private boolean isStreaming = false;
    /**
     * Volatile so the streaming thread sees a stop requested from the handler thread.
     */
    private volatile boolean shouldStopStreaming = false;
    private MediaItem currentMediaItem;
    private Thread streamingThread;
    private String connectionKey;
    /**
     * Each chunk is 512 * 256 = 131072 bytes (128 KiB).
     */
    public static int MaxContentSize = 512, ValidataPacketSize = MaxContentSize * 256;
    /**
     * Replaced by a new instance for every library send and every stream, so packets forwarded
     * later reach whichever sender is current.
     */
    public ValidataSender validataSender;

    private final DatagramSocket mainSocket;
    private final MediaLibrary mediaLibrary;
    public InetAddress ipAddress;
    public int port;

    public StreamingClient(String connectionKey, DatagramSocket mainSocket, MediaLibrary mediaLibrary, InetAddress ipAddress, int port) {
        this.connectionKey = connectionKey;
        this.mainSocket = mainSocket;
        this.mediaLibrary = mediaLibrary;
        this.ipAddress = ipAddress;
        this.port = port;
        this.validataSender = new ValidataSender(connectionKey);

        // Every client instance starts its own heartbeat thread here.
        heartBeat();
    }

    /**
     * Send out a heartbeat every 30 seconds to keep the connection alive.
     */
    private void heartBeat() {
        new Thread(new Runnable() {

            public void run() {
                // The loop has no exit, so 'b' keeps going out every 30 seconds to whatever
                // ipAddress and port hold at that moment.
                while (true) {
                    try {
                        Thread.sleep(30000);
                        sendResponse(new byte[]{'b'}, ipAddress, port);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Play packet format: P:bitrate:mediaID (100kbit example: P:100:12)
     *
     * @param packet
     */
    public void handlePacket(DatagramPacket packet) {

        try {
            // getData returns the whole backing buffer, not only the received bytes, so the play
            // text is trimmed below.
            byte[] data = packet.getData();

            switch (data[0]) {
                case 'P':
                    // trim drops trailing padding bytes below space; for "P:100:12" the parts are
                    // "P", "100", "12", giving bitrate 100 and media id "12". Missing parts throw
                    // and are logged below.
                    String playInfo = new String(data, 0, data.length).trim();

                    String[] playInfoParts = playInfo.split(":");
                    // A bitrate of 0 or less streams the original file without conversion.
                    int conversionBitRate = Integer.parseInt(playInfoParts[1]);
                    String id = playInfoParts[2];

                    startStreamingMediaItem(id, conversionBitRate, packet.getAddress(), packet.getPort());

                    break;
                case 'b':
                    //Heartbeat
                    sendResponse(new byte[]{'b'}, packet.getAddress(), packet.getPort());
                    break;
                case 'o':
                    //Confirms receipt of a stop request, and stops all current streaming, if still active
                    if (currentMediaItem != null) {
                        currentMediaItem.stopConverting();
                    }

                    // The 'o' packet is also forwarded to the sender before the stop proceeds.
                    validataSender.addResponseToQueue(packet);

                    if (isStreaming) {
                        shouldStopStreaming = true;
                    }

                    if (streamingThread != null && streamingThread.isAlive()) {
                        // Blocks this handler until the streaming thread notices the flag, which
                        // it checks once per loop pass.
                        streamingThread.join();
                    }

                    // Answered once the stream has stopped, so no more of its data follows
                    sendResponse(new byte[]{'o'}, packet.getAddress(), packet.getPort());
                    break;
                case 'l':
                    //library
                    sendMediaLibrary(packet.getAddress(), packet.getPort());
                    break;
                case 'd':
                case 'm':
                    // Passed unchanged to the current ValidataSender.
                    validataSender.addResponseToQueue(packet);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any failure, such as a malformed play request, is logged and the packet is dropped.
            Logger.getLogger(StreamingClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void sendMediaLibrary(InetAddress destinationAddress, int destinationPort) {
        System.out.print("Sending media library to " + destinationAddress.getHostAddress());
        String jsonLibrary = mediaLibrary.getJSON();

        // Encoded with the platform default charset.
        byte[] libraryBytes = jsonLibrary.getBytes();

        // For 300000 bytes this gives 1 + 300000 / 131072 = 3 chunks, the last holding 37856
        // bytes; a length that is an exact multiple yields a final chunk of 0 bytes.
        int numberOfPackets = 1 + libraryBytes.length / ValidataPacketSize;
        validataSender = new ValidataSender(connectionKey);
        int bytesRead = 0;
        for (int i = 0; i < numberOfPackets; i++) {
            byte[] sendBuffer = new byte[ValidataPacketSize];

            // A full chunk unless the remaining tail is shorter.
            int readNumberOfBytes = bytesRead + ValidataPacketSize < libraryBytes.length ? ValidataPacketSize : (libraryBytes.length - bytesRead);
            // The source offset i * ValidataPacketSize always equals bytesRead.
            System.arraycopy(libraryBytes, i * sendBuffer.length, sendBuffer, 0, readNumberOfBytes);

            validataSender.sendData(sendBuffer, readNumberOfBytes, mainSocket, destinationAddress, destinationPort);
            bytesRead += ValidataPacketSize;
        }

        // Sent after all chunks to mark the end of the library.
        sendResponse(new byte[]{'d'}, destinationAddress, destinationPort);
    }

    private void startStreamingMediaItem(String id, int conversionBitRate, InetAddress destinationAddress, int destinationPort) {
        // The old stream is stopped and joined before the new one starts, then the flag is cleared
        // so the new thread does not stop at once.
        if (currentMediaItem != null && isStreaming) {
            try {
                System.out.println("Media was still streaming, waiting for finish");
                currentMediaItem.stopConverting();
                shouldStopStreaming = true;
                if (streamingThread != null && streamingThread.isAlive()) {
                    streamingThread.join();
                }
                System.out.println("Done waiting for stream.");
                shouldStopStreaming = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A non-numeric id throws here and is logged by handlePacket.
        MediaItem mediaItem = mediaLibrary.getMediaFileByID(Integer.parseInt(id)); //Get the wanted file from the library
        // Without conversion this stays true, so the streaming loop takes the done branch and
        // reads the original file straight through.
        mediaItem.isDoneConverting = true;

        // The converted file is named kOutputFileLocation plus the stored client IP without its
        // slash, ending in .flv for video or .mp3 otherwise.
        String bufferFile = (conversionBitRate > 0 ? (MediaItem.kOutputFileLocation + ipAddress.toString().replace("/", "") + (mediaItem.isVideo() ? ".flv" : ".mp3")) : mediaItem.path); //Get file path of output file that will be played
        if (conversionBitRate > 0) {
            mediaItem.isDoneConverting = false;
            // Conversion starts before the streaming thread opens bufferFile.
            mediaItem.startConverting(bufferFile, conversionBitRate);
        }

        currentMediaItem = mediaItem;
        streamingThread = new Thread(new Runnable() {
            public void run() {
                try {
                    File streamingFile = new File(bufferFile);
                    // Set inside the new thread, so a check made right after start may still see
                    // the old value.
                    isStreaming = true;

                    RandomAccessFile raf = new RandomAccessFile(streamingFile, "r");

                    long offset = 0;
                    byte[] buffer = new byte[ValidataPacketSize];
                    int bytesRead = 0;
                    validataSender = new ValidataSender(connectionKey);

                    while (true) {
                        // A chunk is sent only once conversion is past its end, in whole kB: at
                        // offset 0, convertedKBytes must exceed 131072 / 1024 = 128.
                        if (currentMediaItem.convertedKBytes > ((offset + buffer.length) / 1024)) {

                            raf.seek(offset);

                            bytesRead = raf.read(buffer, 0, buffer.length);

                            validataSender.sendData(buffer, bytesRead, mainSocket, destinationAddress, destinationPort);

                            offset += bytesRead;

                            System.out.println("Offset in kB: " + offset / 1024);

                        } else if (currentMediaItem.isDoneConverting) {
                            System.out.println("Done converting!");

                            raf.seek(offset);

                            bytesRead = raf.read(buffer, 0, buffer.length);

                            validataSender.sendData(buffer, bytesRead, mainSocket, destinationAddress, destinationPort);

                            offset += bytesRead;

                            // A short read means the file end was reached, so the stream is closed
                            // after the final chunk.
                            if (bytesRead < buffer.length) {
                                Thread.sleep(100); //short wait before signalling the end of the stream
                                sendResponse(new byte[]{'d'}, destinationAddress, destinationPort);
                                raf.close();
                                return;
                            }
                        }

                        // Checked after any send in each pass, so a stop waits for at most one
                        // chunk.
                        if (shouldStopStreaming) {
                            System.out.println("Forced to stop streaming :'(");
                            currentMediaItem.stopConverting();
                            shouldStopStreaming = false;
                            isStreaming = false;
                            raf.close();
                            return;
                        }

                        // Pauses 200000 ns (0.2 ms) per pass while polling conversion progress.
                        Thread.sleep(0, 200000);
                    }

                } catch (Exception ex) {
                    // Any error, such as the file not existing yet, prints and ends the thread;
                    // isStreaming keeps its value.
                    ex.printStackTrace();
                }
            }
        });
        streamingThread.start();
    }

    /**
     * Send failures are printed and not rethrown, so callers carry on.
     */
    private void sendResponse(byte[] content, InetAddress destinationAddress, int destinationPort) {
        try {
            DatagramPacket dp = new DatagramPacket(content, content.length, destinationAddress, destinationPort);
            mainSocket.send(dp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
