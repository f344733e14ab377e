/*
 * Stand-in for the NetAcuity geo-IP server, a commercial server that can't be had here.
 * It answers, over UDP on this machine's loopback, the XML requests that NaXMLQuery sends,
 * in the response format that NaXMLQuery parses, from a table of IP ranges it is given.
 *
 * Table: one range a line, tab-separated: first address, last address, then field=value
 * pairs (for example "city=boston"); lines starting with # are skipped.
 * Start: java netacuity.NetAcuityServer TABLE [PORT]   (port 5400, NaXMLQuery's, by default)
 */
package netacuity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetAcuityServer extends Thread {

    public static final int DEFAULT_PORT = 5400;

    // payload bytes in one packet: NaXMLQuery reads at most 1496 bytes, less a 4-character
    // header and the trailing byte that it drops
    private static final int MAX_PAYLOAD = 1400;

    private static final Pattern ATTRIBUTE = Pattern.compile("(trans-id|ip)=\"([^\"]*)\"");
    private static final Pattern QUERY = Pattern.compile("<query db=\"(\\d+)\" />");

    private static class Range {
        long first;
        long last;
        List<String[]> fields = new ArrayList<String[]>();
    }

    private final List<Range> table = new ArrayList<Range>();
    private final DatagramSocket socket;

    public NetAcuityServer(String tableFile, int port) throws IOException {
        super("NetAcuityServer");
        BufferedReader in = new BufferedReader(new FileReader(tableFile));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] columns = line.split("\t");
            Range r = new Range();
            r.first = toLong(columns[0]);
            r.last = toLong(columns[1]);
            for (int i = 2; i < columns.length; i++) {
                r.fields.add(columns[i].split("=", 2));
            }
            table.add(r);
        }
        in.close();
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setDaemon(true);
    }

    public void run() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), "US-ASCII");
                send(answer(text), request.getSocketAddress());
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                System.err.println("NetAcuityServer: " + e);
            }
        }
    }

    public void shutdown() {
        socket.close();
    }

    /** The response to one request: its trans-id and ip, then the fields of the range holding the ip. */
    String answer(String request) {
        String transId = null;
        String ip = null;
        Matcher m = ATTRIBUTE.matcher(request);
        while (m.find()) {
            if (m.group(1).equals("trans-id")) transId = m.group(2);
            else ip = m.group(2);
        }
        StringBuilder response = new StringBuilder("<response trans-id=\"").append(transId)
                .append("\" ip=\"").append(ip).append("\" ");
        if (!request.startsWith("<request ") || transId == null || ip == null || !QUERY.matcher(request).find()) {
            return response.append("error=\"bad request\" />").toString();
        }
        Range range = find(ip);
        if (range != null) {
            for (String[] field : range.fields) {
                response.append(field[0]).append("=\"").append(field[1]).append("\" ");
            }
        }
        return response.append("/>").toString();
    }

    private Range find(String ip) {
        long address;
        try {
            address = toLong(ip);
        } catch (IOException e) {
            return null;
        }
        for (Range r : table) {
            if (r.first <= address && address <= r.last) return r;
        }
        return null;
    }

    /** Sends the response in numbered packets: "NNTT" (packet number, total), the payload, a trailing byte. */
    private void send(String response, java.net.SocketAddress to) throws IOException {
        int total = (response.length() + MAX_PAYLOAD - 1) / MAX_PAYLOAD;
        for (int n = 1; n <= total; n++) {
            String payload = response.substring((n - 1) * MAX_PAYLOAD, Math.min(response.length(), n * MAX_PAYLOAD));
            byte[] data = String.format("%02d%02d%s\0", n, total, payload).getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, to));
        }
    }

    private static long toLong(String ip) throws IOException {
        byte[] b = InetAddress.getByName(ip).getAddress();
        if (b.length != 4) throw new IOException("not an IPv4 address: " + ip);
        return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: NetAcuityServer TABLE [PORT]");
            System.exit(1);
        }
        NetAcuityServer server = new NetAcuityServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("NetAcuity stand-in answering on " + server.socket.getLocalSocketAddress());
        server.run();
    }
}
