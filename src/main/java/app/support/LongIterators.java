/*
 * Static helpers for iterating PrimitiveIterator.OfLong, either with a primitive LongConsumer or
 * with a boxed Consumer, plus single-step access returning boxed values.
 */
package app.support;

import com.smaato.sdk.core.util.LongConsumer;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.PrimitiveIterator;
import com.smaato.sdk.core.util.fi.Consumer;

public final class LongIterators {

    public static void forEachRemaining(PrimitiveIterator.OfLong iterator, LongConsumer consumer) {
        // The null check comes before the loop, so a null consumer fails without consuming any
        // element.
        Objects.requireNonNull(consumer);
        while (iterator.hasNext()) {
            consumer.accept(iterator.nextLong());
        }
    }

    public static void forEachRemainingBoxed(PrimitiveIterator.OfLong iterator, Consumer consumer) {
        // A consumer that also implements LongConsumer is passed straight through and receives
        // primitives.
        if (consumer instanceof LongConsumer) {
            iterator.forEachRemaining((LongConsumer) consumer);
        } else {
            Objects.requireNonNull(consumer);
            // Otherwise each long is boxed to Long before it reaches the Consumer.
            iterator.forEachRemaining((LongConsumer) consumer::accept);
        }
    }

    public static void forEachRemainingUntyped(PrimitiveIterator.OfLong iterator, Object consumer) {
        iterator.forEachRemaining((LongConsumer) consumer);
    }

    /**
     * nextLong's result is autoboxed to Long.
     */
    public static Long next(PrimitiveIterator.OfLong iterator) {
        return iterator.nextLong();
    }

    public static Object nextObject(PrimitiveIterator.OfLong iterator) {
        return iterator.next();
    }
}
