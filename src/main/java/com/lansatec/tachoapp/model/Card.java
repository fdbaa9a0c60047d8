package com.lansatec.tachoapp.model;

/**
 * A company card: its card ID (the checksum that IdExtractor gives), a description and a slot
 * number within that description.
 */
public class Card extends Entity {

    private String cardId;
    private String description;
    private String number;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
