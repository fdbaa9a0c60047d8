package com.lansatec.tachoapp.model;

/**
 * Assigns a card to a client: holds the IDs of a Client and a Card entity.
 */
public class Map extends Entity {

    private String clientId;
    private String cardId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
