package com.pelnenix.bearing.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.pelnenix.bearing.FreshAppRunner;

import java.util.List;

/**
 * The rules of the ORM the models stand on (SyncObject), on the app database of a started app.
 */
@RunWith(FreshAppRunner.class)
public class OrmTest {

    @Test
    public void saveFindUpdateDelete() {
        AppRunner runner = new AppRunner();
        runner.launch();
        assertTrue(runner.runUntil(PreferencesHelper::getIsAppStartupTaskFinished, 20000));

        // save: a new row gets an oid and created_at; saving the same oid again writes that row,
        // keeping the columns the object holds no value for.
        Event first = new Event();
        first.setName("Beta");
        first.setVenue("Hall 1");
        assertTrue(first.save() > 0);
        assertNotNull(first.getOid());
        assertNotNull(SyncObject.findFirstByOid(Event.class, first.getOid()).getCreatedAt());
        Event sameOid = new Event();
        sameOid.setOid(first.getOid());
        sameOid.setName("Alpha");
        sameOid.save();
        Event stored = SyncObject.findFirstByOid(Event.class, first.getOid());
        assertEquals("Alpha", stored.getName());
        assertEquals("Hall 1", stored.getVenue());
        assertEquals(1, SyncObject.getCount(Event.class, "venue = 'Hall 1'"));

        // find by criteria: values bound as selection arguments, and a String third argument is
        // the order, not a value.
        Event second = new Event();
        second.setName("Gamma");
        second.setVenue("O'Hare");
        second.save();
        List<Event> byArgument = SyncObject.findByCriteria(Event.class, "venue = ?", new String[]{"O'Hare"});
        assertEquals(1, byArgument.size());
        assertEquals("Gamma", byArgument.get(0).getName());
        String both = "oid IN ('" + first.getOid() + "', '" + second.getOid() + "')";
        List<Event> ordered = SyncObject.findByCriteria(Event.class, both, "name DESC");
        assertEquals("Gamma", ordered.get(0).getName());
        assertEquals("Alpha", ordered.get(1).getName());

        // update writes the object's row only
        stored.setName("Delta");
        assertEquals(1, stored.update());
        assertEquals("Delta", SyncObject.findFirstByOid(Event.class, first.getOid()).getName());
        assertEquals("Gamma", SyncObject.findFirstByOid(Event.class, second.getOid()).getName());

        // delete: the object's row, then rows by oid; no oids delete nothing
        assertEquals(1, second.delete());
        assertNull(SyncObject.findFirstByOid(Event.class, second.getOid()));
        assertEquals(0, SyncObject.delete(Event.class, new String[0]));
        assertEquals(1, SyncObject.delete(Event.class, new String[]{first.getOid()}));
        assertNull(SyncObject.findFirstByOid(Event.class, first.getOid()));
        assertNotNull(SyncObject.findFirstByOid(Event.class, "sample-conference"));
    }
}
