/*
 * Maps a load-balancing policy to a function that picks one server from a map of server ids
 * ordered by key: the random policy picks any entry, and every other policy goes round each key's
 * servers in turn, keeping a counter per key.
 */
package org.syrimex.imrutility.imr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;

import org.syrimex.imrutility.imr.policy.LBPolicy;

/**
 * Gives the LBPolicy that applies each LoadBalancingPolicy.
 */
public final class LBPolicyRegistry
{
    private static final Map<String, Integer> turns  = new HashMap<>();
    private static final Random               random = new Random();

    /** Each key's servers in turn, wrapping round */
    private static final LBPolicy roundRobin = ( key, serverTimes ) ->
    {
        synchronized( turns )
        {
            // merge returns the new count, so the first call for a key gives turn 0; the lock
            // makes counting and picking one step.
            return select( serverTimes, turns.merge( key, 1, Integer::sum ) - 1 );
        }
    };

    /** Any of the servers */
    private static final LBPolicy any = ( key, serverTimes ) ->
        select( serverTimes, random.nextInt( Integer.MAX_VALUE ) );

    private LBPolicyRegistry()
    {
    }

    public static LBPolicy lookup( LoadBalancingPolicy policy )
    {
        return ( policy.value() == LoadBalancingPolicy._RANDOM ) ? any : roundRobin;
    }

    private static Map<Long, Long> select( SortedMap<Long, Long> serverTimes, int turn )
    {
        HashMap<Long, Long> selected = new HashMap<>();
        // An empty map gives an empty result.
        if( !serverTimes.isEmpty() )
        {
            Iterator<Map.Entry<Long, Long>> iter = serverTimes.entrySet().iterator();
            Map.Entry<Long, Long> entry = iter.next();
            // floorMod keeps the index in 0..size-1 even for a negative turn: with 3 servers,
            // turns 0, 1, 2 and 3 pick the first, second, third and first.
            for( int i = Math.floorMod( turn, serverTimes.size() ); i > 0; i-- )
            {
                entry = iter.next();
            }
            selected.put( entry.getKey(), entry.getValue() );
        }
        return selected;
    }
}
