package com.lansatec.tachoapp;

import com.lansatec.tachoapp.card.FakeReader;

import java.security.Provider;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * A PC/SC provider for tests: its terminal factory lists the readers in READERS, so the program's
 * own ServiceFactory.createCardManager finds them through TerminalFactory.getDefault().
 */
public class FakePcsc extends Provider {

    public static final String TYPE = "FakePCSC";
    public static final List<CardTerminal> READERS = new CopyOnWriteArrayList<>();

    public FakePcsc() {
        super("FakePcsc", "1.0", "Test card reader");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return FakeReader.terminals(READERS);
        }
    }
}
