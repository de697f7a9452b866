/*
 * Plays a raw telnet-style user on the StandInServer port. It writes lines in ISO-8859-1 and keeps
 * every character read in seen. expect reads one character at a time until the pattern matches in
 * the part after from, then moves from past the match, so each later expect looks only at newer
 * text.
 */
package chessserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A line client that waits for text matching a pattern. */
public class LineClient {
    final Socket socket;
    final StringBuilder seen = new StringBuilder();
    public String name;
    int from;

    LineClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A blocked read gives up after 5 seconds with an exception, so a missing reply cannot
        // hang a test.
        socket.setSoTimeout(5000);
    }

    public void send(String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Waits for the pattern after what earlier calls consumed; returns the match. */
    public Matcher expect(String regex) throws IOException {
        Matcher m = Pattern.compile(regex).matcher("");
        InputStream in = socket.getInputStream();
        // The region ends at the text received so far, so a trailing $ matches only when the
        // prompt is the last thing sent, e.g. "login: ".
        while (!m.reset(seen).region(from, seen.length()).find()) {
            int c = in.read();
            if (c < 0) throw new AssertionError("closed before " + regex + " in: " + seen.substring(from));
            // Casting each byte to char decodes ISO-8859-1 one to one.
            seen.append((char) c);
        }
        from = m.end();
        return m;
    }

    public static LineClient login(int port, String name, String password, String... setup) throws IOException {
        LineClient c = new LineClient(port);
        c.expect("login: $");
        c.send(name);
        c.name = name;
        if (password != null) {
            c.expect("password: $");
            c.send(password);
        } else {
            // A guest gets its name from the prompt, and the empty line accepts it.
            c.name = c.expect("Press return to enter the server as \"(\\w+)\":$").group(1);
            c.send("");
        }
        c.expect("\\*\\*\\*\\* Starting .* session as .*\n(fics|aics)% $");
        // Setup lines are sent without waiting for any reply.
        for (String line : setup) c.send(line);
        return c;
    }
}
