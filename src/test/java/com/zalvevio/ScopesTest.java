/*
 * Exercises values held in a shared scope under a string key and made only on first use. It covers
 * the persistence model manager in SingletonScope, ScopedValue with an initialize step that runs
 * once the value is stored, and ScopedProvider under two simultaneous first calls. It also checks
 * that a holder takes its scope when built and is refused when no default scope is set. The tests
 * share the static MapScope and SingletonScope, so each uses its own key, and the last test puts
 * both default-scope settings back in a finally block.
 */
package com.zalvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.impl.scope.SingletonScope;

/**
 * Shared values kept in a scope and made on first use: ScopedValue (003), ScopedProvider (005) and
 * ScopeProperty (003), as PersistenceModelManager keeps its one manager.
 */
class ScopesTest {

    @Test
    void persistenceModelManagerIsTheOneValueOfTheDefaultScope() {
        PersistenceModelManager manager = PersistenceModelManager.getInstance();
        assertSame(manager, PersistenceModelManager.getInstance());
        assertSame(manager, SingletonScope.INSTANCE.get(PersistenceModelManager.class.getName()));
        // After the entry is removed by class name, the next getInstance returns a different
        // manager. This shows the manager is looked up in the scope on each call.
        SingletonScope.INSTANCE.remove(PersistenceModelManager.class.getName());
        assertNotSame(manager, PersistenceModelManager.getInstance());
    }

    @Test
    void scopedValueMakesOneValueAndInitializesItOnceStored() {
        List<Object> seenInInitialize = new ArrayList<>();
        AtomicInteger made = new AtomicInteger();
        AtomicReference<ScopedValue<Object>> value = new AtomicReference<>();
        // The AtomicReference lets initialize reach the ScopedValue being built, since the
        // anonymous factory exists before that value is assigned.
        value.set(new ScopedValue<>("scopes-test-value", new AbstractInstanceFactory<Object>() {
            @Override
            public Object createInstance() {
                made.incrementAndGet();
                return new Object();
            }

            @Override
            public void initialize(Object v) {
                // reaches the stored value instead of making a second one
                seenInInitialize.add(value.get().get());
            }
        }));
        // The first get makes one object and runs initialize. Its nested get must find the stored
        // object rather than make another, so made stays at 1 and initialize sees that same
        // object.
        Object first = value.get().get();
        assertSame(first, value.get().get());
        assertEquals(1, made.get());
        assertEquals(List.of(first), seenInInitialize);
        // With the default scope set, the value is stored in MapScope.INSTANCE under its key.
        assertSame(first, MapScope.INSTANCE.get("scopes-test-value"));

        // remove drops the stored entry, so the next get calls createInstance again and made
        // reaches 2.
        value.get().remove();
        assertNotSame(first, value.get().get());
        assertEquals(2, made.get());
    }

    @Test
    void concurrentFirstCallsShareOneProvidedInstance() throws Exception {
        AtomicInteger made = new AtomicInteger();
        // Each task counts down and then waits, so both provider.get calls start together. The 200
        // ms sleep in createInstance keeps the first creation in progress while the second call
        // arrives.
        CountDownLatch bothAsking = new CountDownLatch(2);
        ScopedProvider<Object> provider = new ScopedProvider<>("scopes-test-provider", new AbstractFactory<Object>() {
            @Override
            public Object createInstance() {
                made.incrementAndGet();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return new Object();
            }
        });
        Callable<Object> ask = () -> {
            bothAsking.countDown();
            bothAsking.await();
            return provider.get();
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<Object> a = pool.submit(ask);
            Future<Object> b = pool.submit(ask);
            // Both futures return the same object, and made is 1 afterwards, so the second caller
            // got the first creation rather than a new one.
            assertSame(a.get(), b.get());
        } finally {
            pool.shutdown();
        }
        assertEquals(1, made.get());
        Object replacement = new Object();
        // set replaces the stored instance, and get then returns it instead of the factory's
        // object.
        provider.set(replacement);
        assertSame(replacement, provider.get());
    }

    @Test
    void aScopeIsTakenWhenTheHolderIsMadeAndANullDefaultIsRefused() {
        // Built while the default scope is still set, so it keeps working after both defaults are
        // set to null.
        ScopedProvider<String> before = new ScopedProvider<>("scopes-test-fixed", new AbstractFactory<String>() {
            @Override
            public String createInstance() {
                return "made";
            }
        });
        // With both defaults null, building a new ScopedProvider or ScopedValue throws
        // IllegalStateException at construction.
        DefaultScope.setScope(null);
        DefaultScopeHolder.setScope(null);
        try {
            assertEquals("made", before.get());
            assertThrows(IllegalStateException.class, () -> new ScopedProvider<>("k", new AbstractFactory<String>() {
                @Override
                public String createInstance() {
                    return "";
                }
            }));
            assertThrows(IllegalStateException.class, () -> new ScopedValue<>("k", new AbstractInstanceFactory<String>() {
                @Override
                public String createInstance() {
                    return "";
                }
            }));
        } finally {
            // Puts back the defaults the other tests rely on, since these settings are static and
            // shared.
            DefaultScope.setScope(MapScope.instance);
            DefaultScopeHolder.setScope(MapScope.INSTANCE);
        }
    }
}
