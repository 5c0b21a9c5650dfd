package org.syrimex.poa;

import org.syrimex.imrutility.imr.EndpointProfile;

/**
 * The SyriMex RootPOA: a POA that also tells where its ORB listens.
 */
public interface POA
    extends org.omg.PortableServer.POA
{
    /**
     * One (host, port) for each address the ORB listens on.
     */
    EndpointProfile[] getEndpoints();
}
