/*
 * Checks card payment through PinPad: initialize followed by operate echoes the card type, amount
 * and transaction number. Operate before initialize fails with reply code -1 but leaves the
 * connection usable. A bad card type or a zero amount is refused.
 */
package cl.imperial.proxy32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PinPadTest {

	private final PinPad pinPad = new PinPad();

	@Test
	public void operatesAfterInitialize() throws Exception {
		pinPad.initialize(12, 3);
		PinPadOperate result = pinPad.operate(PinPad.CREDIT_CARD, 15000, 7);

		assertEquals(PinPad.CREDIT_CARD, result.getTipoTarjeta());
		assertEquals(15000, result.getMonto());
		assertEquals(7, result.getTrannum());
		// Both vouchers are expected to contain the amount as a plain number, here 15000.
		assertTrue(result.getVoucherCliente().contains("15000"));
		assertTrue(result.getVoucherComercio().contains("15000"));
	}

	@Test
	public void operateBeforeInitializeFailsAndKeepsTheConnection() throws Exception {
		// Closing the shared server first makes operate run on a fresh connection that has had no
		// initialize.
		Proxy32Server.getInstance().close();

		Proxy32Exception e = assertThrows(Proxy32Exception.class, () -> pinPad.operate(PinPad.DEBIT_CARD, 100, 1));
		assertEquals(-1, e.getReplyCode());

		pinPad.initialize(12, 3);
		assertEquals(PinPad.DEBIT_CARD, pinPad.operate(PinPad.DEBIT_CARD, 100, 1).getTipoTarjeta());
	}

	@Test
	public void refusesBadOperateArguments() {
		// Card type 3 and amount 0 must each throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> pinPad.operate(3, 100, 1));
		assertThrows(IllegalArgumentException.class, () -> pinPad.operate(PinPad.CREDIT_CARD, 0, 1));
	}
}
