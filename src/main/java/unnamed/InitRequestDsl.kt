/*
 * Exposes the builder's init blob as a property; reads and writes go straight through.
 */
package unnamed

import com.google.protobuf.ByteString

class InitRequestDsl(val builder: InitRequest.Builder) {

    var uadsInitBlob: ByteString
        get() = builder.uadsInitBlob
        set(value) {
            builder.uadsInitBlob = value
        }
}
