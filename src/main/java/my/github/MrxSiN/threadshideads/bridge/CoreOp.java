/*
 * One operation of the core. run reads the request body (positioned after the header, limited to
 * its end) and writes the reply from position 0, returning a BfAbi ST_ status.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.ByteBuffer;

interface CoreOp {
    int run(Host host, ByteBuffer request, ByteBuffer reply);
}
