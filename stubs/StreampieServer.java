/*
 * Stand-in for the Streampie server: the rendezvous that media servers register with and that
 * phone clients reach them through. It is not the real server, only a plain replacement that
 * speaks the same UDP messages, so the program can be run and tested on one machine.
 *
 * Run: java stubs/StreampieServer.java [port]     (port 14400 when none is given)
 *
 *   'R'        a media server registers: answered with 'R' + a new key; the sender is kept for it
 *   'r' + key  a media server reconnects: answered with 'r'; the sender is kept for the key
 *   'b'        heartbeat of a media server: no answer
 *   'C' + key  a client asks for the media server of a key: that media server is sent
 *              'C' + the client's ip:port, and starts the handshake with the client itself
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;

public class StreampieServer {

    private static final String kKeyCharacters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14400;
        HashMap<String, SocketAddress> mediaServers = new HashMap<>();   // <key, media server>
        SecureRandom random = new SecureRandom();

        try (DatagramSocket socket = new DatagramSocket(port)) {
            System.out.println("Listening on UDP port " + port);

            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                socket.receive(packet);
                if (packet.getLength() == 0) {
                    continue;
                }

                InetSocketAddress sender = (InetSocketAddress) packet.getSocketAddress();
                char command = (char) packet.getData()[0];
                String key = new String(packet.getData(), 1, packet.getLength() - 1).trim();
                String answer = null;

                switch (command) {
                    case 'R':
                        do {
                            StringBuilder newKey = new StringBuilder();
                            for (int i = 0; i < 6; i++) {
                                newKey.append(kKeyCharacters.charAt(random.nextInt(kKeyCharacters.length())));
                            }
                            key = newKey.toString();
                        } while (mediaServers.containsKey(key));
                        mediaServers.put(key, sender);
                        answer = "R" + key;
                        System.out.println("Registered " + key + " at " + sender);
                        break;
                    case 'r':
                        mediaServers.put(key, sender);
                        answer = "r";
                        System.out.println("Reconnected " + key + " at " + sender);
                        break;
                    case 'C':
                        SocketAddress mediaServer = mediaServers.get(key);
                        if (mediaServer == null) {
                            System.out.println("No media server for key " + key);
                            break;
                        }
                        send(socket, "C" + sender.getAddress().getHostAddress() + ":" + sender.getPort(), mediaServer);
                        System.out.println("Client " + sender + " asks for " + key + " at " + mediaServer);
                        break;
                    default:
                        break;
                }

                if (answer != null) {
                    send(socket, answer, sender);
                }
            }
        }
    }

    private static void send(DatagramSocket socket, String message, SocketAddress address) throws Exception {
        byte[] bytes = message.getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, address));
    }
}
