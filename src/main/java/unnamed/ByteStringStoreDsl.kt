/*
 * Wraps a ByteStringStore builder: callers set its value through setValue, then call build to get
 * the finished message.
 */
package unnamed

import com.google.protobuf.ByteString
import com.google.protobuf.kotlin.ProtoDslMarker

// Kotlin DSL wrapper around the ByteStringStore message builder.
@ProtoDslMarker
class ByteStringStoreDsl private constructor(
    private val builder: ByteStringStoreOuterClass.ByteStringStore.Builder
) {
    companion object {
        /**
         * The constructor is private, so this is the only entry point; the given builder is stored
         * as is and changed in place.
         */
        fun create(builder: ByteStringStoreOuterClass.ByteStringStore.Builder): ByteStringStoreDsl = ByteStringStoreDsl(builder)
    }

    fun build(): ByteStringStoreOuterClass.ByteStringStore = builder.build()

    fun setValue(value: ByteString) {
        builder.setValue(value)
    }
}
