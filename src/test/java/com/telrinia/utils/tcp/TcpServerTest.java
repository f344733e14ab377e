/*
 * Runs a real TcpServer on a free local port with a handler that upper-cases a word. It talks to
 * the server through the pooled client or a raw socket using Java serialization: each Ping is sent
 * with writeUnshared and the QueryResponseData is read with readUnshared. The tests check answers,
 * the monitor's thread count, silence for an unhandled query id, and closing on a refused request
 * or on some other class. They also check that the pool reconnects after a restart and that its
 * reconnect daemon stops on tearDown. The pool is a singleton, so each test that uses it calls
 * tearDown.
 */
package com.telrinia.utils.tcp;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.junit.Test;

import com.telrinia.utils.tcp.client.TcpSocketConnectionPool;
import com.telrinia.utils.tcp.client.TcpSocketConnectionPool.SocketStream;
import com.telrinia.utils.tcp.server.TcpServer;
import com.telrinia.utils.tcp.server.domain.QueryId;
import com.telrinia.utils.tcp.server.domain.QueryInputData;
import com.telrinia.utils.tcp.server.domain.QueryResponseData;
import com.telrinia.utils.tcp.server.handlers.InvalidRequestException;
import com.telrinia.utils.tcp.server.handlers.RequestHandler;
import com.telrinia.utils.tcp.server.monitor.PerformanceMonitor;

public class TcpServerTest {

    /** A health-check request carrying a word. */
    public static class Ping extends QueryInputData {
        /**
         * The server reads this through getQueryId; the tests send HC and TSPEC.
         */
        final QueryId id;

        public Ping(QueryId id, String word) {
            this.id = id;
            setValue("word", word);
        }

        public QueryId getQueryId() {
            return id;
        }
    }

    /** Answers HC requests with the word upper-cased; refuses an empty word. */
    public static class UpperCaseHandler implements RequestHandler {
        /**
         * Builds a fresh response and fills it through the two-argument overload.
         */
        public QueryResponseData query(QueryInputData in) throws InvalidRequestException {
            QueryResponseData out = new QueryResponseData();
            query(in, out);
            return out;
        }

        public void query(QueryInputData in, QueryResponseData out) throws InvalidRequestException {
            String word = in.getValue("word");
            // A missing or empty word throws, and the first test expects the server to close that
            // connection.
            if (word == null || word.isEmpty()) throw new InvalidRequestException("no word");
            out.setResponse(word.toUpperCase().getBytes());
        }

        public QueryId[] getSupportedIds() {
            // Only HC is listed, so a TSPEC request finds no handler and gets no answer.
            return new QueryId[] {QueryId.HC};
        }
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port; the socket is closed so the server can bind it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static TcpServer start(int port) throws Exception {
        // The handler is given by class name.
        final TcpServer server = new TcpServer(4, port, 200, UpperCaseHandler.class.getName());
        // runServer blocks, so it gets its own thread; the sleep gives it time to bind before
        // getStartupSuccess is checked.
        new Thread() {
            public void run() {
                server.runServer();
            }
        }.start();
        Thread.sleep(300);
        assertTrue(server.getStartupSuccess());
        return server;
    }

    static String ask(SocketStream ss, QueryId id, String word) throws Exception {
        // The flush pushes the buffered object out before the blocking read. The response bytes
        // are decoded with the default charset, which is enough for upper-cased ASCII.
        ss.getOos().writeUnshared(new Ping(id, word));
        ss.getOos().flush();
        return new String(((QueryResponseData) ss.getOis().readUnshared()).getResponse());
    }

