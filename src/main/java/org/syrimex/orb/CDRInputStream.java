package org.syrimex.orb;

import com.sun.corba.ee.impl.encoding.EncapsInputStream;

/**
 * A stream that reads a CDR encapsulation.
 */
public class CDRInputStream
    extends EncapsInputStream
{
    public CDRInputStream( ORB orb, byte[] data )
    {
        super( orb, data, data.length );
    }

    public void openEncapsulatedArray()
    {
        consumeEndian();
    }
}
