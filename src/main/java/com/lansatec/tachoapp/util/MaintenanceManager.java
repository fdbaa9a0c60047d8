/*
 * Runs startup housekeeping in a fixed order: it installs the default settings file when none
 * exists, then gives a number to every stored card whose number is blank. Each step catches and
 * logs its own exceptions, so a failed config copy does not stop the card update.
 */
package com.lansatec.tachoapp.util;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.TachoApp;
import com.lansatec.tachoapp.card.Cards;
import com.lansatec.tachoapp.datasource.CardDataSource;
import com.lansatec.tachoapp.model.Card;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class MaintenanceManager {

    private static final Logger logger = ServiceLocator.logger();

    private final CardDataSource cardDataSource;

    public MaintenanceManager(CardDataSource cardDataSource) {
        this.cardDataSource = cardDataSource;
    }

    public void performMaintenance() {
        copyConfigs();
        updateBlankCardNumbers();
    }

    private void updateBlankCardNumbers() {
        try {
            var cardsWithoutNumbers = new ArrayList<Card>();

            // Cards are grouped by description so that Cards.getNextNumber picks a number from
            // cards with the same description; cards with a null description share one group,
            // since HashMap allows a null key.
            var cardsByDescription = new HashMap<String, List<Card>>();
            for (var card : cardDataSource.findAll()) {
                var cards = cardsByDescription.get(card.getDescription());
                if (cards == null) {
                    cards = new ArrayList<>();
                    cardsByDescription.put(card.getDescription(), cards);
                }
                cards.add(card);

                if (StringUtils.isBlank(card.getNumber())) {
                    cardsWithoutNumbers.add(card);
                }
            }

            for (var card : cardsWithoutNumbers) {
                var description = card.getDescription();
                // setNumber changes the same card object that sits in its group list, so a later
                // blank card with the same description is numbered with this assignment already in
                // the list.
                var number = Cards.getNextNumber(cardsByDescription.get(description));
                logger.info("Assigning number [{}] to card [{}] width ID [{}].", number, description, card.getCardId());
                card.setNumber(number);
                cardDataSource.save(card);
            }
        } catch (Exception e) {
            logger.error("Error while updating blank card numbers.", e);
        }
    }

    private void copyConfigs() {
        try {
            var fs = FileSystems.getDefault();

            var settingsFilePath = fs.getPath(TachoApp.CFG_FILE_PATH);
            // An existing settings file is never overwritten.
            if (settingsFilePath.toFile().exists()) {
                logger.info("App settings file found.");
                return;
            }

            logger.info("App settings file not found - copying default.");

            // The config directory is created first because Files.copy fails when the target's
            // parent directory does not exist.
            Files.createDirectories(fs.getPath(TachoApp.CFG_DIR));
            // The default is read from the classpath under the same relative path as the target
            // file.
            try (var in = getClass().getResourceAsStream("/" + TachoApp.CFG_FILE_PATH)) {
                Files.copy(in, settingsFilePath);
            }

        } catch (Exception e) {
            logger.error("Error while copying configs.", e);
        }
    }
}
