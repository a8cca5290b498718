/*
 * ModelFactory.createModel chooses an Entity subclass from a JSON object's type keys. Each case
 * builds a JSON object with an id and the given key/value pairs, creates the model and compares
 * its runtime class. An unrecognised object_class yields null instead of a model.
 */
package com.norlarix.data;

import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.ContestRanking;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.utils.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** ModelFactory picks the model class from "object_class", else "class", or the set "type". */
@RunWith(RobolectricTestRunner.class)
public class ModelFactoryTest {

    @Test
    public void modelClassComesFromObjectClassClassOrType() {
        assertEquals(Collection2.class, classOf("object_class", "lookbook"));
        assertEquals(Collection2.class, classOf("class", "collection"));
        // The value "collection" gives SetModel under object_class but Collection2 under class, so
        // the key as well as the value decides the class.
        assertEquals(SetModel.class, classOf("object_class", "collection"));
        assertEquals(SetModel.class, classOf("object_class", "set"));
        assertEquals(SetModel.class, classOf("type", "d"));
        assertEquals(Thing.class, classOf("class", "thing"));
        assertEquals(Thing.class, classOf("object_class", "editoritem"));
        // Both keys are present here, and object_class "user" wins over class "thing", so
        // object_class is consulted before class.
        assertEquals(User.class, classOf("object_class", "user", "class", "thing"));
        assertEquals(Group.class, classOf("object_class", "group"));
        assertEquals(Contest.class, classOf("object_class", "contest"));
        // The contest-entry case carries rank 1 as well, so ContestRanking is only asserted for an
        // entry that has a rank.
        assertEquals(ContestRanking.class, classOf("object_class", "contest-entry", "rank", 1));
        // This is called directly rather than through classOf, because classOf calls getClass on
        // the result and would throw NullPointerException on null.
        assertNull(ModelFactory.createModel(new JsonObject().putString("object_class", "unknown")));
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException. Every object starts with id "7", so a pair that reuses "id" replaces it.
     */
    private static Class<? extends Entity> classOf(Object... keysAndValues) {
        JsonObject json = new JsonObject().putString("id", "7");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ModelFactory.createModel(json).getClass();
    }
}
