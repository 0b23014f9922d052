package au.gov.sa.addinsight.utils;

import java.util.Map;

public class RandomUtil
{

    /** Returns a random object from the given map - can be null */
    public static <T> T getRandomFrom(Map<?, T> map)
    { return getRandomExcluding(null, map); }

    /** Returns a random object from the given map, skipping the entry whose key is exclude - can be null */
    public static <T> T getRandomExcluding(Object exclude, Map<?, T> map)
    {
        // An empty map gives null. A mapped value may also be null itself.
        if (map.keySet().size() > 0)
        {
            int size = map.keySet().size();
            if (exclude != null && map.containsKey(exclude))
                size -= 1;
            // Math.random() is below 1, so the floor is always less than size.
            int index = (int) Math.floor(Math.random() * size);
            if (map.keySet().toArray()[index].equals(exclude))
                index += 1;
            if (index == map.size())
                return null;
            return map.get(map.keySet().toArray()[index]);
        }
        return null;
    }

}
