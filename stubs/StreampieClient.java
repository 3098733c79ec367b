/*
 * Stand-in for the phone client. It is not the real app, only a plain replacement that speaks
 * the same UDP messages, so the program can be run and tested on one machine.
 *
 * Run: java [-Dstreampie.serverIP=ADDRESS] stubs/StreampieClient.java KEY COMMAND...
 *      (the Streampie server is looked for at 127.0.0.1:14400 when no address is given)
 *
 *   library                         prints the media library
 *   play ID BITRATE OUT [STOP_KB]   plays media ID (bitrate 0: the file itself) into the file OUT;
 *                                   with STOP_KB it stops once that many kB have arrived
 *
 * It asks the Streampie server for the media server of KEY, echoes the media server's handshake
 * ('c' + KEY), sends a heartbeat 'b' and waits for its answer, then runs the commands in order.
 * Data arrives as Validata: chunks of up to 256 packets ('v', chunk id, packet count, packet
 * index, up to 512 bytes), each byte sent plus KEY[offset % KEY length]. Each chunk is answered
 * with 'd' when all is there, or with 'm', the chunk id and the missing indices. A lone 'd' ends
 * a transfer.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class StreampieClient {

    private static final int kMaxContentSize = 512;

    private static DatagramSocket socket;
    private static SocketAddress mediaServer;
    private static byte[] key;

    public static void main(String[] args) throws Exception {
        key = args[0].getBytes();
        socket = new DatagramSocket();
        socket.setReceiveBufferSize(1 << 20);

        byte[] request = ("C" + args[0]).getBytes();
        InetAddress serverIP = InetAddress.getByName(System.getProperty("streampie.serverIP", "127.0.0.1"));
        socket.send(new DatagramPacket(request, request.length, serverIP, 14400));
        receive(null, 0, 'c');
        System.out.println("Connected with " + mediaServer);

        send("b");
        receive(null, 0, 'b');
        System.out.println("Heartbeat answered");

        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("library")) {
                send("l");
                ByteArrayOutputStream library = new ByteArrayOutputStream();
                receive(library, 0, 'd');
                System.out.println(library.toString());
            } else if (args[i].equals("play")) {
                String id = args[++i], bitrate = args[++i], outFile = args[++i];
                long stopBytes = i + 1 < args.length && args[i + 1].matches("\\d+") ? Long.parseLong(args[++i]) * 1024 : 0;

                try (OutputStream out = new FileOutputStream(outFile)) {
                    send("P:" + bitrate + ":" + id);
                    long bytes = receive(out, stopBytes, stopBytes > 0 ? 'o' : 'd');
                    System.out.println((stopBytes > 0 ? "Stopped after " : "Played ") + bytes + " bytes");
                }
            } else {
                System.out.println("Unknown command: " + args[i]);
                System.exit(2);
            }
        }
        System.exit(0);
    }

    private static void send(String message) throws Exception {
        socket.send(new DatagramPacket(message.getBytes(), message.length(), mediaServer));
    }

    /**
     * Receives until the lone message `end` arrives, rebuilding the Validata chunks into out. Once
     * stopBytes have arrived (when above 0) it sends the stop 'o' and waits for its answer.
     *
     * @return the number of bytes written
     */
    private static long receive(OutputStream out, long stopBytes, char end) throws Exception {
        int chunkId = -1, received = 0, idle = 0;
        byte[][] chunk = new byte[0][];
        boolean stopping = false;
        long written = 0;

        socket.setSoTimeout(200);
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            try {
                socket.receive(packet);
                idle = 0;
            } catch (SocketTimeoutException ex) {
                if (++idle > 150) {
                    throw new Exception("No answer for 30 seconds");
                }
                // Ask for what is missing of the chunk that is still open
                if (received < chunk.length && !stopping) {
                    ByteArrayOutputStream missing = new ByteArrayOutputStream();
                    missing.write('m');
                    missing.write(chunkId);
                    for (int index = 0; index < chunk.length; index++) {
                        if (chunk[index] == null) {
                            missing.write(index);
                        }
                    }
                    socket.send(new DatagramPacket(missing.toByteArray(), missing.size(), mediaServer));
                }
                continue;
            }

            byte[] data = packet.getData();
            int length = packet.getLength();

            if (data[0] == 'c' && new String(data, 1, length - 1).equals(new String(key))) {
                // Handshake: echo it to the media server that sent it
                mediaServer = packet.getSocketAddress();
                socket.send(new DatagramPacket(data, length, mediaServer));
                if (end == 'c') {
                    return 0;
                }
            }
            if (length == 1 && data[0] == end) {
                return written;
            }
            if (data[0] != 'v' || length < 4 || stopping) {
                continue;
            }

            int id = data[1] & 0xFF, count = data[2] & 0xFF, index = data[3] & 0xFF;
            if (id != chunkId) {
                chunkId = id;
                chunk = new byte[count == 0 ? 256 : count][];
                received = 0;
            }
            if (index >= chunk.length || chunk[index] != null) {
                continue;
            }

            chunk[index] = new byte[length - 4];
            for (int i = 0; i < chunk[index].length; i++) {
                int offset = index * kMaxContentSize + i;
                chunk[index][i] = (byte) (data[4 + i] - key[offset % key.length]);
            }

            if (++received == chunk.length) {
                for (byte[] part : chunk) {
                    out.write(part);
                    written += part.length;
                }
                send("d");

                if (stopBytes > 0 && written >= stopBytes) {
                    stopping = true;
                    send("o");
                }
            }
        }
    }
}
