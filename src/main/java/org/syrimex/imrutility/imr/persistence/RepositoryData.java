/*
 * Holds the ImR's four maps behind one lock: every method is synchronized on the instance, and
 * serialization takes the same lock, so a save sees a state that no request is halfway through
 * changing. Readers get shallow copies of the maps.
 */
package org.syrimex.imrutility.imr.persistence;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.syrimex.imrutility.imr.ImplRecord;
import org.syrimex.imrutility.imr.POANameKey;
import org.syrimex.imrutility.imr.POARecord;
import org.syrimex.imrutility.imr.ServerRecord;

/**
 * All that the ImR saves: the implementations, the POAs with their servers'
 * records, the servers and the activators.  The getters return copies, so that
 * the data may be saved while requests change it.
 */
public class RepositoryData
    implements Serializable
{
    private final HashMap<POANameKey, ImplRecord>         impls      = new HashMap<>();
    /**
     * Each set holds at most one record per server id, since POARecord compares by id alone.
     */
    private final HashMap<POANameKey, HashSet<POARecord>> poas       = new HashMap<>();
    private final HashMap<Long, ServerRecord>             servers    = new HashMap<>();
    private final HashMap<Long, String>                   activators = new HashMap<>();

    public synchronized Map<POANameKey, ImplRecord> getImpls()
    {
        return new HashMap<>( impls );
    }

    public synchronized ImplRecord getImpl( POANameKey key )
    {
        return impls.get( key );
    }

    public synchronized void addImpl( POANameKey key, ImplRecord irec )
    {
        impls.put( key, irec );
    }

    public synchronized ImplRecord removeImpl( POANameKey key )
    {
        return impls.remove( key );
    }

    public synchronized Map<POANameKey, HashSet<POARecord>> getPOAs()
    {
        // Only the map is copied; the HashSets in it are the live ones, so they must not be
        // changed through the result.
        return new HashMap<>( poas );
    }

    /** Adds the record, replacing the one of the same server id */
    public synchronized void addPOA( POANameKey key, POARecord prec )
    {
        // HashSet.add keeps an equal element that is already present, so the old record with the
        // same id is removed first; otherwise its old endpoints would stay.
        HashSet<POARecord> set = poas.computeIfAbsent( key, k -> new HashSet<>() );
        set.remove( prec );
        set.add( prec );
    }

    public synchronized void replacePOA( POANameKey key, POARecord prec )
    {
        addPOA( key, prec );
    }

    public synchronized void removePOA( long id, POANameKey key )
    {
        HashSet<POARecord> set = poas.get( key );
        if( set != null )
        {
            // A probe record that carries only the id finds the stored one, since equality looks
            // at the id alone; an unknown key or id changes nothing.
            set.remove( new POARecord( null, id ) );
        }
    }

    public synchronized void removePOAs( List<POANameKey> keys )
    {
        poas.keySet().removeAll( keys );
    }

    public synchronized Map<Long, ServerRecord> getServers()
    {
        return new HashMap<>( servers );
    }

    public synchronized void addServer( long id, ServerRecord srecord )
    {
        servers.put( id, srecord );
    }

    public synchronized void removeServer( long id )
    {
        servers.remove( id );
    }

    public synchronized void removeServers( List<Long> ids )
    {
        servers.keySet().removeAll( ids );
    }

    public synchronized Map<Long, String> getActivators()
    {
        return new HashMap<>( activators );
    }

    public synchronized void addActivator( Long id, String ior )
    {
        activators.put( id, ior );
    }

    public synchronized void removeActivators( Map<Long, String> acts )
    {
        // Removes by id only; the IOR values of the given map are not compared.
        activators.keySet().removeAll( acts.keySet() );
    }

    /**
     * Synchronized so that the default serialization runs under the object's lock, holding off
     * every mutator until the write ends.
     */
    private synchronized void writeObject( ObjectOutputStream out )
        throws IOException
    {
        out.defaultWriteObject();
    }
}
