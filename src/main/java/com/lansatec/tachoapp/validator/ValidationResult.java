/*
 * Holds a validation outcome: a null code means success, any other code names the error, and
 * extras list related field names.
 */
package com.lansatec.tachoapp.validator;

import java.util.Collections;
import java.util.List;

public class ValidationResult {

    private final String code;
    private final List<String> extras;

    public ValidationResult(String code, List<String> extras) {
        this.code = code;
        this.extras = extras;
    }

    public ValidationResult(String code) {
        this(code, null);
    }

    public ValidationResult() {
        this(null);
    }

    public String getCode() {
        return code;
    }

    /**
     * Never returns null; a result built without extras gives an empty list.
     */
    public List<String> getExtras() {
        return extras == null ? Collections.emptyList() : extras;
    }

    public boolean isSuccess() {
        return code == null;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * A non-null but empty list counts as having no extras.
     */
    public boolean hasExtras() {
        return extras != null && !extras.isEmpty();
    }
}
