package org.syrimex.imrutility.imr.policy;

import java.util.Map;
import java.util.SortedMap;

/**
 * Chooses one of the servers registered under a key.
 */
public interface LBPolicy
{
    /**
     * @param key the implementation key
     * @param serverTimes registration time to server id, oldest first
     * @return a map holding the entry chosen; empty when there is none
     */
    Map<Long, Long> getSelectedServer( String key, SortedMap<Long, Long> serverTimes );
}
