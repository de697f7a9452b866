package chessserver;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The stand-in server's protocol, spoken over sockets on 127.0.0.1 in both modes. */
public class StandInServerTest {
    static final String DG = "\u0019";
    StandInServer server;

    /** A line client that waits for text matching a pattern. */
    public static class Client {
        final Socket socket;
        final StringBuilder seen = new StringBuilder();
        public String name;
        int from;

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
        }

        public void send(String line) throws IOException {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        /** Waits for the pattern after what earlier calls consumed; returns the match. */
        public Matcher expect(String regex) throws IOException {
            Matcher m = Pattern.compile(regex).matcher("");
            InputStream in = socket.getInputStream();
            while (!m.reset(seen).region(from, seen.length()).find()) {
                int c = in.read();
                if (c < 0) throw new AssertionError("closed before " + regex + " in: " + seen.substring(from));
                seen.append((char) c);
            }
            from = m.end();
            return m;
        }

        boolean closed() throws IOException {
            return socket.getInputStream().read() < 0;
        }
    }

    @After
    public void stop() {
        server.close();
    }

    Client login(String name, String password, String... setup) throws IOException {
        return login(server.getPort(), name, password, setup);
    }

    public static Client login(int port, String name, String password, String... setup) throws IOException {
        Client c = new Client(port);
        c.expect("login: $");
        c.send(name);
        c.name = name;
        if (password != null) {
            c.expect("password: $");
            c.send(password);
        } else {
            c.name = c.expect("Press return to enter the server as \"(\\w+)\":$").group(1);
            c.send("");
        }
        c.expect("\\*\\*\\*\\* Starting .* session as .*\n(fics|aics)% $");
        for (String line : setup) c.send(line);
        return c;
    }

    @Test
    public void loginOutcomes() throws IOException {
        for (boolean icc : new boolean[] {false, true}) {
            server = StandInServer.start(icc, 0);
            login("tester", "secret");
            Client guest = new Client(server.getPort());
            guest.expect("login: $");
            guest.send(icc ? "<cid=1>guest" : "guest");
            String name = guest.expect("Press return to enter the server as \"(Guest[A-Z]{4})\":$").group(1);
            guest.send("");
            guest.expect("session as " + name);
            Client wrong = new Client(server.getPort());
            wrong.expect("login: ");
            wrong.send("tester");
            wrong.expect("password: ");
            wrong.send("xxx");
            wrong.expect(icc ? "\nInvalid password.\n" : "\n\\*\\*\\*\\* Invalid password! \\*\\*\\*\\*\n");
            Client expired = new Client(server.getPort());
            expired.expect("login: ");
            expired.send("olduser");
            expired.expect("password: ");
            expired.send("secret");
            expired.expect("\nAccount expired.\n");
            assertTrue(expired.closed());
            server.close();
        }
    }

    @Test
    public void ficsSeekPlayMovesAndMate() throws IOException {
        server = StandInServer.start(false, 0);
        String[] setup = {"set style 12", "iset seekinfo 1", "iset pendinfo 1"};
        Client a = login("tester", "secret", setup);
        Client b = login("guest", null, setup);
        a.send("seek 5 0 u white auto  0-1999");
        Matcher s = b.expect("<s> (\\d+) w=tester ti=00 rt=1500 t=5 i=0 r=u tp=blitz c=W rr=0-1999 a=t f=f\n");
        b.send("play " + s.group(1));
        a.expect("<sr> " + s.group(1));
        a.expect("Creating: tester \\(1500\\) Guest\\w+ \\(\\+\\+\\+\\+\\) unrated blitz 5 0\n\\{Game 1 \\(tester vs. Guest\\w+\\) Creating");
        a.expect("<12> rnbqkbnr pppppppp -{8} -{8} -{8} -{8} PPPPPPPP RNBQKBNR W -1 1 1 1 1 0 1 tester Guest\\w+ 1 5 0 39 39 300 300 1 none ");
        a.send("f3");
        b.expect("<12> .* B -1 .* 1 P/f2-f3 \\(0:00\\) f3 1 1 0\n");
        b.send("e7e5");
        a.expect("<12> .* W 4 .* 1 .* 2 P/e7-e5 \\(\\d:\\d\\d\\) e5 0 1 0\n");
        a.send("e2e5");
        a.expect("Illegal move \\(e2e5\\)");
        a.send("g4");
        b.expect("<12> .* g4 ");
        b.send("Qh4");
        String end = "\\{Game 1 \\(tester vs. Guest\\w+\\) tester checkmated\\} 0-1\n";
        a.expect("<12> .* Qh4# .*\n(.|\n)*" + end);
        b.expect(end);
        a.send("history");
        a.expect(" 0: - 1500 W \\+\\+\\+\\+ Guest\\w+ +\\[unrated blitz 5 0\\] Mat ");
    }

