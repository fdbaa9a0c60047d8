/*
 * Checks credentials for a new client: the username and password must both be non-blank, and only
 * then is the username looked up to make sure it is not already taken. A failed lookup is logged
 * and reported as errorUnexpected.
 */
package com.lansatec.tachoapp.validator;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.datasource.ClientDataSource;
import com.lansatec.tachoapp.util.Credentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class UserCredentialValidator implements Validator<Credentials> {

    private static final Logger logger = ServiceLocator.logger();

    private final ClientDataSource dataSource;

    public UserCredentialValidator(ClientDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public ValidationResult validate(Credentials value) {
        String error = null;
        List<String> invalidFields = new ArrayList<>();

        // HashMap iteration order is unspecified, so when both fields are blank their order in the
        // result is not fixed.
        Map<String, String> fieldValues = new HashMap<>();
        fieldValues.put("username", value.getUsername());
        fieldValues.put("password", value.getPassword());
        // Every blank field is listed under one shared error key.
        for (var entry : fieldValues.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                error = "errorUsernameOrPasswordIsEmpty";
                invalidFields.add(entry.getKey());
            }
        }

        try {
            if (error == null) {
                // Only the username is looked up; the password plays no part in the uniqueness
                // check.
                var existingClient = dataSource.findByUsername(value.getUsername());
                if (existingClient != null) {
                    error = "errorClientExists";
                    invalidFields.add("username");
                }
            }
        } catch (Exception e) {
            error = "errorUnexpected";
            logger.error("unexpected error.", e);
        }

        return new ValidationResult(error, invalidFields);
    }
}
