package org.syrimex.imrutility.imr;

import java.io.Serializable;

/**
 * A registered server: the IOR of its Server object and its implementation key.
 */
public class ServerRecord
    implements Serializable
{
    String     srv;
    POANameKey pnKey;

    public ServerRecord( String srv, POANameKey pnKey )
    {
        this.srv   = srv;
        this.pnKey = pnKey;
    }
}
