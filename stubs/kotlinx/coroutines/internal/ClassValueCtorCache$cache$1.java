/*
 * Stand-in for the anonymous ClassValue inside kotlinx-coroutines' ClassValueCtorCache, which Kotlin
 * cannot import from the real library (kotlinx-coroutines stays off the classpath). It keeps that
 * class's name and its work: per exception class, a function that copies an exception with its cause.
 */
package kotlinx.coroutines.internal;

import java.util.function.Function;

public final class ClassValueCtorCache$cache$1 extends ClassValue<Function<Throwable, Throwable>> {
    @Override
    protected Function<Throwable, Throwable> computeValue(Class<?> type) {
        return cause -> {
            try {
                return (Throwable) type.getConstructor(String.class, Throwable.class).newInstance(cause.getMessage(), cause);
            } catch (ReflectiveOperationException | ClassCastException e) {
                return null;
            }
        };
    }
}
