// Stand-in for Minecraft's SynchedEntityData: values kept by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private final Map<Integer, Object> values = new HashMap<>();

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        values.put(accessor.id(), value);
    }
}
