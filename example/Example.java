import java.io.File;

import cl.imperial.proxy32.Eztw32;
import cl.imperial.proxy32.PinPad;
import cl.imperial.proxy32.PinPadOperate;
import cl.imperial.proxy32.Proxy32Server;
import cl.imperial.proxy32.StarIO;

/**
 * A caller's use of the library: scan to a file, check the receipt printer, then pay by card.
 * Arguments: scan file name, amount, POS transaction number.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String fileName = args[0];
		int monto = Integer.parseInt(args[1]);
		int trannum = Integer.parseInt(args[2]);

		try {
			Eztw32 eztw32 = new Eztw32();
			System.out.println("Scanner available: " + eztw32.isAvailable());
			File scan = eztw32.acquireToFilename(fileName);
			System.out.println("Scanned to: " + scan);

			new StarIO().checkState("COM1", "9600,N,8,1", 5000);
			System.out.println("Printer on COM1: ready");

			PinPad pinPad = new PinPad();
			pinPad.initialize(1, 1);
			PinPadOperate result = pinPad.operate(PinPad.CREDIT_CARD, monto, trannum);
			System.out.println("Payment: " + result.getMensajeRespuesta()
				+ ", authorization " + result.getCodigoAutorizacion()
				+ ", card " + result.getGlosaTarjeta() + " " + result.getUltimosDigitos()
				+ ", amount " + result.getMonto());
			System.out.println(result.getVoucherCliente());
		} finally {
			Proxy32Server.getInstance().close();
		}
	}
}