    @Test
    public void serverAnswersPooledClientsAndThePoolReconnects() throws Exception {
        int port = freePort();
        TcpServer server = start(port);
        // The monitor is a shared singleton, so the count is taken as a baseline before any pool
        // connection opens.
        int active = PerformanceMonitor.getInstance().getActiveThreadCount();
        TcpSocketConnectionPool pool = TcpSocketConnectionPool.getInstance();
        pool.init("localhost", port, 2, 3);
        try {
            SocketStream a = pool.getConnection();
            SocketStream b = pool.getConnection();
            assertNotNull(a);
            assertNotNull(b);
            assertEquals("HELLO", ask(a, QueryId.HC, "hello"));
            assertEquals("WORLD", ask(b, QueryId.HC, "world"));
            assertEquals("AGAIN", ask(a, QueryId.HC, "again"));
            // Going by the expected +2, each of the two open pooled connections adds one active
            // thread.
            assertEquals(active + 2, PerformanceMonitor.getInstance().getActiveThreadCount());

            // a request no handler knows gets no answer
            b.s.setSoTimeout(500);
            // TSPEC has no handler, so the read can only end by the 500 ms timeout set above.
            b.getOos().writeUnshared(new Ping(QueryId.TSPEC, "x"));
            b.getOos().flush();
            try {
                b.getOis().readUnshared();
                fail("no handler answers TSPEC");
            } catch (SocketTimeoutException expected) {
            }

            // a request the handler refuses closes the connection
            a.getOos().writeUnshared(new Ping(QueryId.HC, ""));
            a.getOos().flush();
            try {
                // EOFException here means the server closed its end of the stream.
                a.getOis().readUnshared();
                fail("an invalid request closes the connection");
            } catch (EOFException expected) {
            }

            // the server restarts; the pool's daemon connects again
            server.shutdown();
            // Both sockets lost their server, so they are marked to be closed before going back. c
            // is expected to come from a connection made to the restarted server on the same port.
            a.setToBeClosed(true);
            pool.freeConnection(a);
            b.setToBeClosed(true);
            pool.freeConnection(b);
            server = start(port);
            SocketStream c = pool.getConnection();
            assertNotNull(c);
            assertEquals("BACK", ask(c, QueryId.HC, "back"));
            pool.freeConnection(c);
        } finally {
            // Runs in finally so the singleton pool and its daemon are stopped even when an
            // assertion fails.
            pool.tearDown();
            server.shutdown();
        }
    }

    @Test
    public void serverReadsRequestsAndNoOtherObject() throws Exception {
        int port = freePort();
        TcpServer server = start(port);
        Socket s = new Socket("localhost", port);
        // The five-second timeout makes a silent server fail the read instead of blocking the
        // test.
        s.setSoTimeout(5000);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // A non-request object goes first. The server is expected to close the stream, so the
            // Ping is never answered and opening or reading the input stream raises an IOException
            // such as EOF.
            out.writeUnshared(new ArrayList<String>());
            out.writeUnshared(new Ping(QueryId.HC, "hello"));
            out.flush();
            try {
                new ObjectInputStream(s.getInputStream()).readUnshared();
                fail("a stream holding another class is closed");
            } catch (IOException expected) {
            }
        } finally {
            s.close();
            server.shutdown();
        }
    }

    @Test
    public void responseDataKeepsNonAsciiEntries() {
        QueryResponseData data = new QueryResponseData();
        // Non-ASCII values (yen sign, umlaut, CJK) must come back unchanged through getResultMap.
        data.addDetails("price", "\u00a55");
        data.addDetails("city", "Z\u00fcrich \u4e2d");
        HashMap<String, String> map = data.getResultMap();
        assertEquals(2, map.size());
        assertEquals("\u00a55", map.get("price"));
        assertEquals("Z\u00fcrich \u4e2d", map.get("city"));
    }

    @Test
    public void poolDaemonStopsOnTearDownWhileRetrying() throws Exception {
        // Threads present before init are excluded, so the daemon found afterwards is the one this
        // init started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TcpSocketConnectionPool pool = TcpSocketConnectionPool.getInstance();
        // Nothing listens on the free port, so every connection attempt fails and the daemon keeps
        // retrying.
        pool.init("localhost", freePort(), 1, 3);
        Thread daemon = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("TCPReconnectDaemon") && !before.contains(t)) daemon = t;
        }
        assertNotNull(daemon);
        Thread.sleep(300); // no server: the daemon waits between connection retries
        pool.tearDown();
        // The join is bounded so a daemon that ignores tearDown fails the isAlive check instead of
        // hanging the test.
        daemon.join(5000);
        assertFalse(daemon.isAlive());
    }
}
