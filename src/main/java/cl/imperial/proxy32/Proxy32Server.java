/*
 * Runs a bundled 32-bit helper process and talks to it over one loopback TCP socket with
 * length-prefixed binary frames. The first sendRequest picks a per-user folder, copies the bundled
 * executable and two DLLs there when the executable's SHA-1 differs from the bundled copy, starts
 * it with the port and timeout in its environment, and connects with retries. Later calls reuse
 * the socket and number each request; any IOException tears down socket and process through close,
 * so the next request starts over. Every public instance method synchronizes on the one shared
 * instance, so requests run one at a time.
 */
package cl.imperial.proxy32;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * 管理 IMPERIAL.Proxy32.exe 32 位元代理程式進程及其本機通訊連線的單例。
 * <p/>
 * 如果要提早關閉（例如測試），可以直接呼叫 {@code close} 函式。
 */
public final class Proxy32Server {

	// 目前遠端 Proxy32 伺服器啟始的通訊埠號。
	private int listenPort = 22000;

	/**
	 * Serves as the timeout of each connect attempt, as the total retry window after launch, and
	 * is passed to the process as PROXY32_CONNECT_TMO.
	 */
	private int connectTmo = 3000;

	private Socket socket;

	private Process process;

	private DataInputStream inputStream;

	private DataOutputStream outputStream;

	/**
	 * SHA-1 of the bundled executable, computed at most once until close clears it.
	 */
	private byte[] expectedHash;

	/**
	 * One digest reused for every hash; computeSha1 resets it before each use.
	 */
	private MessageDigest digest;

	private InetAddress loopbackAddress;

	/**
	 * Number of the last request on the current socket; set to 0 on connect, so the first request
	 * is 1.
	 */
	private int sequence;

	private Proxy32Server() {
		super();
	}

	/**
	 * 取得遠端伺服器監聽連線的通訊埠號。
	 * @return 監聽連線的通訊埠號，預設是 22000。
	 */
	public final synchronized int getListenPort() {
		return listenPort;
	}

	/**
	 * 設定遠端伺服器的監聽連線的通訊埠號。
	 * @param listenPort 監聽連線的通訊埠號，範圍是 1 到 65535。
	 */
	public final synchronized void setListenPort(int listenPort) {
		// A new port is used only when the next connection is made, since it is passed to the
		// process and the socket only at launch.
		if (listenPort <= 0 || listenPort > 65535)
			throw new IllegalArgumentException("listenPort is out-of-range");

		this.listenPort = listenPort;
	}

	/**
	 * 取得主叫方等待遠端伺服器進行連線的毫秒數。
	 * @return 預設是 3000 毫秒。
	 */
	public final synchronized int getConnectTmo() {
		return connectTmo;
	}

	/**
	 * 設定主叫方等待遠端伺服器進行連線的毫秒數。
	 * @param connectTmo 指定毫秒數，最低不小於 100 毫秒。
	 */
	public final synchronized void setConnectTmo(int connectTmo) {
		if (connectTmo < 100)
			throw new IllegalArgumentException("connectTmo too small: " + connectTmo);

		this.connectTmo = connectTmo;
	}

