/*
 * Tests the three JSON-file stores wired as the program wires them. Each runs its work inline
 * through Runnable::run, so every call has finished when it returns. Writes by one store instance
 * are checked by creating a new instance on the same file. MapDataSource is built on the client
 * and card stores, and deleting a client or card also removes the assignments that point at it.
 */
package com.lansatec.tachoapp.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lansatec.tachoapp.ServiceFactory;
import com.lansatec.tachoapp.model.Card;
import com.lansatec.tachoapp.model.Client;
import com.lansatec.tachoapp.model.Entity;
import com.lansatec.tachoapp.model.Map;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DataSourceTest {

    @TempDir
    Path dir;

    /**
     * All files sit in a data folder under the temp dir that is created only by the first save.
     */
    private File file(String name) {
        // data/ does not exist yet: the first save must create it.
        return dir.resolve("data").resolve(name).toFile();
    }

    private ClientDataSource clients() throws Exception {
        // Runnable::run runs each store task on the calling thread, so no waiting is needed.
        return new ClientDataSource(Runnable::run, new ObjectMapper(), new IdGenerator(), file("clients.json"), ServiceFactory.createLang("en"));
    }

    private CardDataSource cards() throws Exception {
        return new CardDataSource(Runnable::run, new ObjectMapper(), new IdGenerator(), file("cards.json"), ServiceFactory.createLang("en"));
    }

    private MapDataSource maps(ClientDataSource clients, CardDataSource cards) {
        // Given the client and card stores so that their deletes can remove the matching maps.
        return new MapDataSource(Runnable::run, new ObjectMapper(), new IdGenerator(), file("maps.json"), clients, cards);
    }

    private static Client client(ClientDataSource store, String username, String description) throws Exception {
        Client client = new Client();
        client.setUsername(username);
        client.setDescription(description);
        store.save(client);
        return client;
    }

    private static Card card(CardDataSource store, String cardId, String description) throws Exception {
        Card card = new Card();
        card.setCardId(cardId);
        card.setDescription(description);
        // Every card gets number "1", which findByDescriptionAndNumber relies on below.
        card.setNumber("1");
        store.save(card);
        return card;
    }

    private static Map map(MapDataSource store, Client client, Card card) throws Exception {
        Map map = new Map();
        map.setClientId(client.getId());
        map.setCardId(card.getId());
        store.save(map);
        return map;
    }

    /**
     * Compares results as ID sets, ignoring order.
     */
    private static Set<String> ids(Collection<? extends Entity> entities) {
        return entities.stream().map(Entity::getId).collect(Collectors.toSet());
    }

    @Test
    void savedEntitiesAreFoundByANewStoreOnTheSameFile() throws Exception {
        ClientDataSource clientWriter = clients();
        CardDataSource cardWriter = cards();
        MapDataSource mapWriter = maps(clientWriter, cardWriter);
        Client alice = client(clientWriter, "alice", "Office");
        // A blank description " " is read back as "No description" from the English language pack.
        Client bob = client(clientWriter, "bob", " ");
        Card x = card(cardWriter, "X", "A");
        // A null description also turns into "No description", so this card is the only match
        // below.
        Card blank = card(cardWriter, "Y", null);
        Map aliceX = map(mapWriter, alice, x);
        Map bobX = map(mapWriter, bob, x);

        // A new store reads the file again, showing the saves were written to disk.
        ClientDataSource clients = clients();
        assertEquals("alice", clients.findById(alice.getId()).getUsername());
        assertEquals(bob.getId(), clients.findByUsername("bob").getId());
        assertEquals("No description", clients.findByUsername("bob").getDescription());
        assertNull(clients.findByUsername("carol"));

        CardDataSource cards = cards();
        assertEquals(x.getId(), cards.findByCardId("X").getId());
        assertEquals(Set.of(blank.getId()), ids(cards.findByDescription("No description")));
        assertEquals(x.getId(), cards.findByDescriptionAndNumber("A", "1").getId());
        assertNull(cards.findByDescriptionAndNumber("A", "2"));

        MapDataSource maps = maps(clients, cards);
        assertEquals(bobX.getId(), maps.findByClientAndCard(bob.getId(), x.getId()).getId());
        // bob has no assignment to the blank card, so the lookup gives null.
        assertNull(maps.findByClientAndCard(bob.getId(), blank.getId()));
        assertEquals(Set.of(aliceX.getId(), bobX.getId()), ids(maps.findByCardId(x.getId())));
    }

    @Test
    void saveAndDeleteNotifyListeners() throws Exception {
        List<String> events = new ArrayList<>();
        ClientDataSource clients = clients();
        clients.addListener(new ClientDataSource.AbstractListener() {
            @Override
            public void onSave(Client entity, boolean isNew) {
                events.add("save " + isNew + " " + entity.getUsername());
            }

            @Override
            public void onDelete(Client entity) {
                events.add("delete " + entity.getUsername());
            }
        });

        Client alice = client(clients, "alice", "Office");
        String id = alice.getId();
        alice.setUsername("alice2");
        clients.save(alice);
        // Saving an existing client keeps its ID and reports isNew false.
        assertEquals(id, alice.getId());
        assertEquals("alice2", clients().findById(id).getUsername());

        clients.delete(alice);
        // The second delete of the same client fires no further event, as the event list shows.
        clients.delete(alice);
        assertEquals(List.of("save true alice", "save false alice2", "delete alice2"), events);
        assertNull(clients().findById(id));
    }

    @Test
    void deletingAClientOrCardDeletesItsAssignments() throws Exception {
        ClientDataSource clients = clients();
        CardDataSource cards = cards();
        MapDataSource maps = maps(clients, cards);
        Client alice = client(clients, "alice", "");
        Client bob = client(clients, "bob", "");
        Card x = card(cards, "X", "A");
        Card y = card(cards, "Y", "A");
        map(maps, alice, x);
        Map bobX = map(maps, bob, x);
        Map bobY = map(maps, bob, y);

        clients.delete(alice);
        // Deleting alice removed her assignment to x, leaving only bob's two.
        assertEquals(Set.of(bobX.getId(), bobY.getId()), ids(maps.findAll()));
        cards.delete(x);
        assertEquals(Set.of(bobY.getId()), ids(maps.findAll()));
        // Fresh stores on the same files show the removals were persisted.
        assertEquals(Set.of(bobY.getId()), ids(maps(clients(), cards()).findAll()));
    }
}
