package org.syrimex.imrutility.imr.util;

import java.net.SocketAddress;
import java.util.EventObject;

/**
 * A datagram received by a MulticastServer: its data, and its sender as source.
 */
public class MulticastEvent
    extends EventObject
{
    private final byte[] data;

    public MulticastEvent( SocketAddress sender, byte[] data )
    {
        super( sender );
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }
}
