/*
 * Adapts a running Spring context to Beans: bean lookups go to the context, property reads go to
 * its environment and return the fallback when the key is absent, and close shuts the context.
 */
package org.example.kardgame;

import org.springframework.context.ConfigurableApplicationContext;

/** {@link Beans} backed by a running Spring context. */
final class SpringBeans implements Beans {
    private final ConfigurableApplicationContext context;

    SpringBeans(ConfigurableApplicationContext context) {
        this.context = context;
    }

    @Override public <T> T getBean(Class<T> type) { return context.getBean(type); }

    @Override public String property(String key, String fallback) {
        return context.getEnvironment().getProperty(key, fallback);
    }

    @Override public void close() { context.close(); }
}
