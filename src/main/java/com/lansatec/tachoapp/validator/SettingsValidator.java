/*
 * Checks a settings map: the first blank value found is reported, and otherwise ServerPort must
 * parse to an integer greater than 1.
 */
package com.lansatec.tachoapp.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SettingsValidator implements Validator<Map<String, String>> {

    @Override
    public ValidationResult validate(Map<String, String> values) {
        String error = null;
        List<String> invalidFields = new ArrayList<>();

        // Stops at the first blank entry, and which entry comes first depends on the map's
        // iteration order.
        for (var entry : values.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                error = String.format("error%sIsEmpty", entry.getKey());
                invalidFields.add(entry.getKey());
                break;
            }
        }

        try {
            if (error == null) {
                // A missing or non-numeric port makes parseInt throw into the same catch; for
                // example "0" and "1" are rejected and "2" passes.
                if (Integer.parseInt(values.get("ServerPort")) <= 1) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            error = "errorServerPortIsInvalid";
            invalidFields.add("ServerPort");
        }

        return new ValidationResult(error, invalidFields);
    }
}
