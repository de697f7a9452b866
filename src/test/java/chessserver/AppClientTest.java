/*
 * Drives the app's ChessServer against a StandInServer on the loopback address, with a LineClient
 * logged in as a guest to play the opponent. Each test starts the server, points a fresh shared
 * connection at its port through system properties, and waits for login. It then plays a whole
 * scenario: games, chat, lists and offers. Every step polls the client's state with await, so
 * replies the client parses on its own thread are seen. stop undoes the properties and the shared
 * connection so the next test starts clean.
 */
package chessserver;

import static org.junit.Assert.assertEquals;

import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;
import com.telbeza.chess.server.ChessServer;
import com.telbeza.chess.server.GameListInfo;
import com.telbeza.chess.server.OfferInfo;
import com.telbeza.chess.server.SeekInfo;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own server classes against the stand-in server on 127.0.0.1: they read what it sends. */
@RunWith(RobolectricTestRunner.class)
public class AppClientTest {
    /**
     * Both are assigned inside each test and released in stop.
     */
    StandInServer server;
    ChessServer client;

    /**
     * Runs after every test. client may still be null if connect threw before the assignment.
     */
    @After
    public void stop() {
        if (client != null) client.close();
        server.close();
        // later tests get a fresh shared connection and the default address
        ChessServer.getConnection("closed");
        System.clearProperty("chess.server.host");
        System.clearProperty("chess.server.port");
    }

    /**
     * Checks the condition before the first sleep, so a condition that already holds returns at
     * once. Otherwise it polls every 20 ms and fails with the label once 5000 ms have passed.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** A fresh shared connection of the type, pointed at the stand-in, opened with the login. */
    ChessServer connect(String type, String login, String password) {
        // The address must be in place before getConnection below, which is where the new
        // connection is created.
        System.setProperty("chess.server.host", "127.0.0.1");
        System.setProperty("chess.server.port", String.valueOf(server.getPort()));
        // Requesting another type first means the call for type yields a newly made connection,
        // not one kept from an earlier test of the same type.
        ChessServer.getConnection("other");
        ChessServer c = ChessServer.getConnection(type);
        c.setLogin(login);
        c.setPassword(password);
        c.setTimeseal(true);
        c.open();
        return c;
    }

    /** Logged in and the settings the client sends at login are in place (resume is the last). */
    void awaitLogin() throws InterruptedException {
        // Both are needed: the status alone turns true before the client has finished sending its
        // login settings.
        await("login", () -> client.getStatus() == ChessServer.STATUS_SEEKING && client.getConsole().contains("no adjourned games"));
    }

    /**
     * Builds the client's integer move from two algebraic squares, always with 1 as the third
     * argument and false and 0 for the rest.
     */
    static int move(String from, String to) {
        return Move.genMove(BitboardUtils.algebraic2Index(from), BitboardUtils.algebraic2Index(to), 1, false, 0);
    }

    @Test
    public void ficsSeekGameChatListsAndDraw() throws Exception {
        server = StandInServer.start(false, 0);
        client = connect("fics", "tester", "secret");
        awaitLogin();
        // With a null password the server assigns the guest's name, so the assertions compare
        // against b.name, not a fixed string.
        LineClient b = LineClient.login(server.getPort(), "guest", null, "set style 12");
        b.send("seek 5 0 u black auto 0-1999");
        await("seek", () -> !client.getSeeks().isEmpty());
        SeekInfo seek = client.getSeeks().iterator().next();
        // A 5 0 seek is listed as blitz, and the guest asked for black.
        assertEquals(b.name + " blitz B", seek.getUserName() + " " + seek.getType() + " " + seek.getColor());
        client.sendCommand("play " + seek.getIndex());
        // Relation is 1 when it is this client's turn: tester is white here and moves first.
        await("game start", () -> client.getStatus() == ChessServer.STATUS_PLAYING && client.getRelation() == 1);
        // The clock is in seconds: 5 minutes × 60 = 300.
        assertEquals("tester " + b.name + " 300", client.getWhiteName() + " " + client.getBlackName() + " " + client.getWhiteTime());
        client.sendMove(move("e2", "e4"));
        // The guest's style 12 board line shows the move in long form, which proves the server
        // received it.
        b.expect("<12> .* P/e2-e4 ");
        b.send("e7e5");
        await("reply", () -> "e5".equals(client.getLastMoveString()) && client.getRelation() == 1);
        // After 1.e4 e5 it is white to move, the en passant square is e6 and the full move number
        // is 2.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", client.getFen());
        b.send("tell tester good luck");
        await("tell", () -> client.getChat(b.name) != null && client.getChat(b.name).contains("good luck"));
        // markers inside a tell are text, not protocol lines
        b.send("tell tester markers <sr> 1 <pr> 2 <12> 3");
        await("tell with markers", () -> client.getConsole().contains("tells you: markers <sr> 1 <pr> 2 <12> 3"));
        client.tell(b.name, "thanks");
        b.expect("tester tells you: thanks");
        client.sendCommand("finger " + b.name);
        await("finger", () -> client.getFinger() != null && client.getFinger().contains("guest"));
        client.sendCommand("+notify " + b.name);
        client.queryNotifyList();
        await("notify list", () -> client.getNotifyList().contains(b.name));
        client.sendCommand("games ");
        await("games", () -> client.getGameList().size() == 1);
        GameListInfo game = client.getGameList().iterator().next();
        assertEquals("1 tester " + b.name, game.getIndex() + " " + game.getWhiteName() + " " + game.getBlackName());
        b.send("draw");
        await("draw offer", () -> client.getLastOffer() != null);
        OfferInfo offer = client.getLastOffer();
        assertEquals(b.name + " draw", offer.getUserName() + " " + offer.getType());
        // Accepting the guest's draw offer ends the game, and the result and reason are read from
        // the end message.
        client.manageOffer(offer, true);
        await("end", () -> client.getStatus() == ChessServer.STATUS_ENDGAME);
        assertEquals("Game drawn by mutual agreement 1/2-1/2", client.getGameResultReason() + " " + client.getGameResult());
    }

