/*
 * Builds a new validator on each call and wires the two that need stored data to their data
 * sources from ServiceLocator.
 */
package com.lansatec.tachoapp.validator;

import com.lansatec.tachoapp.ServiceLocator;

public class ValidatorFactory {

    public static UserCredentialValidator createUserCredentialValidator() {
        return new UserCredentialValidator(ServiceLocator.clientDataSource());
    }

    public static MapValidator createMapValidator() {
        return new MapValidator(ServiceLocator.mapDataSource());
    }

    public static SettingsValidator createSettingsValidator() {
        return new SettingsValidator();
    }
}
