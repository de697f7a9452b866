/*
 * One connection to the stand-in chess server (see StandInServer): login, then command lines.
 * Output is collected in a buffer and sent by the server after each command, with the prompt.
 */
package chessserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class Session implements Runnable {
    static final char DG = 25;

    final StandInServer server;
    final Socket socket;
    StandInServer.Account account;
    String name, follow;
    final Map<String, String> vars = new HashMap<>();
    final Set<Integer> dgs = new HashSet<>();
    final Set<Integer> channels = new TreeSet<>();
    final Set<Game> observing = new LinkedHashSet<>();
    Game game, examined, lastGame;
    char promote = 'q';
    long loginTime, lastCommand;
    private OutputStream out;
    private final StringBuilder pending = new StringBuilder();
    private boolean lineStart = true, text;

    Session(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            if (login(in)) {
                String line;
                while ((line = readLine(in)) != null && !server.handle(this, line)) {
                    // each line is one command
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            close();
            server.disconnected(this);
        }
    }

    private static String readLine(BufferedReader in) throws IOException {
        String l = in.readLine();
        if (l == null) return null;
        l = l.replaceAll("[\\x00-\\x1f\\x7f]", "");
        return l.length() > 1000 ? l.substring(0, 1000) : l;
    }

    private boolean login(BufferedReader in) throws IOException {
        write("Stand-in " + (server.icc ? "ICC" : "FICS") + " server. Log in as a guest with \"guest\" or an empty name.\n\nlogin: ");
        for (int tries = 0; tries < 3; tries++) {
            String l = readLine(in);
            if (l == null) return false;
            // A line shaped as an HTTP request gets a plain-text page from server.webPage after
            // the banner, and then the connection ends. The real FICS and ICC servers give no such
            // answer on their login port.
            if (l.matches("GET \\S+ HTTP/1\\.\\d")) {
                // a web page of the server (the app's web addresses): the answer follows the banner
                for (String h = l; h != null && !h.isEmpty(); h = readLine(in)) {
                    // the request's header lines
                }
                write("\r\nHTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n" + server.webPage(l.split(" ")[1]));
                return false;
            }
            l = l.replaceFirst("^<cid=[^>]*>", "").trim();
            StandInServer.Account a = server.account(l);
            if (a != null) {
                write("\n\"" + a.name + "\" is a registered name.  If it is yours, type the password.\n\npassword: ");
                String p = readLine(in);
                if (p == null) return false;
                if (!a.password.equals(p)) {
                    write("\n" + (server.icc ? "Invalid password." : "**** Invalid password! ****") + "\n\nlogin: ");
                    continue;
                }
                if (a.expired) {
                    write("\nAccount expired.\n");
                    return false;
                }
            } else {
                boolean guest = l.isEmpty() || l.equalsIgnoreCase("guest");
                String n = guest ? server.guestName() : l;
                if (!n.matches("[A-Za-z]{3,17}")) {
                    // right after the prompt, so the line reads "login: Invalid username"
                    write("Invalid username\n\nlogin: ");
                    continue;
                }
                if (server.online(n) != null) {
                    write("\n" + n + " is already logged in.\n\nlogin: ");
                    continue;
                }
                write("\n" + (guest ? "Logging you in as \"" + n + "\"; you" : "\"" + n + "\" is not a registered name.  You")
                        + " may use this name to play unrated games.\n\nPress return to enter the server as \"" + n + "\":");
                if (readLine(in) == null) return false;
                a = new StandInServer.Account(n, null, false, 0);
            }
            lineStart = false;
            if (server.loggedIn(this, a)) return true;
            write("\n" + a.name + " is already logged in.\n\nlogin: ");
        }
        return false;
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    String var(String key) {
        String v = vars.get(key.toLowerCase());
        return v == null ? "" : v;
    }

    String titles() {
        return titlesOf(account);
    }

    String titlesOf(StandInServer.Account a) {
        return a.registered() || server.icc ? "" : "(U)";
    }

    String ratingText() {
        return account.registered() ? String.valueOf(account.rating) : "++++";
    }

    /** Queues a text line; a line never shares the prompt's line. */
    void add(String line) {
        if (!lineStart) pending.append('\n');
        pending.append(line).append('\n');
        lineStart = true;
        text = true;
    }

    /** Queues a level-2 datagram if this session turned it on with set-2. */
    void dg(int id, Object... fields) {
        if (!dgs.contains(id)) return;
        pending.append(DG).append('(').append(id);
        for (Object f : fields) {
            String s = String.valueOf(f);
            pending.append(' ').append(s.matches("[^\\s{}]+") ? s : s.indexOf('}') < 0 ? "{" + s + "}" : DG + "{" + s + DG + "}");
        }
        pending.append(DG).append(')');
    }

    /** Sends the queue; a prompt ends it when text was queued or this session gave the command. */
    void flush(boolean issuer) {
        if (issuer || text) {
            if (!lineStart) pending.append('\n');
            pending.append(server.prompt());
            lineStart = false;
        }
        if (pending.length() == 0) return;
        try {
            write(pending.toString());
        } catch (IOException e) {
            close();
        }
        pending.setLength(0);
        text = false;
    }
}
