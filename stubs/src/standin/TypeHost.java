/*
 * Stand-in for a remote I/O controller that selects the loaf type: a plain program that lets
 * TypeMonitor run here. It is not the controller's software. It listens on port 9200 of the given
 * address, answers the login, skips keep-alives, and sends a monitor (and, for a model with more than
 * 8 inputs or outputs, the extended monitor) at login and whenever its inputs change, each frame's
 * payload in two pieces.
 *
 *   java -cp target/classes standin.TypeHost [address, default 127.0.0.1] [model 410|412|414, default 410]
 *
 * Each line on standard input lists the inputs now on ("3", "1 5", or empty for none).
 */
package standin;

import com.dallelor.system.JANOS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class TypeHost {

    public static final int PORT = 9200;

    private final ServerSocket _server;
    private final String _model;
    private final int _inputCount;
    private final int _outputCount;
    private final ArrayList<DataOutputStream> _clients = new ArrayList<>();
    private int _inputs = 0;

    public TypeHost(String address, String model) throws IOException {
        _model = model;
        _inputCount = model.startsWith("412") ? 4 : (model.startsWith("414") ? 12 : 8);
        _outputCount = model.startsWith("412") ? 12 : (model.startsWith("414") ? 4 : 8);
        _server = new ServerSocket(PORT, 5, InetAddress.getByName(address));
    }

    public static void main(String[] args) throws IOException {
        TypeHost host = new TypeHost(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? args[1] : "410");
        host.start();
        System.out.println(String.format("type host %s listening on %s:%d with %d inputs", host._model, host._server.getInetAddress().getHostAddress(), PORT, host._inputCount));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (null != (line = in.readLine())) {
            ArrayList<Integer> on = new ArrayList<>();
            for (String input : line.trim().split("[\\s,]+")) {
                if (!input.isEmpty())
                    on.add(Integer.parseInt(input));
            }
            host.setInputs(on.stream().mapToInt(Integer::intValue).toArray());
            System.out.println("inputs on: " + on);
        }
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!_server.isClosed()) {
                try {
                    Socket client = _server.accept();
                    Thread session = new Thread(() -> serve(client));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException ex) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException {
        _server.close();
    }

    /**
     * Drops every client connection, as a restarted controller does; the host goes on listening.
     */
    public synchronized void dropClients() throws IOException {
        for (DataOutputStream client : _clients)
            client.close();
        _clients.clear();
    }

    /**
     * Turns the listed inputs (1-based) on and the others off, and tells every client. Inputs the
     * model does not have are ignored.
     */
    public synchronized void setInputs(int... inputs) throws IOException {
        _inputs = 0;
        for (int input : inputs) {
            if (1 <= input && input <= _inputCount)
                _inputs |= 1 << (input - 1);
        }
        for (DataOutputStream client : new ArrayList<>(_clients))
            sendMonitor(client);
    }

    private void serve(Socket client) {
        DataOutputStream out = null;
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int b = in.readByte();
                if (0x01 != b)
                    continue; // the keep-alive byte, or noise before a frame
                int length = in.readUnsignedShort();
                int crc = in.readUnsignedShort();
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (crc != JANOS.CRC16(payload, 0, length, 0) || 0 == length)
                    continue;
                if (0x7E == payload[0]) {
                    synchronized (this) {
                        send(out, new byte[] { 125 });
                        sendMonitor(out);
                        _clients.add(out);
                    }
                }
            }
        } catch (IOException ex) {
            // the client went away
        } finally {
            synchronized (this) {
                _clients.remove(out);
            }
        }
    }

    private void sendMonitor(DataOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream monitor = new DataOutputStream(bytes);
        monitor.writeByte(1);
        byte[] modelAndVersion = (_model + " stand-in").getBytes();
        monitor.writeByte(modelAndVersion.length);
        monitor.write(modelAndVersion);
        for (int n = 0; n < 8; n++) {
            monitor.writeByte((_inputs >> n) & 1);
            monitor.write(new byte[7]);
        }
        monitor.write(new byte[8]); // outputs, all off
        monitor.writeLong(System.currentTimeMillis());
        send(out, bytes.toByteArray());

        if (8 < _inputCount || 8 < _outputCount) {
            bytes.reset();
            monitor.writeByte(2);
            monitor.writeByte(Math.max(0, _inputCount - 8));
            for (int n = 8; n < _inputCount; n++) {
                monitor.writeByte((_inputs >> n) & 1);
                monitor.write(new byte[7]);
            }
            monitor.writeByte(Math.max(0, _outputCount - 8));
            monitor.write(new byte[Math.max(0, _outputCount - 8)]);
            monitor.writeLong(System.currentTimeMillis());
            send(out, bytes.toByteArray());
        }
    }

    private static void send(DataOutputStream out, byte[] payload) throws IOException {
        out.writeByte(1);
        out.writeShort(payload.length);
        out.writeShort(JANOS.CRC16(payload, 0, payload.length, 0));
        // The payload goes out in two pieces, as a frame can arrive split over TCP segments.
        out.write(payload, 0, payload.length / 2);
        out.flush();
        try {
            Thread.sleep(20);
        } catch (InterruptedException ex) {
            // send the rest at once
        }
        out.write(payload, payload.length / 2, payload.length - payload.length / 2);
        out.flush();
    }
}
