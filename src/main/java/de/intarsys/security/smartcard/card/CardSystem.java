package de.intarsys.security.smartcard.card;

import de.intarsys.tools.component.SingletonProvider;
import de.intarsys.tools.servicelocator.ServiceLocator;

/**
 * The static access point to the CardSystem.
 * <p>
 * {@link #dispose()} and {@link #get()} proxy calls to the currently installed
 * {@link de.intarsys.security.smartcard.card.ICardSystem} implementation.
 * 
 */
@SingletonProvider
public class CardSystem {

	/**
	 * Dispose the current card system instance.
	 * 
	 * @see ICardSystem#dispose()
	 */
	public static void dispose() {
		// Removed from the locator before disposal, so later get() calls no longer return the
		// disposed instance; nothing installed means nothing happens.
		ICardSystem tempCardSystem = ServiceLocator.get().remove(
				ICardSystem.class);
		if (tempCardSystem != null) {
			tempCardSystem.dispose();
		}
	}

	/**
	 * Get the current card system instance.
	 * 
	 * @return The actual card system instance.
	 */
	public static ICardSystem get() {
		return ServiceLocator.get().get(ICardSystem.class);
	}

}
