package com.zalrelix.comm.handler.dispatch;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import com.zalrelix.comm.handler.dispatch.TypedHandler;
import org.apache.mina.util.IdentityHashSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message handler that dispatches received messages to typed handlers
 * based on the message type.
 */
public class MessageDispatcher extends IoHandlerAdapter {

    // cache of the handlers found for message types, cleared on registration changes
    private final Map<Class, TypedHandler> resolved = new ConcurrentHashMap<Class, TypedHandler>();
    /**
     * Exact registrations keyed by message class; resolveHandler checks this only on a cache miss,
     * and inherited matches are stored in resolved.
     */
    private final Map<Class, TypedHandler> handlers = new ConcurrentHashMap<Class, TypedHandler>();

    /**
     * @param messageType The message type to register.
     * @param handler     The handler bound to the type.
     * @return the handler that has been replaced by the new one for the type.
     */
    public TypedHandler register(Class messageType, TypedHandler handler) {
        // Clearing the cache keeps a cached supertype match from hiding a newly registered, more
        // specific handler.
        TypedHandler replaced = handlers.put(messageType, handler);
        resolved.clear();
        return replaced;
    }

    /**
     * Unregister the handler for the given message type.
     *
     * @param messageType The type to unregister the handler for.
     * @return the handler.
     */
    @SuppressWarnings("unchecked")
    public TypedHandler unregister(Class messageType) {
        // Clearing the cache drops entries that still point at the removed handler, including ones
        // reached through subtypes.
        TypedHandler removed = handlers.remove(messageType);
        resolved.clear();
        return removed;
    }

    public TypedHandler lookup(Class messageType) {
        return handlers.get(messageType);
    }

    public Map<Class, TypedHandler> getHandlers() {
        return Collections.unmodifiableMap(handlers);
    }

    @Override
    public void messageReceived(IoSession aSession, Object aMessage) throws Exception {
        // Resolution walks the type hierarchy, so a handler registered for an interface or
        // superclass also receives subtypes. A null message fails here with a
        // NullPointerException.
        TypedHandler<Object> typedHandler = findHandler(aMessage.getClass());

        if (typedHandler != null) {
            typedHandler.handle(aSession, aMessage);
        } else {
            throw new DispatchException("No message handler found for message: " + aMessage);
        }
    }

    /**
     * Finds the handler for the given message type.
     *
     * @param messageType The message type to find the handler for.
     * @return the handler to handle the message type.
     */
    protected TypedHandler findHandler(Class messageType) {
        return resolveHandler(messageType, null);
    }

    @SuppressWarnings("unchecked")
    private TypedHandler resolveHandler(Class messageType, Set traversedMessageTypes) {
        TypedHandler handler = null;
        // A type already walked through another interface path is skipped and yields null, so a
        // shared super interface is visited once per walk.
        if (traversedMessageTypes == null || !traversedMessageTypes.contains(messageType)) {

            handler = resolved.get(messageType);
            if (handler != null) {
                return handler;
            }

            // An exact registration wins over anything inherited; interfaces are tried before the
            // superclass.
            handler = handlers.get(messageType);
            if (handler == null) {
                if (traversedMessageTypes == null) {
                    traversedMessageTypes = new IdentityHashSet();
                }
                // remember the visited type so that it is not walked again
                // through another interface.
                traversedMessageTypes.add(messageType);
                // walk the super interfaces
                Class[] superInterfaces = messageType.getInterfaces();
                for (int i = 0; i < superInterfaces.length; i++) {
                    Class superInterface = superInterfaces[i];
                    // The first interface in getInterfaces() order that resolves wins; later
                    // interfaces are not consulted.
                    handler = resolveHandler(superInterface, traversedMessageTypes);
                    if (handler != null) {
                        break;
                    }
                }
            }

            if (handler == null) {
                // walk the super class
                Class superClass = messageType.getSuperclass();
                if (superClass != null) {
                    // findHandler starts a fresh traversal set, so the superclass walk does not
                    // see the types visited above.
                    handler = findHandler(superClass);
                }
            }

            // Only successful lookups are cached; a type with no handler is walked again on every
            // message.
            if (handler != null) {
                resolved.put(messageType, handler);
            }
        }
        return handler;
    }

}
