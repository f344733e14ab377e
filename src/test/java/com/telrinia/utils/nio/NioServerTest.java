/*
 * Drives NioServer over real loopback sockets with Java-serialized Ping requests framed by a
 * 4-byte length. It checks that the server keeps answering when clients vanish mid-answer or
 * mid-request, and that it serves concurrent clients. It also checks that clients sharing a source
 * port on different hosts stay apart, and that a connection announcing an oversized request is
 * closed. Each server runs on a free port found by opening and closing a probe socket, and is
 * stopped in finally. The last test checks ByteBufferInputStream on its own against a pair of
 * channels.
 */
package com.telrinia.utils.nio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import com.telrinia.utils.nio.server.NioServer;
import com.telrinia.utils.tcp.TcpServerTest;
import com.telrinia.utils.tcp.server.domain.QueryId;
import com.telrinia.utils.tcp.server.domain.QueryInputData;
import com.telrinia.utils.tcp.server.domain.QueryResponseData;
import com.telrinia.utils.tcp.server.handlers.InvalidRequestException;
import com.telrinia.utils.tcp.server.handlers.RequestHandler;

public class NioServerTest {

    /** Frames a request as the server reads it: its length, header included, then the object. */
    static byte[] frame(Object request) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(body);
        oos.writeObject(request);
        oos.close();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(framed);
        // The length counts its own four bytes: a 100-byte body goes out as 104 followed by the
        // body.
        out.writeInt(body.size() + 4);
        body.writeTo(out);
        return framed.toByteArray();
    }

    static String ask(Socket s, String word) throws Exception {
        s.getOutputStream().write(frame(new TcpServerTest.Ping(QueryId.HC, word)));
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Responses use the same framing, so the body is the announced length minus the 4-byte
        // header.
        byte[] body = new byte[in.readInt() - 4];
        in.readFully(body);
        QueryResponseData response = (QueryResponseData) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
        // The response bytes are read as text in the platform charset.
        return new String(response.getResponse());
    }

    /** Upper-cases as the TCP test's handler does, after a moment. */
    public static class SlowUpperCaseHandler extends TcpServerTest.UpperCaseHandler implements RequestHandler {
        public void query(QueryInputData in, QueryResponseData out) throws InvalidRequestException {
            try {
                // Holds the answer back long enough for the first test's client to close first.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // When interrupted, returns without filling the response.
                return;
            }
            super.query(in, out);
        }
    }

    @Test
    public void keepsServingWhenAClientLeavesBeforeItsAnswer() throws Exception {
        // Binding port 0 yields a free port, which is then released for the server.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        NioServer server = new NioServer(InetAddress.getLoopbackAddress(), port, 4,
                SlowUpperCaseHandler.class.getName());
        server.startServer();
        try {
            Socket leaves = new Socket(InetAddress.getLoopbackAddress(), port);
            leaves.getOutputStream().write(frame(new TcpServerTest.Ping(QueryId.HC, "never read")));
            leaves.close();
            // Twice the handler's 300 ms delay, so the answer to the closed socket has been
            // attempted before the next client connects.
            Thread.sleep(600);
            Socket next = new Socket(InetAddress.getLoopbackAddress(), port);
            next.setSoTimeout(5000);
            assertEquals("SERVED", ask(next, "served"));
            next.close();
        } finally {
            server.stopServer();
        }
    }

    @Test
    public void servesClientsAtOnceAndSurvivesOneThatLeaves() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        NioServer server = new NioServer(InetAddress.getLoopbackAddress(), port, 4,
                TcpServerTest.UpperCaseHandler.class.getName());
        server.startServer();
        ExecutorService clients = Executors.newFixedThreadPool(2);
        try {
            List<Future<List<String>>> answers = new ArrayList<Future<List<String>>>();
            for (final String name : new String[] {"ann", "bob"}) {
                // Each client thread keeps one socket and asks five times in sequence, so answers
                // on one connection must stay in order and never mix with the other client's.
                answers.add(clients.submit(new Callable<List<String>>() {
                    public List<String> call() throws Exception {
                        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                        s.setSoTimeout(5000);
                        List<String> got = new ArrayList<String>();
                        for (int i = 0; i < 5; i++) got.add(ask(s, name + i));
                        s.close();
                        return got;
                    }
                }));
            }
            assertEquals(java.util.Arrays.asList("ANN0", "ANN1", "ANN2", "ANN3", "ANN4"), answers.get(0).get());
            assertEquals(java.util.Arrays.asList("BOB0", "BOB1", "BOB2", "BOB3", "BOB4"), answers.get(1).get());

            Socket stays = new Socket(InetAddress.getLoopbackAddress(), port);
            stays.setSoTimeout(5000);
            assertEquals("BEFORE", ask(stays, "before"));
            Socket leaves = new Socket(InetAddress.getLoopbackAddress(), port);
            byte[] request = frame(new TcpServerTest.Ping(QueryId.HC, "never answered"));
            // Sends half a frame and then closes, leaving the server with a partial request for a
            // connection that is gone.
            leaves.getOutputStream().write(request, 0, request.length / 2);
            leaves.getOutputStream().flush();
            leaves.close();
            // The socket opened before the broken client still gets its answer.
            assertEquals("AFTER", ask(stays, "after"));
            stays.close();
        } finally {
            clients.shutdownNow();
            server.stopServer();
        }
    }

    @Test
    public void clientsOnTwoHostsWithOneSourcePortAndAnOversizedRequest() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
        int sourcePort = probe.getLocalPort();
        probe.close();
        NioServer server = new NioServer(InetAddress.getLoopbackAddress(), port, 4,
                TcpServerTest.UpperCaseHandler.class.getName());
        server.startServer();
        try {
            Socket first = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.2"), sourcePort);
            // The two connections differ only in source address.
            Socket second = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.3"), sourcePort);
            first.setSoTimeout(5000);
            second.setSoTimeout(5000);
            assertEquals("ONE", ask(first, "one"));
            assertEquals("TWO", ask(second, "two"));
            assertEquals("ONE AGAIN", ask(first, "one again"));
            // Closing the second connection must leave the first one working.
            second.close();
            assertEquals("STILL", ask(first, "still"));

            // a request that announces more than a request may hold closes its connection
            DataOutputStream out = new DataOutputStream(first.getOutputStream());
            out.writeInt(Integer.MAX_VALUE);
            out.write(0);
            // The server's close shows up as end of stream, with read returning -1.
            assertEquals(-1, first.getInputStream().read());
            first.close();
        } finally {
            server.stopServer();
        }
    }

    @Test
    public void readsWhatIsLeftOfARequest() throws Exception {
        // A connected pair of channels on loopback, so recv can be fed without a server.
        ServerSocketChannel listen = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel client = SocketChannel.open(listen.getLocalAddress());
        SocketChannel peer = listen.accept();
        try {
            // Length 8 counts the 4-byte header, leaving four payload bytes.
            client.write(ByteBuffer.wrap(new byte[] {0, 0, 0, 8, 'a', 'b', 'c', 'd'}));
            // recv returns true once the whole frame is in; the loop below polls every 10 ms until
            // then.
            ByteBufferInputStream in = new ByteBufferInputStream();
            while (!in.recv(peer)) Thread.sleep(10);
            byte[] got = new byte[10];
            // Only the payload is readable: four bytes, though the array has room for ten.
            assertEquals(4, in.read(got));
            assertEquals("abcd", new String(got, 0, 4));
            // After the payload the stream reports its end with -1.
            assertEquals(-1, in.read(got, 0, 10));
        } finally {
            client.close();
            peer.close();
            listen.close();
        }
    }
}
