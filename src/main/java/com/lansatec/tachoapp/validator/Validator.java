/*
 * Contract that checks one value and returns its outcome.
 */
package com.lansatec.tachoapp.validator;

public interface Validator<T> {

    ValidationResult validate(T value);

}
