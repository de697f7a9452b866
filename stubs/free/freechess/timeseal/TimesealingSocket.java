/*
 * Stand-in for the timeseal socket of FICS-style servers: connects plainly. The sealing of lines
 * and the answers to the server's pings serve the real servers only.
 */
package free.freechess.timeseal;

import java.io.IOException;
import java.net.Socket;

public class TimesealingSocket extends Socket {

	public TimesealingSocket(String host, int port) throws IOException {
		super(host, port);
	}
}
