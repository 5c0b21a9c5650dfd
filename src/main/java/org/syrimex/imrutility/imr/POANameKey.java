/*
 * Identifies a server by implementation name or by POA names; nulls become empty so that equality,
 * hashing and printing never meet null, and keys built from equal names held in different arrays
 * are equal.
 */
package org.syrimex.imrutility.imr;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The key of a server description: an implementation name (empty when not
 * given) and the POA names.
 */
public class POANameKey
    implements Serializable
{
    private final String   implName;
    private final String[] poas;

    public POANameKey( String impl, String[] poas )
    {
        this.implName = ( impl == null ) ? "" : impl;
        this.poas     = ( poas == null ) ? new String[0] : poas;
    }

    public POANameKey( String impl )
    {
        this( impl, null );
    }

    public POANameKey( String[] poas )
    {
        this( null, poas );
    }

    public String getImplName()
    {
        return implName;
    }

    public String[] getPOAS()
    {
        // The array is the key's own; changing it changes what equals and hashCode give for a key
        // already stored in a map.
        return poas;
    }

    public boolean hasImpl()
    {
        return implName.length() > 0;
    }

    /**
     * The ServerName of this key: the implementation name where there is one,
     * else the POA names.
     */
    public ServerName keyToServerName()
    {
        ServerName name = new ServerName();
        if( hasImpl() )
        {
            name.impl( implName );
        }
        else
        {
            name.poas( poas );
        }
        return name;
    }

    public static POANameKey[] serverNameToKeys( ServerName name )
    {
        // Always one key: by implementation name where discriminator() is true, else by the POA
        // names.
        return new POANameKey[] { name.discriminator() ? new POANameKey( name.impl() )
                                                       : new POANameKey( name.poas() ) };
    }

    public boolean equals( Object other )
    {
        return other instanceof POANameKey
            && implName.equals( ((POANameKey)other).implName )
            && Arrays.equals( poas, ((POANameKey)other).poas );
    }

    public int hashCode()
    {
        return implName.hashCode() * 31 + Arrays.hashCode( poas );
    }

    public String toString()
    {
        // Impl A with POAs x and y prints A/x/y; impl A with no POAs prints A/; no impl with POAs
        // x and y prints x/y.
        return hasImpl() ? implName + "/" + String.join( "/", poas ) : String.join( "/", poas );
    }
}
