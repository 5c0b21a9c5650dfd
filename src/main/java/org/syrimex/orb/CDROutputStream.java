/*
 * Writes a CDR encapsulation: beginEncapsulatedArray puts the byte-order flag first, and
 * getBufferCopy returns the bytes written so far.
 */
package org.syrimex.orb;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;

/**
 * A stream that writes a CDR encapsulation.
 */
public class CDROutputStream
    extends EncapsOutputStream
{
    public CDROutputStream( ORB orb )
    {
        super( orb );
    }

    public void beginEncapsulatedArray()
    {
        putEndian();
    }

    public byte[] getBufferCopy()
    {
        return toByteArray();
    }
}
