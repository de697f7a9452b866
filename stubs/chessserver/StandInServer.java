/*
 * A stand-in for the FICS and ICC chess servers, which cannot be reached from here. It speaks the
 * FICS-style text protocol (--fics) or the ICC-style one with level-2 datagrams (--icc), as far as
 * the app's server classes read them, and serves any line client too (a test, telnet or nc).
 * State is real and kept in memory: accounts (tester/secret registered, olduser/secret expired,
 * any other name or "guest" logs in as a guest), seeks, matches and offers between connected
 * players, games on the project's own board with running clocks, observing, examining finished
 * games, tells, channels, notify lists, finger and game lists; on the same port it answers the web
 * pages the app asks for (HTTP GET). Ratings never change. Variant games
 * start from the normal position and their moves are not checked. It binds 127.0.0.1 only.
 * Start: java -cp target/classes chessserver.StandInServer --fics 5000   (or --icc 5000)
 */
package chessserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Accepts loopback connections on one accept thread and runs each in its own daemon Session
 * thread, refusing any beyond MAX_SESSIONS with a one-line message. Every command goes through the
 * synchronized handle method, and the clock's tick also runs under the same lock, so the session,
 * seek, offer, game and channel collections are only changed under the server's lock. Replies and
 * announcements are queued on each Session and sent by flushAll after each command or tick, and
 * only the session that issued the command gets a prompt. A single daemon scheduler calls tick
 * every 250 ms to end games whose side to move has run out of time. Starting or ending a game and
 * logging out clear the seeks and offers of the players involved, and other sessions hear of
 * changes as plain text or, when they have turned on the matching id, as datagrams.
 */
public class StandInServer implements Closeable {
    static final int MAX_SESSIONS = 64;

    /** A login name with what the server keeps about it; guests get one for their session only. */
    static class Account {
        final String name, password;
        final boolean expired;
        final int rating;
        final LinkedHashMap<Integer, Game> history = new LinkedHashMap<>();
        final Set<String> notify = new LinkedHashSet<>();
        int played;
        long lastOff;

        Account(String name, String password, boolean expired, int rating) {
            this.name = name;
            this.password = password;
            this.expired = expired;
            this.rating = rating;
        }

        boolean registered() {
            return password != null;
        }
    }

    /** Time control, colour and variant of a seek or a match offer; color is the issuer's wish. */
    static class Terms {
        int time = 5, inc = 0, from = 0, to = 9999;
        boolean rated, auto = true;
        char color = '?';
        String variant = "";

        static Terms parse(String[] w, int i) {
            Terms t = new Terms();
            int numbers = 0;
            for (; i < w.length; i++) {
                String a = w[i].toLowerCase();
                if (a.matches("\\d{1,3}") && numbers < 2 && !t.variant.endsWith("wild")) {
                    if (numbers++ == 0) t.time = Integer.parseInt(a); else t.inc = Integer.parseInt(a);
                } else if (a.matches("\\d{1,4}-\\d{1,4}")) {
                    t.from = Integer.parseInt(a.substring(0, a.indexOf('-')));
                    t.to = Integer.parseInt(a.substring(a.indexOf('-') + 1));
                } else if (a.equals("r") || a.equals("rated") || a.equals("u") || a.equals("unrated")) {
                    t.rated = a.startsWith("r");
                } else if (a.equals("w") || a.equals("white") || a.equals("b") || a.equals("black")) {
                    t.color = Character.toUpperCase(a.charAt(0));
                } else if (a.equals("auto") || a.equals("manual")) {
                    t.auto = a.equals("auto");
                } else if (!a.isEmpty() && !a.equals("formula")) {
                    t.variant = (t.variant + " " + a).trim();
                }
            }
            return t;
        }

        /** ICC wild number: 0 normal chess, 17 losers, 26 suicide, 27 atomic, 22 Fischer random. */
        int wild() {
            String v = variant;
            if (v.isEmpty()) return 0;
            if (v.contains("losers")) return 17;
            if (v.contains("suicide")) return 26;
            if (v.contains("atomic")) return 27;
            if (v.contains("fr") || v.contains("960")) return 22;
            String n = v.replaceAll("\\D", "");
            return n.isEmpty() ? 1 : Integer.parseInt(n.substring(0, Math.min(3, n.length())));
        }

        String type(boolean icc) {
            int w = wild();
            if (w == 0) {
                double minutes = time + inc * 2.0 / 3;
                String t = minutes < 3 ? (icc ? "bullet" : "lightning") : minutes < 15 ? "blitz" : "standard";
                return icc ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t;
            }
            if (icc) return w == 17 ? "Losers" : "Wild";
            return w == 17 ? "losers" : w == 26 ? "suicide" : w == 27 ? "atomic" : w == 22 ? "wild/fr" : "wild";
        }

        String describe(boolean icc) {
            return (rated ? "rated " : "unrated ") + type(icc) + " " + time + " " + inc;
        }

        Terms swapped() {
            Terms t = new Terms();
            t.time = time; t.inc = inc; t.rated = rated; t.variant = variant;
            t.color = color == 'W' ? 'B' : color == 'B' ? 'W' : '?';
            return t;
        }
    }

    static class Seek {
        int index;
        Session who;
        Terms terms;
    }

