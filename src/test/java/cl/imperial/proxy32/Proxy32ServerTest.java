/*
 * Checks the shared Proxy32Server. If the executable copied under the user's home is altered, it
 * is replaced with the bundled one when a new connection starts. The connection uses the
 * configured listen port, and out-of-range settings are refused. All tests share one singleton, so
 * each closes it before changing state, and the port test restores the default port in a finally
 * block.
 */
package cl.imperial.proxy32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class Proxy32ServerTest {

	private final Proxy32Server server = Proxy32Server.getInstance();

	@Test
	public void copiesAChangedProxyAgain() throws Exception {
		assertTrue(new Eztw32().isAvailable());
		// Closing makes the next isAvailable connect again, which is when the altered executable
		// is expected to be restored.
		server.close();

		File exe = new File(System.getProperty("user.home"),
			".imperial_sa/IMPERIAL Proxy32 Server/1.45.7352.21774/IMPERIAL.Proxy32.exe");
		Files.write(exe.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

		assertTrue(new Eztw32().isAvailable());
		byte[] bundled = Files.readAllBytes(Paths.get(Proxy32Server.class.getResource("files/IMPERIAL.Proxy32.exe").toURI()));
		assertArrayEquals(bundled, Files.readAllBytes(exe.toPath()));
	}

	@Test
	public void connectsOnTheListenPort() throws Exception {
		int defaultPort = server.getListenPort();
		int port;
		// Port 0 asks the system for a free port. The socket is closed at once so the proxy can
		// take that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}

		try {
			server.close();
			server.setListenPort(port);
			assertTrue(new Eztw32().isAvailable());
			// The proxy's end of the connection now holds that port.
			try (Socket probe = new Socket()) {
				assertThrows(BindException.class,
					() -> probe.bind(new InetSocketAddress(InetAddress.getByName(null), port)));
			}
		} finally {
			server.close();
			server.setListenPort(defaultPort);
		}
	}

	@Test
	public void refusesBadSettings() {
		assertThrows(IllegalArgumentException.class, () -> server.setListenPort(0));
		assertThrows(IllegalArgumentException.class, () -> server.setListenPort(65536));
		assertThrows(IllegalArgumentException.class, () -> server.setConnectTmo(99));
	}
}
