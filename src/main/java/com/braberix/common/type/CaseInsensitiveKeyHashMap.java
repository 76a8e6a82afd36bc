package com.braberix.common.type;

import java.util.HashMap;
import java.util.Locale;

/**
 * A map whose get, put, containsKey and remove ignore the case of the key. Keys are kept in lower
 * case.
 */
public class CaseInsensitiveKeyHashMap extends HashMap<String, Object> {

    private static Object toKey(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : key;
    }

    @Override
    public Object get(Object key) { return super.get(toKey(key)); }

    @Override
    public Object put(String key, Object value) { return super.put((String) toKey(key), value); }

    @Override
    public boolean containsKey(Object key) { return super.containsKey(toKey(key)); }

    @Override
    public Object remove(Object key) { return super.remove(toKey(key)); }
}
