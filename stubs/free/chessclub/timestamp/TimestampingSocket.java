/*
 * Stand-in for the timestamp socket of ICC-style servers: connects plainly. The time-stamping of
 * lines serves the real servers only.
 */
package free.chessclub.timestamp;

import java.io.IOException;
import java.net.Socket;

public class TimestampingSocket extends Socket {

	public TimestampingSocket(String host, int port) throws IOException {
		super(host, port);
	}
}
