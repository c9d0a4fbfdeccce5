package com.torrotro.deployit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.javadude.t2bus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's one event bus. A registered object receives each published event on every public
 * {@link Subscribe} method whose single parameter type accepts the event, on the publishing thread.
 */
public class EventBusHolder {

    private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public static void register(Object listener) {
        listeners.add(listener);
    }

    public static void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        logger.error("Listener " + method + " failed on " + event, e.getCause());
                    } catch (IllegalAccessException e) {
                        logger.error("Cannot call listener " + method, e);
                    }
                }
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(EventBusHolder.class);
}
