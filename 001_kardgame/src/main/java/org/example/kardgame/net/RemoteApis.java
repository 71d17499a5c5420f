package org.example.kardgame.net;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.example.kardgame.api.RemoteApi;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

/**
 * Registers every {@link RemoteApi} interface under {@code org.example.kardgame} as a Spring bean,
 * backed by a JDK dynamic proxy that sends each call to the server through {@link RpcClient}.
 *
 * <p>The interfaces are found with Spring's classpath scanner under a
 * {@link BeanDefinitionRegistryPostProcessor}, and each gets a bean definition whose instance supplier
 * builds the proxy, so they can be injected by type like any other bean.
 */
@Component
public class RemoteApis implements BeanDefinitionRegistryPostProcessor {
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // false turns off the default filters, so only the RemoteApi filter below selects types.
        var s = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition bd) {
                // Annotated classes are rejected; only interfaces become proxies.
                return bd.getMetadata().isInterface(); // API interfaces aren't concrete, so they'd normally be filtered out
            }
        };
        s.addIncludeFilter(new AnnotationTypeFilter(RemoteApi.class));
        for (BeanDefinition bd : s.findCandidateComponents("org.example.kardgame")) {
            final Class<?> api;
            // false loads the interface without running its static initializers.
            try { api = Class.forName(bd.getBeanClassName(), false, getClass().getClassLoader()); }
            catch (ClassNotFoundException e) { throw new IllegalStateException(e); }

            var def = new RootBeanDefinition();
            def.setBeanClass(api);
            // An interface has no constructor, so Spring builds the instance through this
            // supplier.
            def.setInstanceSupplier(() -> proxy(api));
            // The bean name is the interface's fully qualified name.
            registry.registerBeanDefinition(api.getName(), def);
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) { /* registry only */ }

    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> api) {
        InvocationHandler h = (self, m, args) -> {
            // Object methods never reach the server.
            if (m.getDeclaringClass() == Object.class) return local(self, api, m, args);
            // A default method runs locally; any abstract method it calls comes back through this
            // proxy and goes to the server.
            if (m.isDefault()) return callDefault(self, api, m, args);
            return RpcClient.call(api, m, args); // route the call to the server
        };
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, h);
    }

    /** {@code Object} methods answered locally — there is nothing on the server to ask. */
    private static Object local(Object self, Class<?> api, Method m, Object[] args) {
        return switch (m.getName()) {
            case "toString" -> "remote " + api.getSimpleName();
            // Identity-based, matching equals below.
            case "hashCode" -> System.identityHashCode(self);
            // Two proxies are equal only when they are the same object.
            case "equals"   -> self == args[0];
            default         -> null;
        };
    }

    /**
     * {@code default} methods of remote APIs run locally on the proxy.
     *
     * <p>Uses {@link InvocationHandler#invokeDefault}; if that throws {@link InternalError} or
     * {@link UnsupportedOperationException}, the interface's default implementation is invoked through
     * a private lookup on {@code api}, bound to this proxy.</p>
     */
    private static Object callDefault(Object self, Class<?> api, Method m, Object[] args) throws Throwable {
        try {
            // The standard route for running a default method on a proxy instance.
            return InvocationHandler.invokeDefault(self, m, args);
        } catch (InternalError | UnsupportedOperationException nativeImage) {
            // The lookup must have private access to the interface that declares the default.
            MethodHandle h = MethodHandles.privateLookupIn(api, MethodHandles.lookup()).unreflectSpecial(m, api).bindTo(self);
            // args is null for a method with no parameters.
            return args == null ? h.invoke() : h.invokeWithArguments(args);
        }
    }
}
