/*
 * Builds a static map from int IDs back to field names by reading every public field of a given
 * class, then answers lookups against that map.
 */
package jp.co.valvilio.appmarket.common.android;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Resource.Drawable、Resource.Layout などの各種ID(int値)を、名前に変換できるようにしたサービス
 * 
 */
public class ResourceReflector {

    private static Map<Integer, String> idReverseMap = new HashMap<Integer, String>();

    public static void initOnce(Class<?> cls) throws Exception {
        // Once any class has filled the map, later calls return at once, even for a different
        // class.
        if (!idReverseMap.isEmpty()) {
            return;
        }

        for (Field field : cls.getFields()) {
            String name = field.getName();
            // getInt(null) reads a static field, so a field that isn't static or can't be read as
            // int throws out of initOnce. When IDs repeat, the last name read wins.
            int id = field.getInt(null);
            idReverseMap.put(id, name);
        }
    }

    public static String getNameForId(int drawableId) {
        // Returns null for an ID that is not in the map, including any ID looked up before
        // initOnce.
        return idReverseMap.get(drawableId);
    }

}
