/*
 * Stands in for the SmartCard-HSM card library: the card terminal failed. The emulated token has
 * no terminal, so nothing raises it; the plug-in catches it.
 */
package opencard.core.terminal;

import opencard.core.OpenCardException;

@SuppressWarnings("serial")
public class CardTerminalException extends OpenCardException {

	public CardTerminalException(String message) {
		super(message);
	}
}
