/*
 * Checks that ValidataSender can resend a lost packet. With 2048 bytes and a length of 1000, it
 * sends two packets, and an 'm' request for packet 1 must bring that packet back, encoded by
 * adding key bytes. sendData blocks until a 'd' arrives, so it runs on its own thread.
 */
package com.mitera.streampie.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ValidataSenderTest {

    @Test
    void resendsAMissingLastPacketWithOnlyWhatIsLeftOfTheLength() throws Exception {
        InetAddress localhost = InetAddress.getLoopbackAddress();
        DatagramSocket receiver = new DatagramSocket(0, localhost), senderSocket = new DatagramSocket();
        ValidataSender sender = new ValidataSender("KEY");
        byte[] bytes = new byte[2048];
        Arrays.fill(bytes, (byte) 7);

        Thread sending = new Thread(() -> sender.sendData(bytes, 1000, senderSocket, localhost, receiver.getLocalPort()));
        sending.start();
        // A length of 1000 is split into 512 bytes, then the remaining 488, each after a 4-byte
        // header.
        assertEquals(4 + 512, receive(receiver).length);
        assertEquals(4 + 488, receive(receiver).length);

        // 'm', chunk id 0, missing packet 1
        sender.addResponseToQueue(new DatagramPacket(new byte[]{'m', 0, 1}, 3));
        byte[] resent = receive(receiver);
        // The resent packet's header bytes must be 'v', 0, 1, 1.
        assertArrayEquals(new byte[]{'v', 0, 1, 1}, Arrays.copyOf(resent, 4));
        assertEquals(4 + 488, resent.length);
        for (int i = 4; i < resent.length; i++) {
            // Payload byte i sits at data offset 512 + i − 4. For i = 4 that is offset 512, and
            // 512 % 3 = 2 gives 'Y', so the byte is 7 + 'Y'.
            assertEquals(7, resent[i] - "KEY".charAt((512 + i - 4) % 3));
        }

        // A lone 'd' ends the transfer, and join waits until sendData returns.
        sender.addResponseToQueue(new DatagramPacket(new byte[]{'d'}, 1));
        sending.join();
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.setSoTimeout(5000);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
