/*
 * Stand-in for the PC surfing game's server, which is not part of this project and is not rebuilt
 * here. It speaks the app's protocol (README: one text line a packet): it listens on loopback,
 * takes the app's connections one after another, prints each packet (up, right, slideDir) and
 * answers each with a water force that pushes the tilt back (up and right negated).
 *
 *   java stubs/GameServer.java <port>
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer implements Runnable {

    final ServerSocket serverSocket;
    // the last packet received and how many have come, connections accepted, for a watching test
    public volatile float[] lastPacket;
    public volatile long packets;
    public volatile int connections;
    boolean print; // by hand only: a test's log would drown in packets

    public GameServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                connections++;
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = client.getOutputStream();
                for (String line; (line = in.readLine()) != null; ) {
                    String[] fields = line.trim().split("\\s+");
                    float up = Float.parseFloat(fields[0]);
                    float right = Float.parseFloat(fields[1]);
                    lastPacket = new float[]{up, right, Integer.parseInt(fields[2])};
                    packets++;
                    if (print)
                        System.out.println("up " + up + "\tright " + right + "\tslideDir " + fields[2]);
                    out.write(((-up) + " " + (-right) + "\n").getBytes(StandardCharsets.US_ASCII));
                }
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    System.out.println("connection lost: " + e.getMessage());
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]));
        server.print = true;
        System.out.println("listening on " + server.serverSocket.getLocalSocketAddress());
        server.run();
    }
}
