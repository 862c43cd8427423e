package cl.imperial.proxy32;

import java.io.IOException;

/**
 * StarIO 是 Star 打印機 32 位元 starioport.dll 函式庫的 Java 包裹。
 */
public final class StarIO {

	public StarIO() {
		super();
	}

	/**
	 * 檢查打印機的狀態。
	 *
	 * @param portName     設備名稱，例如 COM1 或是 COM2 ... 等等。
	 * @param portSettings 通訊參數。
	 * @param timeout      逾時時間，不可為負數。
	 */
	public final void checkState(String portName, String portSettings, int timeout) throws Proxy32Exception, IOException {
		if (portName == null || portName.isEmpty())
			throw new NullPointerException("StarIO portName is null or empty");
		if (portSettings == null || portSettings.isEmpty())
			throw new NullPointerException("StarIO portSettings is null or empty");
		if (timeout < 0)
			throw new IllegalArgumentException("StarIO timeout is negative: " + timeout);

		// Parameters are NUL-separated, for example "COM1\0settings\05000". A timeout of 0 is
		// allowed.
		String parameters = new StringBuilder()
			.append(portName)
			.append("\0")
			.append(portSettings)
			.append("\0")
			.append(timeout)
			.toString();

		Proxy32Server server = Proxy32Server.getInstance();
		// The reply content is discarded. A bad printer state shows up only as a Proxy32Exception
		// carrying the server's code.
		server.sendRequest("StarIO.CheckState", parameters);
	}
}
