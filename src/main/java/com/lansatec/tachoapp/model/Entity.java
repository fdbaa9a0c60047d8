package com.lansatec.tachoapp.model;

/**
 * Base of the stored entities; JsonDataSource keys them by ID.
 */
public class Entity {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