    @Test
    public void iccMatchGameTellsChannelAndHistory() throws Exception {
        server = StandInServer.start(true, 0);
        client = connect("icc", "tester", "secret");
        awaitLogin();
        LineClient b = LineClient.login(server.getPort(), "guest", null, "set-quietly style 12");
        b.send("match tester u 3 0 white");
        await("match offer", () -> client.getLastOffer() != null);
        OfferInfo offer = client.getLastOffer();
        assertEquals(b.name + " match 3 min unrated white", offer.getUserName() + " " + offer.getType() + " " + offer.getParams());
        client.manageOffer(offer, true);
        // The guest took white in the match, so the game starts with relation -1 (the opponent's
        // turn). It turns to 1 after white's d4.
        await("game start", () -> client.getStatus() == ChessServer.STATUS_PLAYING && client.getRelation() == -1);
        assertEquals(b.name + " 1500", client.getWhiteName() + " " + client.getBlackElo());
        b.send("d4");
        await("white's move", () -> client.getRelation() == 1 && "d4".equals(client.getLastMoveString()));
        client.sendMove(move("d7", "d5"));
        b.expect("<12> .* P/d7-d5 ");
        b.send("tell tester hi");
        await("tell", () -> client.getChat(b.name) != null && client.getChat(b.name).contains("hi"));
        client.sendCommand("+channel 1");
        await("channel joined", () -> client.getConsole().contains("[1] added to your channel list."));
        b.send("tell 1 hello channel");
        await("channel tell", () -> client.getChat("1") != null && client.getChat("1").contains("hello channel"));
        b.send("resign");
        await("end", () -> client.getStatus() == ChessServer.STATUS_ENDGAME);
        // White resigned, so black, the tester, wins 0-1.
        assertEquals(b.name + " resigns 0-1", client.getGameResultReason() + " " + client.getGameResult());
        client.sendCommand("history");
        await("history", () -> client.getGameList().size() == 1);
        GameListInfo game = client.getGameList().iterator().next();
        // The history list is named after its owner and its first game has index 0.
        assertEquals("history tester 0 0-1", client.getGameListType() + " " + client.getGameListName() + " " + game.getIndex() + " " + game.getResult());
        client.sendCommand("examine " + client.getGameListName() + " " + game.getIndex());
        client.sendCommand("forward 2");
        // Examining the stored game and going forward 2 replays d4 d5, so d5 is the last move
        // shown.
        await("examined game", () -> client.getExaminating() && "d5".equals(client.getLastMoveString()));
        // In examine mode plain SAN moves are sent as commands, and the seventh, O-O, is white's.
        for (String m : "Nf3 Nf6 e3 e6 Bd3 Be7 O-O".split(" ")) client.sendCommand(m);
        await("castling", () -> "O-O".equals(client.getLastMoveString()));
        // Castling is expected as the king's move from e1 to g1, with 6 as the third argument.
        assertEquals(Move.genMove(BitboardUtils.algebraic2Index("e1"), BitboardUtils.algebraic2Index("g1"), 6, false, 0), client.getLastMove());
    }
}
