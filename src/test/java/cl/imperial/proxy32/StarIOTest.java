package cl.imperial.proxy32;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StarIOTest {

	private final StarIO starIO = new StarIO();

	@Test
	public void checksState() throws Exception {
		starIO.checkState("COM1", "9600,N,8,1", 5000);
	}

	@Test
	public void refusesBadParametersBeforeAnyRequest() {
		// The proxy would accept both, so only the checks in checkState refuse them.
		assertThrows(NullPointerException.class, () -> starIO.checkState("", "9600,N,8,1", 5000));
		assertThrows(IllegalArgumentException.class, () -> starIO.checkState("COM1", "9600,N,8,1", -1));
	}
}
