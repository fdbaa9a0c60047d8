/*
 * Checks that the card system is found through the shared service locator and disposed only once,
 * and that the fallback terminal, card events and the reset exception report fixed values.
 */
package de.intarsys.security.smartcard.card;

import de.intarsys.tools.servicelocator.ServiceLocator;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CardLibraryTest {

    @Test
    void cardSystemGoesThroughTheServiceLocator() {
        AtomicInteger disposed = new AtomicInteger();
        // ICardSystem has dispose as its only method, so this method reference makes a system that
        // just counts dispose calls.
        ICardSystem cardSystem = disposed::incrementAndGet;
        // The locator is a static instance, so this entry stays visible to any other test in the
        // same JVM.
        ServiceLocator.get().put(ICardSystem.class, cardSystem);

        assertSame(cardSystem, CardSystem.get());
        CardSystem.dispose();
        assertEquals(1, disposed.get());
        assertNull(CardSystem.get());
        // After the first dispose, get returns null, so this second call must leave the count at
        // 1.
        CardSystem.dispose();
        assertEquals(1, disposed.get());
    }

    @Test
    void noCardTerminalEventAndReset() {
        NoCardTerminal terminal = new NoCardTerminal();
        assertEquals("No terminal", terminal.getName());
        assertThrows(CardException.class, terminal::connectDirect);
        assertEquals(EnumCardTerminalState.CONNECTED, terminal.getState());

        // getCardTerminal is ICard's only method, so the event can reach the terminal through this
        // card.
        ICard card = () -> terminal;
        CardEvent event = new CardEvent(card, EnumCardState.NOT_PRESENT, EnumCardState.PRESENT);
        assertSame(card, event.getCard());
        assertSame(terminal, event.getCardTerminal());
        assertEquals(EnumCardState.NOT_PRESENT, event.getOldState());
        assertEquals(EnumCardState.PRESENT, event.getNewState());
        assertSame(CardEvent.ID, event.getEventType());

        assertEquals("The card has been reset.", new CardReset().getLocalizedMessage());
    }
}