	/**
	 * 強制中斷內部遠端通訊連線及 Proxy32 進程。
	 */
	public final synchronized void close() {
		// Errors while closing are ignored so the process is still destroyed and every field
		// reset.
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Throwable ignored) {
			}
		}

		if (this.process != null) {
			try {
				this.process.destroyForcibly();
			} catch (Throwable ignored) {
			}
		}

		// A null socket makes the next sendRequest relaunch and reconnect, and a null hash forces
		// the executable check again.
		this.process = null;
		this.socket = null;
		this.expectedHash = null;
		this.loopbackAddress = null;
		this.digest = null;
		this.outputStream = null;
		this.inputStream = null;
		this.sequence = 0;
	}

	/**
	 * 傳送資料請求到遠端伺服器。
	 * 請求封包包括 32 位元的長度、32 位元的序號、8 位元的 UTF-8 服務名稱位元組長度、UTF-8 服務名稱及 UTF-8 編碼資料 (例如使用 '\0' 分隔的服務參數)；
	 * 回應封包包括 32 位元的長度、32 位元序號、32 位元的回應代碼及 UTF-8 編碼資料。
	 * <p/>
	 * 如果尚未連線，會先在使用者資料目錄中檢查 IMPERIAL.Proxy32.exe，內容不符時重新複製內含的檔案，再啟動該程式並透過本機迴路位址連線。
	 * <p/>
	 * 發生 I/O 錯誤時會自動 {@link #close 關閉}。
	 *
	 * @param service 服務名稱。
	 * @param data    指定資料內容。
	 * @return 伺服器回傳的結果。
	 */
	public final synchronized String sendRequest(String service, String data) throws Proxy32Exception, IOException {
		// Bad arguments fail before any connection work, so an open connection is left as it is.
		if (service == null || service.isEmpty())
			throw new NullPointerException("service name is null or empty");
		if (data == null)
			throw new NullPointerException("service data is null");

		try {
			if (this.socket == null) {
				File IMPERIAL = null;

				String osName = System.getProperty("os.name");
				// A missing os.name counts as Windows. There the base is LOCALAPPDATA, then
				// APPDATA, then the Java temp directory, taking the first that exists as a
				// directory; elsewhere a hidden folder in the home directory is used.
				if (osName == null || osName.toLowerCase().contains("windows")) {
					String pathname = System.getenv("LOCALAPPDATA");
					if (pathname != null && !pathname.isEmpty()) {
						File folder = new File(pathname);
						if (folder.isDirectory())
							IMPERIAL = ensureDirectory(folder, "IMPERIAL S.A.");
					}

					if (IMPERIAL == null) {
						pathname = System.getenv("APPDATA");
						if (pathname != null && !pathname.isEmpty()) {
							File folder = new File(pathname);
							if (folder.isDirectory())
								IMPERIAL = ensureDirectory(folder, "IMPERIAL S.A.");
						}
					}

					if (IMPERIAL == null) {
						pathname = System.getProperty("java.io.tmpdir");
						IMPERIAL = ensureDirectory(new File(pathname), "IMPERIAL S.A.");
					}
				} else {
					String pathname = System.getProperty("user.home");
					IMPERIAL = ensureDirectory(new File(pathname), ".imperial_sa");
				}

				// One fixed subfolder under the chosen base holds the executable, its log and both
				// DLLs.
				IMPERIAL = ensureDirectory(IMPERIAL, "IMPERIAL Proxy32 Server/1.45.7352.21774");

				File EXE = new File(IMPERIAL, "IMPERIAL.Proxy32.exe");
				File RUNLOG = new File(IMPERIAL, "IMPERIAL.Proxy32.out");

				// 符合 IMPERIAL.Proxy32.exe 的 SHA-1 內含碼就不需要檢查其它 DLL 了。
				if (!matchesBundledFile("IMPERIAL.Proxy32.exe", IMPERIAL)) {
					// Only the executable is hashed; when it matches, the DLLs are not copied.
					// When it is missing or differs, all three files are overwritten.
					copyResource("starioport.dll", IMPERIAL);
					copyResource("eztw32.dll", IMPERIAL);
					copyResource("IMPERIAL.Proxy32.exe", IMPERIAL);
					EXE.setExecutable(true);
				}

				ProcessBuilder builder = new ProcessBuilder();
				builder.command(EXE.getPath());
				builder.directory(IMPERIAL);
				// The process's stdout and stderr share the log file beside the executable, which
				// each launch replaces.
				builder.redirectErrorStream(true);
				builder.redirectOutput(ProcessBuilder.Redirect.to(RUNLOG));

				Map<String, String> environment = builder.environment();
				environment.put("PROXY32_LISTEN_PORT", Integer.toString(this.listenPort));
				environment.put("PROXY32_CONNECT_TMO", Integer.toString(this.connectTmo));

				this.process = builder.start();

				// close resets this cache, so the address is looked up again for each new
				// connection.
				if (this.loopbackAddress == null) {
					this.loopbackAddress = createLoopbackAddress();
				}

				InetSocketAddress remote = new InetSocketAddress(this.loopbackAddress, this.listenPort);

				// The connect starts right after the process launches. A refused connect is tried
				// again after a short pause until connectTmo has passed since the first try; then
				// the IOException closes the new process.
				long start = System.currentTimeMillis();
				while (true) {
					this.socket = new Socket();
					try {
						this.socket.connect(remote, this.connectTmo);
						break;
					} catch (ConnectException e) {
						if (System.currentTimeMillis() - start >= this.connectTmo)
							throw e;
						// Waits 50 ms between refused attempts; with the default 3000 ms that
						// allows roughly 60 tries.
						LockSupport.parkNanos(50000000L);
					}
				}

				this.outputStream = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
				this.inputStream = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
				this.sequence = 0;
			}

			byte[] serviceBytes = service.getBytes(StandardCharsets.UTF_8);
			int serviceBytesLength = serviceBytes.length;

			byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
			int dataBytesLength = dataBytes.length;

			// Wraps before overflow so request numbers stay within 1 to Integer.MAX_VALUE.
			if (this.sequence == Integer.MAX_VALUE) {
				this.sequence = 0;
			}

			int requestSequence = ++this.sequence;

			// 序號 4 位元組 + 服務名稱長度 1 位元組
			outputStream.writeInt(4 + 1 + serviceBytesLength + dataBytesLength);
			// Example: PinPad.Initialize with data 3, NUL, 5 gives a length of 4 + 1 + 17 + 3 =
			// 25, because the length field does not count itself.
			outputStream.writeInt(requestSequence);

			// write(int) sends only the low 8 bits of the name length, as one byte.
			outputStream.write(serviceBytesLength);
			outputStream.write(serviceBytes, 0, serviceBytesLength);

			outputStream.write(dataBytes, 0, dataBytesLength);
			// The stream is buffered, so without the flush the request could stay unsent while
			// readInt waits for a reply.
			outputStream.flush();

			// Blocks until the reply arrives; the socket keeps its default of no read timeout, and
			// this instance's lock is held meanwhile.
			int replyLength = inputStream.readInt();
			int replySequence = inputStream.readInt();
			int replyErrCode = inputStream.readInt();

			// The reply length counts sequence and code but not itself, so content is length minus
			// 8; a length of 10 gives 2 content bytes.
			byte[] contentBytes = new byte[replyLength - 4 - 4];
			inputStream.readFully(contentBytes, 0, contentBytes.length);
			String replyContent = new String(contentBytes, StandardCharsets.UTF_8);

			// The content is read in full first, yet a mismatch still throws IOException and thus
			// closes the connection.
			if (replySequence != requestSequence)
				throw new IOException("Invalid reply sequence");
			if (replyErrCode == 1)
				return replyContent;

			// Any code other than 1 becomes a Proxy32Exception carrying it; that is not an
			// IOException, so the connection stays open.
			throw new Proxy32Exception(replyContent, replyErrCode);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	private static InetAddress createLoopbackAddress() {
		try {
			// A null host name yields the loopback address.
			return InetAddress.getByName(null);
		} catch (Throwable e) {
			// 永遠不會發生
			throw new InternalError("Could not obtain loopback address");
		}
	}

	private void copyResource(String name, File parent) throws IOException {
		String path = "files/" + name;
		File target = new File(parent, name);

		// The path resolves relative to this class's package, and an existing target file is
		// overwritten.
		try (InputStream input = getClass().getResourceAsStream(path);
			FileOutputStream output = new FileOutputStream(target)) {
			byte[] buffer = new byte[1024];
			int length;

			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
		}
	}

	private boolean matchesBundledFile(String name, File parent) throws IOException {
		File target = new File(parent, name);

		if (!target.exists())
			return false;

		byte[] targetHash;
		try (FileInputStream input = new FileInputStream(target)) {
			targetHash = computeSha1(input);
		}

		if (this.expectedHash == null) {
			String path = "files/" + name;

			try (InputStream input = getClass().getResourceAsStream(path)) {
				this.expectedHash = computeSha1(input);
			}
		}

		return Arrays.equals(this.expectedHash, targetHash);
	}

	private byte[] computeSha1(InputStream input) throws IOException {
		if (this.digest == null) {
			this.digest = newSha1Digest();
		}

		// The reset clears anything left from an earlier hash, since the same digest serves both
		// the installed file and the bundled resource.
		this.digest.reset();

		byte[] buffer = new byte[1024];
		int length;

		while ((length = input.read(buffer)) != -1) {
			this.digest.update(buffer, 0, length);
		}

		return this.digest.digest();
	}

	private static MessageDigest newSha1Digest() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (Throwable e) {
			// 永遠不會發生
			throw new InternalError("Could not obtain message digest");
		}
	}

	private static File ensureDirectory(File parent, String name) {
		File directory = new File(parent, name);
		// An existing directory is reused and mkdirs creates missing parents; its
		// IllegalArgumentException is not caught by the IOException handler in sendRequest.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IllegalArgumentException("Could not create directory: " + directory);
		}

		return directory;
	}

	/**
	 * Created when the class loads, so getInstance always returns this same object.
	 */
	private static final Proxy32Server INSTANCE = new Proxy32Server();

	public static Proxy32Server getInstance() {
		return INSTANCE;
	}
}
