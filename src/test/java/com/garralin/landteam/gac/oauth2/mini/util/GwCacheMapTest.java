/*
 * Checks that GwCacheMap stops returning an entry once its per-entry lifetime has passed or once
 * it is removed, while an entry with a longer lifetime stays readable.
 */
package com.garralin.landteam.gac.oauth2.mini.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GwCacheMapTest {

    @Test
    public void entryIsGoneOnceItsTimeIsUpOrItIsRemoved() throws Exception {
        GwCacheMap<String, String> map = new GwCacheMap<>();
        map.put("short", "a", 100L);
        map.put("long", "b", 60000L);
        assertEquals("a", map.get("short"));
        // Sleeping 150 ms outlasts the 100 given to "short" but stays far below the 60000 given to
        // "long".
        Thread.sleep(150L);
        assertNull(map.get("short"));
        assertEquals("b", map.get("long"));
        map.remove("long");
        assertNull(map.get("long"));
    }
}