    /** A match offer, or an offer in a game (draw, abort, takeback). */
    static class Offer {
        int id, plies;
        Session from, to;
        String type;
        Terms terms;
        Game game;
    }

    final boolean icc;
    final ServerSocket serverSocket;
    final Map<String, Account> accounts = new HashMap<>();
    final List<Session> sessions = new ArrayList<>();
    final List<Seek> seeks = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();
    final TreeMap<Integer, Game> games = new TreeMap<>();
    final Map<Integer, LinkedList<String>> channelLast = new HashMap<>();
    final List<String> webRequests = new ArrayList<>();
    final ScheduledExecutorService clock;
    final Random random = new Random();
    int nextOffer = 1, connections;

    StandInServer(boolean icc, int port) throws IOException {
        this.icc = icc;
        for (Account a : new Account[] {new Account("tester", "secret", false, 1500), new Account("olduser", "secret", true, 1500)}) {
            accounts.put(a.name.toLowerCase(), a);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in clock");
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
        Thread accept = new Thread(this::acceptLoop, "stand-in accept");
        accept.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port, see getPort); close() stops it. */
    public static StandInServer start(boolean icc, int port) throws IOException {
        return new StandInServer(icc, port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || !args[0].matches("--(fics|icc)")) {
            System.err.println("usage: StandInServer --fics PORT | --icc PORT");
            System.exit(2);
        }
        StandInServer s = start(args[0].equals("--icc"), Integer.parseInt(args[1]));
        System.out.println("Stand-in " + (s.icc ? "ICC" : "FICS") + " server on 127.0.0.1:" + s.getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        clock.shutdownNow();
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            for (Session s : new ArrayList<>(sessions)) s.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Session s = new Session(this, socket);
                boolean full;
                synchronized (this) {
                    full = connections >= MAX_SESSIONS;
                    if (!full) connections++;
                }
                if (full) {
                    socket.getOutputStream().write("Too many connections.\n".getBytes());
                    socket.close();
                    continue;
                }
                Thread t = new Thread(s, "stand-in session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or one failed connection
            }
        }
    }

    String prompt() {
        return icc ? "aics% " : "fics% ";
    }

    /** The paths of the web pages asked for on this port, oldest first. */
    public synchronized List<String> webRequests() {
        return new ArrayList<>(webRequests);
    }

    /** A web page: the mail-password and renew pages the app's web addresses ask for. */
    synchronized String webPage(String path) {
        webRequests.add(path);
        return path.contains("mailpassword") ? "A new password has been mailed.\n"
                : path.contains("renew") ? "Accounts are not renewed on this server.\n" : "No such page.\n";
    }

    // ---- login ----

    synchronized Account account(String name) {
        return accounts.get(name.toLowerCase());
    }

    synchronized Session online(String name) {
        for (Session s : sessions) {
            if (s.name.equalsIgnoreCase(name)) return s;
        }
        return null;
    }

    synchronized String guestName() {
        String n;
        do {
            n = "Guest";
            for (int i = 0; i < 4; i++) n += (char) ('A' + random.nextInt(26));
        } while (online(n) != null);
        return n;
    }

    /** Adds a logged-in session; false when a guest name was taken meanwhile. */
    synchronized boolean loggedIn(Session s, Account a) {
        Session old = online(a.name);
        if (old != null) {
            if (!a.registered()) return false;
            old.add("**** " + a.name + " has logged in again - closing this copy. ****");
            old.flush(false);
            old.close();
            loggedOut(old);
        }
        s.account = a;
        s.name = a.name;
        s.loginTime = System.currentTimeMillis();
        sessions.add(s);
        s.add("**** Starting " + (icc ? "ICC" : "FICS") + " session as " + s.name + s.titles() + " ****");
        for (Session o : sessions) {
            if (o != s && contains(o.account.notify, s.name)) {
                if (o.dgs.contains(64)) o.dg(64, s.name); else o.add("Notification: " + s.name + " has arrived.");
            }
        }
        flushAll(s);
        return true;
    }

    synchronized void disconnected(Session s) {
        connections--;
        loggedOut(s);
    }

    synchronized void loggedOut(Session s) {
        if (!sessions.remove(s)) return;
        if (s.game != null) {
            Game g = s.game;
            endGame(g, s.name + " forfeits by disconnection", g.white == s ? "0-1" : "1-0");
        }
        if (s.examined != null) games.remove(s.examined.number);
        for (Game g : s.observing) g.observers.remove(s);
        for (Seek k : new ArrayList<>(seeks)) {
            if (k.who == s) removeSeek(k);
        }
        for (Offer o : new ArrayList<>(offers)) {
            if (o.from == s || o.to == s) removeOffer(o);
        }
        s.account.lastOff = System.currentTimeMillis();
        for (Session o : sessions) {
            if (contains(o.account.notify, s.name)) {
                if (o.dgs.contains(65)) o.dg(65, s.name); else o.add("Notification: " + s.name + " has departed.");
            }
        }
        flushAll(null);
    }

    static boolean contains(Set<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    // ---- output ----

    /** Sends what each session has pending; the issuer of the command always gets a prompt. */
    void flushAll(Session issuer) {
        for (Session s : new ArrayList<>(sessions)) s.flush(s == issuer);
    }

    synchronized void tick() {
        for (Game g : new ArrayList<>(games.values())) checkFlag(g);
        flushAll(null);
    }

    boolean checkFlag(Game g) {
        if (g.result == null && g.examiner == null && g.running() && g.remaining(g.board.getTurn()) <= 0) {
            boolean white = g.board.getTurn();
            endGame(g, (white ? g.whiteName : g.blackName) + " forfeits on time", white ? "0-1" : "1-0");
            return true;
        }
        return false;
    }

    // ---- commands ----

    /** Runs one command line of a logged-in session; true when the session quits. */
    synchronized boolean handle(Session s, String line) {
        boolean quit = false;
        try {
            quit = command(s, line.trim());
        } catch (RuntimeException e) {
            s.add("Error: " + e);
        }
        flushAll(s);
        return quit;
    }

    private boolean command(Session s, String line) {
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase();
        String rest = line.substring(w[0].length()).trim();
        s.lastCommand = System.currentTimeMillis();
        Game mine = s.game != null ? s.game : s.examined;
        if (mine != null && line.matches(Game.MOVE)) {
            move(s, mine, line);
            return false;
        }
        switch (cmd) {
            case "":
                break;
            case "set": case "iset": case "set-quietly":
                if (w.length < 2) { s.add("Usage: set VARIABLE VALUE"); break; }
                s.vars.put(w[1].toLowerCase(), w.length > 2 ? rest.substring(w[1].length()).trim() : "");
                if (!cmd.equals("set-quietly")) s.add(w[1] + " set to " + s.var(w[1]) + ".");
                if (cmd.equals("iset") && w[1].equals("seekinfo") && s.var("seekinfo").equals("1")) {
                    s.add("<sc>");
                    for (Seek k : seeks) s.add(seekLine(k));
                }
                if (w[1].equalsIgnoreCase("pendinfo")) {
                    for (Offer o : offers) pendinfo(o);
                }
                break;
            case "set-2":
                setDatagram(s, Integer.parseInt(w[1]), w.length > 2 && w[2].equals("1"));
                break;
            case "multi":
                for (String part : rest.split(";")) command(s, part.trim());
                break;
            case "resume":
                // This stub never stores adjourned games, so the reply is always the same, whereas
                // FICS and ICC keep adjourned games that resume can restart.
                s.add("There are no adjourned games to resume.");
                break;
            case "seek":
                seek(s, Terms.parse(w, 1));
                break;
            case "unseek":
                for (Seek k : new ArrayList<>(seeks)) {
                    if (k.who == s && (w.length < 2 || w[1].equals(String.valueOf(k.index)))) removeSeek(k);
                }
                s.add("Your seeks have been removed.");
                break;
            case "sought":
                for (Seek k : seeks) s.add(String.format("%3d %4s %-17s %s%s", k.index, k.who.ratingText(), k.who.name, k.terms.describe(icc), k.terms.auto ? "" : " m"));
                s.add(seeks.size() + " ads displayed.");
                break;
            case "play":
                play(s, w.length > 1 ? w[1] : "");
                break;
            case "match":
                if (w.length < 2) { s.add("Usage: match NAME [rated|unrated] [time inc] [white|black] [variant]"); break; }
                match(s, w[1], Terms.parse(w, 2));
                break;
            case "rematch":
                Game last = s.lastGame;
                if (last == null) { s.add("You have not played a game."); break; }
                boolean wasWhite = last.whiteName.equals(s.name);
                Terms t = last.terms.swapped();
                t.color = wasWhite ? 'B' : 'W';
                match(s, wasWhite ? last.blackName : last.whiteName, t);
                break;
            case "accept": case "decline":
                answer(s, cmd.equals("accept"), rest);
                break;
            case "draw": case "abort": case "takeback": case "adjourn":
                gameOffer(s, cmd, w.length > 1 && w[1].matches("\\d{1,3}") ? Integer.parseInt(w[1]) : 1);
                break;
            case "resign":
                if (s.game == null) { s.add("You are not playing a game."); break; }
                endGame(s.game, s.name + " resigns", s.game.white == s ? "0-1" : "1-0");
                break;
            case "promote":
                if (w.length > 1 && "qrbn".indexOf(w[1].toLowerCase().charAt(0)) >= 0) s.promote = w[1].toLowerCase().charAt(0);
                s.add("Promotion piece set to " + s.promote + ".");
                break;
            case "refresh":
                if (mine == null && s.observing.isEmpty()) s.add("You are not playing, examining or observing a game.");
                if (mine != null) s.add(mine.board(s));
                for (Game g : s.observing) s.add(g.board(s));
                break;
            case "observe":
                observe(s, rest);
                break;
            case "unobserve":
                for (Game g : new ArrayList<>(s.observing)) {
                    if (w.length < 2 || w[1].equals(String.valueOf(g.number))) {
                        g.observers.remove(s);
                        s.observing.remove(g);
                        s.add("Removing game " + g.number + " from observation list.");
                    }
                }
                break;
            case "follow":
                if (w.length < 2) { s.add("Usage: follow NAME"); break; }
                s.follow = w[1];
                s.add("You will now be following " + w[1] + "'s games.");
                Session f = online(w[1]);
                if (f != null && f.game != null && !s.observing.contains(f.game)) observe(s, String.valueOf(f.game.number));
                break;
            case "unfollow":
                s.add(s.follow == null ? "You are not following any player." : "You will not follow " + s.follow + "'s games.");
                s.follow = null;
                break;
            case "games":
                listGames(s);
                break;
            case "kibitz": case "whisper":
                kibitz(s, rest);
                break;
            case "tell":
                if (w.length < 3) { s.add("Usage: tell NAME|CHANNEL MESSAGE"); break; }
                tell(s, w[1], rest.substring(w[1].length()).trim());
                break;
            case "+channel": case "-channel":
                if (w.length < 2 || !w[1].matches("\\d{1,3}")) { s.add("Usage: " + cmd + " NUMBER"); break; }
                if (cmd.startsWith("+")) s.channels.add(Integer.valueOf(w[1])); else s.channels.remove(Integer.valueOf(w[1]));
                s.add("[" + w[1] + "] " + (cmd.startsWith("+") ? "added to" : "removed from") + " your channel list.");
                break;
            case "=channel":
                s.add("-- channel list: " + s.channels.size() + " channels --");
                s.add(s.channels.toString().replaceAll("[\\[\\],]", ""));
                break;
            case "last":
                LinkedList<String> said = w.length > 1 && w[1].matches("\\d{1,3}") ? channelLast.get(Integer.valueOf(w[1])) : null;
                if (said == null) s.add("Nothing has been said in that channel.");
                else for (String l : said) s.add(l);
                break;
            case "+notify": case "-notify":
                if (w.length < 2 || !w[1].matches("[A-Za-z0-9-]{3,17}")) { s.add("Usage: " + cmd + " NAME"); break; }
                notifyChange(s, cmd.startsWith("+"), w[1]);
                break;
            case "=notify":
                s.add(icc ? "Your notify list:" : "-- notify list: " + s.account.notify.size() + " names --");
                if (!s.account.notify.isEmpty()) s.add(String.join(" ", s.account.notify));
                break;
            case "finger":
                finger(s, w.length > 1 ? w[1] : s.name);
                break;
            case "history": case "stored":
                history(s, cmd, w.length > 1 ? w[1] : s.name);
                break;
            case "examine": case "exl":
                examine(s, cmd.equals("exl") ? new String[] {"examine", "-1"} : w);
                break;
            case "forward": case "backward":
                if (s.examined == null) { s.add("You are not examining a game."); break; }
                int n = w.length > 1 && w[1].matches("\\d{1,4}") ? Integer.parseInt(w[1]) : 1;
                s.examined.goTo(s.examined.shown() + (cmd.equals("forward") ? n : -n));
                sendBoard(s.examined);
                break;
            case "unexamine":
                if (s.examined == null) { s.add("You are not examining a game."); break; }
                s.add("You are no longer examining game " + s.examined.number + ".");
                games.remove(s.examined.number);
                s.examined = null;
                break;
            case "mailstored": case "mailoldmoves":
                // Both commands only answer that there is no mail service, whereas on FICS they
                // mail stored games or old moves to the player.
                s.add("There is no mail service on this server.");
                break;
            case "who":
                for (Session o : sessions) s.add(String.format("%4s %s%s", o.ratingText(), o.name, o.titles()));
                s.add(sessions.size() + " players displayed.");
                break;
            case "help":
                s.add("Commands: seek unseek sought play match accept decline rematch draw abort takeback resign");
                s.add("promote refresh observe unobserve follow unfollow games kibitz tell +channel -channel");
                s.add("=channel last +notify -notify =notify finger history stored examine exl forward backward");
                s.add("unexamine set iset who quit; moves as e2e4, e7e8q, Nf3 or O-O.");
                break;
            case "quit": case "exit":
                s.add("Thank you for using the stand-in server.");
                return true;
            default:
                s.add(w[0] + ": Command not found.");
        }
        return false;
    }

    private void setDatagram(Session s, int id, boolean on) {
        if (!on) { s.dgs.remove(id); return; }
        s.dgs.add(id);
        switch (id) {
            case 0: s.dg(0, s.name, ""); break;
            case 50: for (Seek k : seeks) seekDatagram(s, k); break;
            case 29: for (Offer o : offers) if (o.to == s && o.terms != null) matchDatagram(s, o); break;
            case 64: for (String n : s.account.notify) { Session o = online(n); if (o != null) s.dg(64, o.name); } break;
            case 76: String[] types = {"Bullet", "Blitz", "Standard", "Wild", "Losers"};
                for (int i = 0; i < types.length; i++) s.dg(76, i, types[i]);
                break;
            // The account's single rating is sent five times, once for each of the categories
            // announced in DG 76, whereas ICC reports a separate rating for each category.
            case 87: int r = s.account.rating; s.dg(87, r, r, r, r, r); break;
            default:
        }
    }

    // ---- seeks and matches ----

    String seekLine(Seek k) {
        Terms t = k.terms;
        return "<s> " + k.index + " w=" + k.who.name + " ti=" + (k.who.account.registered() ? "00" : "01")
                + " rt=" + k.who.account.rating + (k.who.account.registered() ? "" : "P") + " t=" + t.time + " i=" + t.inc
                + " r=" + (t.rated ? "r" : "u") + " tp=" + t.type(false) + " c=" + t.color + " rr=" + t.from + "-" + t.to
                + " a=" + (t.auto ? "t" : "f") + " f=f";
    }

    void seekDatagram(Session to, Seek k) {
        Terms t = k.terms;
        // Fields as IccChessServer reads them: index, name, titles, rating, provisional, wild,
        // rating type, time, inc, rated, colour (first letter W/B/?), range, auto, formula, fancy
        to.dg(50, k.index, k.who.name, "", k.who.account.rating, 2, t.wild(), t.type(true), t.time, t.inc,
                t.rated ? 1 : 0, String.valueOf(t.color), t.from, t.to, t.auto ? 1 : 0, 0, "");
    }

    private void seek(Session s, Terms t) {
        if (s.game != null) { s.add("You are playing a game."); return; }
        int count = 0;
        for (Seek k : seeks) if (k.who == s) count++;
        if (count >= 3) { s.add("You can only have 3 active seeks."); return; }
        Seek k = new Seek();
        k.who = s;
        k.terms = t;
        k.index = 1;
        for (boolean used = true; used; ) {
            used = false;
            for (Seek o : seeks) if (o.index == k.index) { used = true; k.index++; }
        }
        seeks.add(k);
        s.add("Your seek has been posted with index " + k.index + ".");
        for (Session o : sessions) {
            if (o.var("seekinfo").equals("1")) o.add(seekLine(k));
            if (o.dgs.contains(50)) seekDatagram(o, k);
            else if (o != s && !o.var("seek").equals("0") && !o.var("seekinfo").equals("1")) {
                o.add(s.name + s.titles() + " (" + s.ratingText() + ") seeking " + t.describe(icc) + (t.auto ? "" : " m") + " (\"play " + k.index + "\" to respond)");
            }
        }
    }

    void removeSeek(Seek k) {
        seeks.remove(k);
        for (Session o : sessions) {
            if (o.var("seekinfo").equals("1")) o.add("<sr> " + k.index);
            o.dg(51, k.index, 0);
        }
    }

    private void play(Session s, String index) {
        for (Seek k : seeks) {
            if (String.valueOf(k.index).equals(index) || k.who.name.equalsIgnoreCase(index)) {
                int r = s.account.rating;
                if (k.who == s) s.add("You cannot play your own seek.");
                else if (r < k.terms.from || r > k.terms.to) s.add("Your rating is outside the range of that seek.");
                else if (!k.terms.auto) match(s, k.who.name, k.terms.swapped());
                else startGame(k.who, s, k.terms);
                return;
            }
        }
        s.add("That seek is not available.");
    }

    private void match(Session s, String name, Terms t) {
        Session to = online(name);
        if (to == null) { s.add(name + " is not logged in."); return; }
        if (to == s) { s.add("You can't match yourself."); return; }
        if (s.game != null || to.game != null) { s.add((s.game != null ? "You are" : to.name + " is") + " playing a game."); return; }
        for (Offer o : new ArrayList<>(offers)) {
            if (o.from == s && o.to == to && o.terms != null) removeOffer(o);
        }
        Offer o = newOffer(s, to, "match");
        o.terms = t;
        String what = s.name + " (" + s.ratingText() + ") " + to.name + " (" + to.ratingText() + ") " + t.describe(icc)
                + (t.color == '?' ? "" : t.color == 'W' ? " [white]" : " [black]");
        s.add("Issuing: " + what + ".");
        to.add("Challenge: " + what + ".");
        to.add("You can \"accept\" or \"decline\", or propose different parameters.");
        matchDatagram(s, o);
        matchDatagram(to, o);
        pendinfo(o);
    }

    void matchDatagram(Session to, Offer o) {
        Terms t = o.terms;
        // Fields as IccChessServer reads them: [1] challenger, [11] rated, [15] time, [16] inc,
        // [17] challenger's colour (1 white, 0 black, -1 none); the rest fill the same places.
        to.dg(29, o.from.name, o.from.account.rating, "", o.to.name, o.to.account.rating, "", t.wild(), t.type(true),
                0, "", t.rated ? 1 : 0, t.time, t.inc, t.time, t.time, t.inc, t.color == 'W' ? 1 : t.color == 'B' ? 0 : -1);
    }

    Offer newOffer(Session from, Session to, String type) {
        Offer o = new Offer();
        o.id = nextOffer++;
        o.from = from;
        o.to = to;
        o.type = type;
        offers.add(o);
        return o;
    }

    void pendinfo(Offer o) {
        String p = o.terms != null ? o.from.name + " " + o.to.name + " " + o.terms.describe(icc) + " " + o.terms.color
                : o.type.equals("takeback") ? String.valueOf(o.plies) : "#";
        if (o.to.var("pendinfo").equals("1")) o.to.add("<pf> " + o.id + " w=" + o.from.name + " t=" + o.type + " p=" + p);
        if (o.from.var("pendinfo").equals("1")) o.from.add("<pt> " + o.id + " w=" + o.to.name + " t=" + o.type + " p=" + p);
    }

    void removeOffer(Offer o) {
        if (!offers.remove(o)) return;
        for (Session x : new Session[] {o.from, o.to}) {
            if (x.var("pendinfo").equals("1")) x.add("<pr> " + o.id);
            if (o.terms != null) x.dg(30, o.from.name, o.to.name);
        }
        if (o.game != null) offersDatagram(o.game);
    }

    /** DG 21 to both players: draw, adjourn, abort flags and takeback plies, white's field first. */
    void offersDatagram(Game g) {
        Object[] f = {g.number, 0, 0, 0, 0, 0, 0, 0, 0};
        for (Offer o : offers) {
            if (o.game == g) {
                int slot = o.type.equals("draw") ? 1 : o.type.equals("adjourn") ? 3 : o.type.equals("abort") ? 5 : 7;
                f[slot + (o.from == g.white ? 0 : 1)] = o.type.equals("takeback") ? o.plies : 1;
            }
        }
        for (Session p : new Session[] {g.white, g.black}) {
            if (p != null) p.dg(21, f);
        }
    }

    private void answer(Session s, boolean accept, String what) {
        List<Offer> mine = new ArrayList<>();
        for (Offer o : offers) {
            if (o.to == s && (what.isEmpty() || what.equals(String.valueOf(o.id)) || what.equalsIgnoreCase(o.from.name) || what.equalsIgnoreCase(o.type))) mine.add(o);
        }
        if (mine.isEmpty()) { s.add("There are no offers to " + (accept ? "accept." : "decline.")); return; }
        if (accept) {
            acceptOffer(s, mine.get(0));
            return;
        }
        for (Offer o : mine) {
            removeOffer(o);
            s.add("You decline the " + o.type + " offer from " + o.from.name + ".");
            o.from.add(s.name + " declines your " + o.type + " offer.");
        }
    }

    void acceptOffer(Session s, Offer o) {
        removeOffer(o);
        o.from.add(s.name + " accepts your " + o.type + " offer.");
        s.add("You accept the " + o.type + " offer from " + o.from.name + ".");
        switch (o.type) {
            case "match":
                if (o.from.game != null || s.game != null) s.add((s.game != null ? "You are" : o.from.name + " is") + " playing a game.");
                else startGame(o.from, s, o.terms);
                break;
            case "draw":
                endGame(o.game, "Game drawn by mutual agreement", "1/2-1/2");
                break;
            case "abort":
                endGame(o.game, "Game aborted by mutual agreement", "*");
                break;
            case "takeback":
                o.game.takeback(o.plies);
                sendBoard(o.game);
                break;
            default:
        }
    }

    /** draw, abort, takeback [n]: accepts the opponent's matching offer, else makes one. */
    private void gameOffer(Session s, String type, int plies) {
        Game g = s.game;
        if (g == null) { s.add("You are not playing a game."); return; }
        // Adjourning is refused outright here, whereas FICS and ICC let players adjourn a game by
        // agreement and store it for later.
        if (type.equals("adjourn")) { s.add("Games cannot be adjourned on this server."); return; }
        if (type.equals("abort") && g.moves.size() < 2) {
            endGame(g, "Game aborted on move 1", "*");
            return;
        }
        Session opp = g.white == s ? g.black : g.white;
        for (Offer o : offers) {
            if (o.game == g && o.type.equals(type) && (o.from == opp && (o.plies == plies || !type.equals("takeback")))) {
                acceptOffer(s, o);
                return;
            }
            if (o.game == g && o.type.equals(type) && o.from == s) { s.add("You are already offering a " + type + "."); return; }
        }
        if (opp == null) { s.add("Your opponent is not logged in."); return; }
        Offer o = newOffer(s, opp, type);
        o.game = g;
        o.plies = plies;
        s.add(Character.toUpperCase(type.charAt(0)) + type.substring(1) + " request sent.");
        opp.add(type.equals("draw") ? s.name + " offers you a draw."
                : type.equals("abort") ? s.name + " would like to abort the game."
                : s.name + " would like to take back " + plies + " half move(s).");
        pendinfo(o);
        offersDatagram(g);
    }

    // ---- games ----

    int freeGameNumber() {
        int n = 1;
        while (games.containsKey(n)) n++;
        return n;
    }

    /** Starts a game; the issuer's colour wish decides, and without one the accepter gets white. */
    void startGame(Session issuer, Session accepter, Terms t) {
        boolean issuerWhite = t.color == 'W';
        Session white = issuerWhite ? issuer : accepter, black = issuerWhite ? accepter : issuer;
        for (Seek k : new ArrayList<>(seeks)) {
            if (k.who == white || k.who == black) removeSeek(k);
        }
        for (Offer o : new ArrayList<>(offers)) {
            if (o.terms != null && (o.from == white || o.from == black || o.to == white || o.to == black)) removeOffer(o);
        }
        Game g = new Game(freeGameNumber(), white, black, t);
        games.put(g.number, g);
        for (Session p : new Session[] {white, black}) {
            p.game = g;
            if (p.examined != null) games.remove(p.examined.number);
            p.examined = null;
            p.add("Creating: " + g.header());
            p.add("{Game " + g.number + " (" + g.whiteName + " vs. " + g.blackName + ") Creating " + t.describe(icc).replaceAll(" \\d+ \\d+$", "") + " match.}");
            gameDatagram(p, g, 15);
        }
        for (Session o : sessions) {
            if (o.follow != null && (o.follow.equalsIgnoreCase(white.name) || o.follow.equalsIgnoreCase(black.name)) && o.game == null) {
                g.observers.add(o);
                o.observing.add(g);
                o.add("You are now observing game " + g.number + ".");
                gameDatagram(o, g, 18);
            }
        }
        sendBoard(g);
    }

    /** DG 15 (my game) or 18 (observing), fields as IccChessServer reads them. */
    void gameDatagram(Session to, Game g, int id) {
        Terms t = g.terms;
        to.dg(id, g.number, g.whiteName, g.blackName, t.wild(), t.type(true), t.rated ? 1 : 0, t.time, t.inc, t.time, t.inc,
                1, "", g.whiteRating, g.blackRating, g.number, "", "", 0, 0, 0, "");
    }

    void sendBoard(Game g) {
        for (Session p : g.audience()) p.add(g.board(p));
    }

    private void move(Session s, Game g, String text) {
        if (g.examiner == null && checkFlag(g)) return;
        String error = g.move(s, text);
        if (error != null) { s.add(error); return; }
        if (g.examiner == null) {
            for (Offer o : new ArrayList<>(offers)) {
                if (o.game == g && o.to == s) removeOffer(o);
            }
        }
        sendBoard(g);
        String[] end = g.examiner == null ? g.ending() : null;
        if (end != null) endGame(g, end[0], end[1]);
    }

    void endGame(Game g, String reason, String result) {
        g.result = result;
        g.reason = reason;
        g.ended = System.currentTimeMillis();
        games.remove(g.number);
        String line = "{Game " + g.number + " (" + g.whiteName + " vs. " + g.blackName + ") " + reason + "} " + result;
        for (Session p : g.audience()) p.add(line);
        for (Offer o : new ArrayList<>(offers)) {
            if (o.game == g) removeOffer(o);
        }
        for (Session o : g.observers) o.observing.remove(g);
        for (Session p : new Session[] {g.white, g.black}) {
            if (p != null) {
                p.game = null;
                p.lastGame = g;
            }
        }
        if (!result.equals("*")) {
            for (Account a : new Account[] {g.whiteAccount, g.blackAccount}) {
                a.history.put(a.played++, g);
                if (a.history.size() > 10) a.history.remove(a.history.keySet().iterator().next());
            }
        }
    }

    private void observe(Session s, String what) {
        Game g = what.matches("\\d{1,4}") ? games.get(Integer.valueOf(what)) : null;
        Session p = g == null ? online(what) : null;
        if (p != null) g = p.game != null ? p.game : p.examined;
        if (g == null) { s.add("There is no such game."); return; }
        if (g.white == s || g.black == s || g.examiner == s) { s.add("You are in that game."); return; }
        g.observers.add(s);
        s.observing.add(g);
        s.add("You are now observing game " + g.number + ".");
        s.add("Game " + g.number + ": " + g.header());
        gameDatagram(s, g, 18);
        s.add(g.board(s));
    }

    private void listGames(Session s) {
        int n = 0;
        if (icc) s.dg(72, "games", "games");
        for (Game g : games.values()) {
            if (g.examiner != null) continue;
            n++;
            if (icc && s.dgs.contains(72)) {
                gameListItem(s, g.number, g);
            } else {
                s.add(String.format("%3d %4s %-11s %4s %-11s %s%s %3d %3d %s - %s (%d-%d) %s: %2d", g.number, g.rating(true), g.whiteName,
                        g.rating(false), g.blackName, g.terms.type(false).substring(0, 1), g.terms.rated ? "r" : "u", g.terms.time,
                        g.terms.inc, Game.clock(g.remaining(true)), Game.clock(g.remaining(false)), g.material(true), g.material(false),
                        g.board.getTurn() ? "W" : "B", g.moves.size() / 2 + 1));
            }
        }
        s.add(n + " games displayed.");
    }

    /** DG 73, fields as IccChessServer reads them; a live game has status -1. */
    void gameListItem(Session s, int index, Game g) {
        String[] when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(g.ended != 0 ? g.ended : g.started)).split(" ");
        int status = g.result == null ? -1 : g.result.equals("1/2-1/2") ? 1 : 0;
        s.dg(73, index, g.number, "", when[0], when[1], g.whiteName, g.whiteRating, g.blackName, g.blackRating,
                g.terms.rated ? 1 : 0, g.terms.type(true), g.terms.wild(), g.terms.time, g.terms.inc, g.terms.time, g.terms.inc,
                "", status, "0-1".equals(g.result) ? 1 : 0, g.endCode(), g.reason == null ? "" : g.reason);
    }

    private void history(Session s, String cmd, String name) {
        Session o = online(name);
        Account a = o != null ? o.account : accounts.get(name.toLowerCase());
        if (a == null) { s.add("There is no player matching the name " + name + "."); return; }
        if (icc && s.dgs.contains(72)) {
            s.dg(72, cmd, a.name);
            if (cmd.equals("history")) for (Map.Entry<Integer, Game> e : a.history.entrySet()) gameListItem(s, e.getKey(), e.getValue());
            return;
        }
        // "stored" always reports no adjourned games because none are ever kept, and "history"
        // shows at most the ten games endGame keeps per account.
        if (cmd.equals("stored") || a.history.isEmpty()) {
            s.add(a.name + " has no " + (cmd.equals("stored") ? "adjourned" : "history") + " games.");
            return;
        }
        s.add("History for " + a.name + ":");
        for (Map.Entry<Integer, Game> e : a.history.entrySet()) {
            Game g = e.getValue();
            boolean white = g.whiteAccount == a;
            String mark = g.result.equals("1/2-1/2") ? "=" : g.result.equals(white ? "1-0" : "0-1") ? "+" : "-";
            s.add(String.format("%2d: %s %4s %s %4s %-17s [%s] %s %s", e.getKey(), mark, g.rating(white), white ? "W" : "B",
                    g.rating(!white), white ? g.blackName : g.whiteName, g.terms.describe(icc), g.endCode(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(g.ended))));
        }
    }

    private void examine(Session s, String[] w) {
        if (s.game != null) { s.add("You are playing a game."); return; }
        Account a = s.account;
        String index = w.length > 1 ? w[w.length - 1] : "";
        if (w.length > 2) {
            Session o = online(w[1]);
            a = o != null ? o.account : accounts.get(w[1].toLowerCase());
        }
        Game src = null;
        if (a != null && index.equals("-1") && a.played > 0) src = a.history.get(a.played - 1);
        else if (a != null && index.matches("\\d{1,4}")) src = a.history.get(Integer.valueOf(index));
        if (src == null) { s.add("There is no such game" + (index.startsWith("%") ? " (there are no adjourned games)." : ".")); return; }
        if (s.examined != null) games.remove(s.examined.number);
        Game g = new Game(freeGameNumber(), src, s);
        games.put(g.number, g);
        s.examined = g;
        s.add("You are now examining game " + g.number + ": " + g.header());
        gameDatagram(s, g, 15);
        s.add(g.board(s));
    }

    private void kibitz(Session s, String text) {
        Game g = s.game != null ? s.game : s.examined != null ? s.examined : s.observing.isEmpty() ? null : s.observing.iterator().next();
        if (g == null) { s.add("You are not playing, examining or observing a game."); return; }
        int n = 0;
        for (Session p : g.audience()) {
            if (p == s) continue;
            n++;
            if (p.dgs.contains(26)) p.dg(26, g.number, s.name, "", 1, text);
            else if (icc) p.add(s.name + s.titles() + " kibitzes: " + text);
            else p.add(s.name + s.titles() + "(" + (s.account.registered() ? String.valueOf(s.account.rating) : "----") + ")[" + g.number + "] kibitzes: " + text);
        }
        s.add("(kibitzed to " + n + " players)");
    }

    private void tell(Session s, String to, String text) {
        if (to.matches("\\d{1,3}")) {
            int ch = Integer.parseInt(to);
            LinkedList<String> said = channelLast.computeIfAbsent(ch, k -> new LinkedList<>());
            said.add(s.name + s.titles() + "(" + ch + "): " + text);
            if (said.size() > 10) said.removeFirst();
            int n = 0;
            for (Session p : sessions) {
                if (!p.channels.contains(ch)) continue;
                n++;
                if (p.dgs.contains(28)) p.dg(28, ch, s.name, "", text, 1); else p.add(said.getLast());
            }
            s.add("(told " + n + " players in channel " + ch + ")");
            return;
        }
        Session p = online(to);
        if (p == null) { s.add(to + " is not logged in."); return; }
        if (p.dgs.contains(31)) p.dg(31, s.name, "", text, 1); else p.add(s.name + s.titles() + " tells you: " + text);
        s.add("(told " + p.name + ")");
    }

    private void notifyChange(Session s, boolean add, String name) {
        Set<String> list = s.account.notify;
        if (add == contains(list, name)) { s.add(name + (add ? " is already" : " is not") + " on your notify list."); return; }
        if (add) list.add(name); else list.removeIf(n -> n.equalsIgnoreCase(name));
        s.add(name + (add ? " is now" : " is no longer") + " on your notify list.");
        Session o = online(name);
        if (add && o != null && s.dgs.contains(64)) s.dg(64, o.name);
    }

    private void finger(Session s, String name) {
        Session o = online(name);
        Account a = o != null ? o.account : accounts.get(name.toLowerCase());
        if (a == null) { s.add("There is no player matching the name " + name + "."); return; }
        long now = System.currentTimeMillis();
        String on = o != null ? "On for: " + (now - o.loginTime) / 60000 + " mins   Idle: " + (now - o.lastCommand) / 1000 + " secs"
                : "Last disconnected: " + (a.lastOff == 0 ? "never connected" : new Date(a.lastOff).toString());
        s.add(icc ? "Statistics for " + a.name + s.titlesOf(a) + "  (" + on + ")" : "Finger of " + a.name + s.titlesOf(a) + ":");
        if (!icc) s.add(on);
        int won = 0, lost = 0, drawn = 0;
        for (Game g : a.history.values()) {
            if (g.result.equals("1/2-1/2")) drawn++;
            else if (g.result.equals(g.whiteAccount == a ? "1-0" : "0-1")) won++;
            else lost++;
        }
        s.add(a.registered() ? "Rating: " + a.rating + (a.expired ? "   (account expired)" : "") : a.name + " is a guest (unregistered).");
        s.add("Recent games: " + won + " won, " + lost + " lost, " + drawn + " drawn.");
        if (o != null && o.game != null) s.add("(playing game " + o.game.number + ": " + o.game.whiteName + " vs. " + o.game.blackName + ")");
    }
}
