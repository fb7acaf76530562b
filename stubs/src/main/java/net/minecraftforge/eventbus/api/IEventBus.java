// Stand-in for Forge's IEventBus: register(Class|Object) finds @SubscribeEvent methods (static
// ones for a class, instance ones for an object); post(event) calls those whose parameter type is
// the event's class or a superclass, in registration order.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public interface IEventBus {
    void register(Object target);

    boolean post(Event event);

    static IEventBus create() {
        List<Object[]> listeners = new ArrayList<>();
        return new IEventBus() {
            @Override
            public void register(Object target) {
                Class<?> type = target instanceof Class<?> c ? c : target.getClass();
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class)
                            && Modifier.isStatic(method.getModifiers()) == target instanceof Class<?>
                            && method.getParameterCount() == 1) {
                        method.setAccessible(true);
                        listeners.add(new Object[] { method, target instanceof Class<?> ? null : target });
                    }
                }
            }

            @Override
            public boolean post(Event event) {
                for (Object[] listener : new ArrayList<>(listeners)) {
                    Method method = (Method) listener[0];
                    if (!method.getParameterTypes()[0].isInstance(event)) continue;
                    try {
                        method.invoke(listener[1], event);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return false;
            }
        };
    }
}
