/*
 * Checks the three validators built by ValidatorFactory, each of which either succeeds or returns
 * an error code with the names of the fields at fault. The client and map checks query data
 * sources through ServiceLocator, so the tests save a record, validate against it and delete it in
 * finally.
 */
package com.lansatec.tachoapp.validator;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.TestEnvironment;
import com.lansatec.tachoapp.model.Client;
import com.lansatec.tachoapp.model.Map;
import com.lansatec.tachoapp.util.Credentials;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidatorTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestEnvironment.server();
    }

    private static Credentials credentials(String username, String password) {
        Credentials credentials = new Credentials();
        credentials.setUsername(username);
        credentials.setPassword(password);
        return credentials;
    }

    private static Map map(String clientId, String cardId) {
        Map map = new Map();
        map.setClientId(clientId);
        map.setCardId(cardId);
        return map;
    }

    /**
     * The code must match exactly, while the fields are compared as a set.
     */
    private static void assertResult(ValidationResult result, String code, String... extras) {
        assertEquals(code, result.getCode());
        // Blank fields come in HashMap order.
        assertEquals(Set.of(extras), Set.copyOf(result.getExtras()));
    }

    @Test
    void userCredentials() throws Exception {
        UserCredentialValidator validator = ValidatorFactory.createUserCredentialValidator();
        // A random name cannot clash with clients already in the shared data source.
        String username = "user-" + UUID.randomUUID();
        Client client = new Client();
        client.setUsername(username);
        ServiceLocator.clientDataSource().save(client);
        try {
            // A whitespace username and a null password both count as blank, so both fields are
            // named.
            assertResult(validator.validate(credentials(" ", null)), "errorUsernameOrPasswordIsEmpty", "username", "password");
            // A username that is taken is reported against username alone.
            assertResult(validator.validate(credentials(username, "secret")), "errorClientExists", "username");
            assertTrue(validator.validate(credentials("other-" + UUID.randomUUID(), "secret")).isSuccess());
        } finally {
            ServiceLocator.clientDataSource().delete(client);
        }
    }

    @Test
    void assignments() throws Exception {
        MapValidator validator = ValidatorFactory.createMapValidator();
        // Random ids keep the saved assignment apart from any already stored.
        String clientId = UUID.randomUUID().toString();
        String cardId = UUID.randomUUID().toString();
        Map existing = map(clientId, cardId);
        ServiceLocator.mapDataSource().save(existing);
        try {
            // Only the blank card id is named, since a client id is given.
            assertResult(validator.validate(map(clientId, " ")), "errorClientOrCardNotSelected", "cardId");
            // The duplicate is reported against both fields of the pair.
            assertResult(validator.validate(map(clientId, cardId)), "errorAssignmentExists", "clientId", "cardId");
            // The same client with another card passes.
            assertTrue(validator.validate(map(clientId, UUID.randomUUID().toString())).isSuccess());
        } finally {
            ServiceLocator.mapDataSource().delete(existing);
        }
    }

    @Test
    void settings() {
        SettingsValidator validator = ValidatorFactory.createSettingsValidator();
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("ServerHost", "localhost");
        values.put("ServerPort", "");
        values.put("Language", " ");
        // Language is blank too, yet only the empty port is reported.
        assertResult(validator.validate(values), "errorServerPortIsEmpty", "ServerPort");

        values.put("Language", "en");
        values.put("ServerPort", "1");
        // Port "1" is rejected while "2" below passes; non-numeric "abc" gets the same code.
        assertResult(validator.validate(values), "errorServerPortIsInvalid", "ServerPort");
        values.put("ServerPort", "abc");
        assertResult(validator.validate(values), "errorServerPortIsInvalid", "ServerPort");
        values.put("ServerPort", "2");
        assertTrue(validator.validate(values).isSuccess());
    }
}
