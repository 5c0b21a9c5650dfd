package org.syrimex.imrutility.imr;

import java.io.Serializable;

/**
 * The endpoints of one server of a POA: one record per server id.
 */
public class POARecord
    implements Serializable
{
    EndpointProfile[] endpoints;
    long              id;

    public POARecord( EndpointProfile[] endpoints, long id )
    {
        this.endpoints = endpoints;
        this.id        = id;
    }

    public boolean equals( Object other )
    {
        return other instanceof POARecord && ((POARecord)other).id == id;
    }

    public int hashCode()
    {
        return Long.hashCode( id );
    }
}
