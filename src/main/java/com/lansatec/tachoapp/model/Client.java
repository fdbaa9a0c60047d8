/*
 * A stored client with a username and description; CardListener sends its ID in the register and
 * unregister requests for each assigned card.
 */
package com.lansatec.tachoapp.model;

public class Client extends Entity {

    private String username;
    private String description;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
