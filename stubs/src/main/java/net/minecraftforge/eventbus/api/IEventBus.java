// Stand-in for Forge's IEventBus: register(Class) finds its static @SubscribeEvent methods;
// post(event) calls those whose parameter type is the event's class or a superclass, in
// registration order.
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
        List<Method> listeners = new ArrayList<>();
        return new IEventBus() {
            @Override
            public void register(Object target) {
                // Accepts only a Class here, while Forge also takes an object and registers its
                // instance methods.
                for (Method method : ((Class<?>) target).getDeclaredMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() == 1) {
                        method.setAccessible(true);
                        listeners.add(method);
                    }
                }
            }

            @Override
            public boolean post(Event event) {
                for (Method method : new ArrayList<>(listeners)) {
                    if (!method.getParameterTypes()[0].isInstance(event)) continue;
                    try {
                        method.invoke(null, event);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // Always false, while Forge returns whether the event was cancelled.
                return false;
            }
        };
    }
}
