/*
 * Sends card payment requests through the shared Proxy32Server and turns the XML reply into a
 * PinPadOperate. initialize sends the store and terminal numbers joined by a NUL character.
 * operate sends card type, amount and transaction number the same way, then reads the reply with a
 * JAXB unmarshaller over a SAX reader that has external entities and external DTD loading turned
 * off. This class keeps nothing from initialize, and operate does not check that initialize was
 * called.
 */
package cl.imperial.proxy32;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * PinPad 是透過 Proxy32 伺服器提供刷卡服務的 API。
 * <p/>
 * 使用步驟：
 * <ol>
 * <li>呼叫 {@link #initialize} 指定特約商店及 POS 機台。</li>
 * <li>呼叫 {@link #operate} 進行刷卡與實際的授權作業。</li>
 * </ol>
 */
public final class PinPad {
	/**
	 * 信用卡。
	 */
	public static final int CREDIT_CARD = 1;

	/**
	 * 非信用卡。
	 */
	public static final int DEBIT_CARD = 2;

	/**
	 * Built on the first operate call whose request succeeded, then reused by later calls on this
	 * PinPad; it is not built when an argument check or the request fails.
	 */
	private JAXBContext context;

	public PinPad() {
		super();
	}

	/**
	 * 設定每一次執行 {@link PinPad#operate} 時的基本參數。先呼叫 {@link PinPad#initialize} 將特約商店的相關資訊設定好，
	 * 再來就可以用 {@link PinPad#operate} 開始刷卡。
	 *
	 * @param sucursal  特約商店代號，不可為負數。
	 * @param terminal  POS 機台號碼，不可為負數。
	 */
	public final void initialize(int sucursal, int terminal) throws Proxy32Exception, IOException {
		if (sucursal < 0)
			throw new IllegalArgumentException("PinPad sucursal is negative");
		if (terminal < 0)
			throw new IllegalArgumentException("PinPad terminal is negative");

		// Example: store 3 and terminal 5 become the three characters 3, NUL, 5.
		String data = new StringBuilder()
			.append(sucursal)
			.append("\0")
			.append(terminal)
			.toString();

		Proxy32Server server = Proxy32Server.getInstance();
		// The reply text is discarded; a server-side error still arrives as a Proxy32Exception
		// from sendRequest.
		server.sendRequest("PinPad.Initialize", data);
	}

	/**
	 * 執行刷卡作業，可以是信用卡或是非信用卡。實際授權作業是使用 {@link PinPad#initialize} 所指定的特約商店。
	 * @param cardType
	 *          卡別類型，{@link #CREDIT_CARD} 或是 {@link #DEBIT_CARD} 。
	 * @param monto
	 *          消費金額，不可為 0 或是負數。
	 * @param trannum
	 *          使用的 POS 交易號碼，不可為 0 或是負數。
	 */
	public final PinPadOperate operate(int cardType, int monto, int trannum) throws Proxy32Exception, IOException {
		// Only the two constants pass, so the card type sent is 1 or 2.
		if (cardType != CREDIT_CARD && cardType != DEBIT_CARD)
			throw new IllegalArgumentException("PinPad card type is invalid: " + cardType);
		if (monto <= 0)
			throw new IllegalArgumentException("PinPad monto is non-positive: " + monto);
		if (trannum <= 0)
			throw new IllegalArgumentException("PinPad trannum is non-positive: " + trannum);

		// Example: a debit payment of 1500 with transaction 7 sends 2, NUL, 1500, NUL, 7.
		String data = new StringBuilder()
			.append(cardType)
			.append("\0")
			.append(monto)
			.append("\0")
			.append(trannum)
			.toString();

		Proxy32Server server = Proxy32Server.getInstance();
		String reply = server.sendRequest("PinPad.Operate", data);

		try {
			if (context == null) {
				context = JAXBContext.newInstance(PinPadOperate.class);
			}
			return (PinPadOperate) unmarshal(reply, context);

		} catch (JAXBException e) {
			// A reply that does not unmarshal surfaces as Proxy32Exception, the same type as a
			// server error code, and the connection stays open because it is not an IOException.
			throw new Proxy32Exception("Invalid PinPad operation result", e);
		}
	}

	private static Object unmarshal(String xml, JAXBContext context) throws JAXBException {
		try(final StringReader reader = new StringReader(xml)) {
			// 不解析外部實體
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// JAXB matches elements by namespace, so the parser must be namespace aware; the three
			// features stop it from loading external entities or an external DTD named in the
			// reply.
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();

			Unmarshaller unmarshaller = context.createUnmarshaller();
			return unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(reader)));
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup errors are wrapped as JAXBException so operate turns every failure here
			// into one Proxy32Exception.
			throw new JAXBException(e);
		}
	}
}
