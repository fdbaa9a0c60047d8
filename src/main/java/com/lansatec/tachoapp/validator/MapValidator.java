/*
 * Checks a client-to-card assignment in two stages: both IDs must be non-blank, and only then is
 * the data source asked whether that pair is already assigned. The result holds an error key, or
 * null on success, plus the names of the offending fields.
 */
package com.lansatec.tachoapp.validator;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.datasource.MapDataSource;
import com.lansatec.tachoapp.model.Map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class MapValidator implements Validator<Map> {

    private static final Logger logger = ServiceLocator.logger();

    private final MapDataSource dataSource;

    public MapValidator(MapDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public ValidationResult validate(Map value) {
        String error = null;
        List<String> invalidFields = new ArrayList<>();

        // HashMap iteration order is unspecified, so the order of field names in the result is not
        // fixed.
        java.util.Map<String, String> fieldValues = new HashMap<>();
        fieldValues.put("clientId", value.getClientId());
        fieldValues.put("cardId", value.getCardId());
        // Every blank field is listed, not only the first, and both share one error key.
        for (var entry : fieldValues.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                error = "errorClientOrCardNotSelected";
                invalidFields.add(entry.getKey());
            }
        }

        try {
            // The database lookup runs only when both IDs are present.
            if (error == null) {
                var existingMap = dataSource.findByClientAndCard(value.getClientId(), value.getCardId());
                if (existingMap != null) {
                    error = "errorAssignmentExists";
                    invalidFields.add("clientId");
                    invalidFields.add("cardId");
                }
            }
        } catch (Exception e) {
            error = "errorUnexpected";
            logger.error("unexpected error.", e);
        }

        return new ValidationResult(error, invalidFields);
    }
}
