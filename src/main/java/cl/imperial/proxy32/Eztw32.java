package cl.imperial.proxy32;

import java.io.File;
import java.io.IOException;

/**
 * Eztw32 是 32 位元 eztw32.dll 函式庫的 Java 包裹。
 * <p/>
 * 呼叫 {@code isAvailable} 可以判斷裝置是否可用。如果可用，可以呼叫 {@code acquireToFilename} 或是
 * {@code acquireToTempFile} 函式將取得的資訊紀錄在檔案中，並回傳該位置檔案的物件實體。
 */
public final class Eztw32 {

	public Eztw32() {
		super();
	}

	/**
	 * 判斷可否呼叫 {@code acquireToFilename} 等 Eztw32 的函式。
	 *
	 * @return {@code true} 表示可以，{@code false} 表示不行。
	 * @throws IOException 發生 I/O 錯誤，底下的連線已經自動 {@link Proxy32Server#close 關閉}。
	 */
	public final boolean isAvailable() throws Proxy32Exception, IOException {
		Proxy32Server server = Proxy32Server.getInstance();
		String reply = server.sendRequest("Eztw32.IsAvailable", "");
		// The reply must be a decimal integer, and only 1 means available. Any other text throws
		// NumberFormatException.
		return Integer.parseInt(reply) == 1;
	}

	/**
	 * 透過 32 位元驅動程式取得資料，並將結果寫入指定的檔案名稱中。
	 *
	 * @param fileName 目標檔案路徑。
	 * @return 回傳所在的檔案物件。
	 */
	public final File acquireToFilename(String fileName) throws Proxy32Exception, IOException {
		// An empty name is rejected with NullPointerException, the same as null.
		if (fileName == null || fileName.isEmpty())
			throw new NullPointerException("Eztw32 fileName is null or empty");

		Proxy32Server server = Proxy32Server.getInstance();
		String reply = server.sendRequest("Eztw32.AcquireToFilename", fileName);
		// The path comes from the proxy's reply, so the returned file may differ from fileName.
		return new File(reply);
	}

	/**
	 * 透過 32 位元驅動程式取得資料，並將結果寫入暫存檔案中。
	 *
	 * @return 回傳所在的檔案物件。
	 */
	public final File acquireToTempFile() throws Proxy32Exception, IOException {
		Proxy32Server server = Proxy32Server.getInstance();
		String reply = server.sendRequest("Eztw32.AcquireToTempFile", "");
		return new File(reply);
	}
}