    @Test
    public void ficsDrawRematchAndClockFlag() throws IOException {
        server = StandInServer.start(false, 0);
        Client a = login("tester", "secret", "set style 12", "iset pendinfo 1");
        Client b = login("guest", null, "set style 12", "iset pendinfo 1");
        a.send("match " + b.name + " u 0 1 white");
        Matcher offer = b.expect("<pf> (\\d+) w=tester t=match p=");
        b.send("accept " + offer.group(1));
        a.expect("<12> ");
        b.send("draw");
        a.expect("<pf> (\\d+) w=" + b.name + " t=draw p=#");
        a.send("draw");
        a.expect("\\{Game 1 \\(tester vs. " + b.name + "\\) Game drawn by mutual agreement\\} 1/2-1/2");
        a.send("rematch");
        offer = b.expect("<pf> (\\d+) w=tester t=match p=tester " + b.name + " unrated lightning 0 1 B");
        b.send("accept " + offer.group(1));
        b.expect("<12> .* " + b.name + " tester 1 0 1 ");
        // no time left for Black once White's first move starts Black's clock
        b.send("e4");
        b.expect("\\{Game 1 \\(" + b.name + " vs. tester\\) tester forfeits on time\\} 1-0");
    }

    @Test
    public void iccDatagramsForSeekMatchMovesAndEnding() throws IOException {
        server = StandInServer.start(true, 0);
        String[] setup = {"set-2 0 1", "set-2 50 1", "set-2 29 1", "set-2 15 1", "set-2 21 1", "set-2 31 1", "set-quietly style 12"};
        Client a = login("tester", "secret", setup);
        a.expect(DG + "\\(0 tester \\{\\}" + DG + "\\)");
        Client b = login("guest", null, setup);
        String guest = b.name;
        b.expect(DG + "\\(0 " + guest + " \\{\\}" + DG + "\\)");
        a.send("seek 3 2 r black manual formula 1000-1900");
        b.expect(DG + "\\(50 1 tester \\{\\} 1500 2 0 Blitz 3 2 1 B 1000 1900 0 0 \\{\\}" + DG + "\\)");
        b.send("match tester u 2 1 white");
        a.expect(DG + "\\(29 " + guest + " 0 \\{\\} tester 1500 \\{\\} 0 Bullet 0 \\{\\} 0 2 1 2 2 1 1" + DG + "\\)");
        a.send("accept " + guest);
        b.expect(DG + "\\(15 1 " + guest + " tester 0 Bullet 0 2 1 2 1 1 \\{\\} 0 1500 1 ");
        b.expect("<12> .* " + guest + " tester 1 2 1 ");
        b.send("e2e4");
        a.expect("<12> .* B 4 .* 1 P/e2-e4 .* e4 ");
        a.send("c7c5");
        b.expect("<12> .* W 2 .* 2 P/c7-c5 .* c5 ");
        a.send("tell " + guest + " good luck");
        b.expect(DG + "\\(31 tester \\{\\} \\{good luck\\} 1" + DG + "\\)");
        a.send("draw");
        b.expect(DG + "\\(21 1 0 1 0 0 0 0 0 0" + DG + "\\)");
        b.send("resign");
        a.expect("\\{Game 1 \\(" + guest + " vs. tester\\) " + guest + " resigns\\} 0-1");
    }
}
