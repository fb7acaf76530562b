// Stand-in for Minecraft's CompoundTag: a typed map (type ids 1 byte/boolean, 3 int, 8 string,
// 10 compound).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return 10;
    }

    private static byte typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof String) return 8;
        return ((Tag) value).getId();
    }

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /**
     * Type 99, Minecraft's id for any number, matches nothing here.
     */
    public boolean m_128425_(String key, int typeId) {
        return values.containsKey(key) && typeOf(values.get(key)) == typeId;
    }

    /**
     * Only an int entry is read, so a byte stored by m_128379_ gives 0, whereas Minecraft reads
     * any numeric tag.
     */
    public int m_128451_(String key) {
        return values.get(key) instanceof Integer i ? i : 0;
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public boolean m_128471_(String key) {
        return values.get(key) instanceof Byte b && b != 0;
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public void m_128365_(String key, Tag tag) {
        values.put(key, tag);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
