/*
 * Deprecated, immutable event describing one data transfer: its direction, sequence number,
 * timestamp, byte count and optional source. Instances come from newBuilder, which returns an
 * EventBuilders.Builder.
 */
package app.support;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Deprecated
@Immutable
public abstract class TransferEvent extends BaseEvent {

    /**
     * The package-private constructor limits subclasses to this package.
     */
    TransferEvent() {
    }


    /**
     * The direction goes through Utils.checkNotNull under the name "type". Bytes and sequence
     * start at 0 and are changed only through the public setters.
     */
    public static Builder newBuilder(Direction type, long timestamp) {
        return new EventBuilders.Builder()
                .setDirection(Utils.checkNotNull(type, "type"))
                .setTimestamp(timestamp)
                .setBytes(0)
                .setSequence(0);
    }

    public enum Direction {

        SENT,

        RECV
    }

    @Nullable
    public abstract Source getSource();

    public abstract Direction getDirection();

    public abstract long getSequence();

    public abstract long getTimestamp();

    public abstract long getBytes();

    @Deprecated
    public static abstract class Builder {

        Builder() {
        }


        /**
         * Package-private, so outside code sets the timestamp only through newBuilder.
         */
        abstract Builder setTimestamp(long timestamp);

        public abstract Builder setSequence(long sequence);

        public abstract Builder setBytes(long bytes);

        public abstract TransferEvent build();
    }
}
