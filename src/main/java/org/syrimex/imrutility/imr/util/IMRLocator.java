/*
 * Finds ImRs by multicasting one request and collecting, for up to a second, the object references
 * in replies that name themselves ImplementationRepository. The references pile up in one list
 * across calls, and getIMRs returns that list itself.
 */
package org.syrimex.imrutility.imr.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avalon.framework.configuration.ConfigurationException;
import org.syrimex.config.Configuration;
import org.syrimex.orb.CDRInputStream;
import org.syrimex.orb.CDROutputStream;
import org.syrimex.orb.ORB;

/**
 * Finds the ImRs that answer on the multicast group syrimex.imr.multicast_address
 * and the port syrimex.imr.udp_port; with no port set it finds none.
 */
public class IMRLocator
{
    /** How long the replies are collected, in milliseconds */
    private static final int replyWait = 1000;

    private final ORB orb;
    private final List<org.omg.CORBA.Object> imrs = new ArrayList<>();

    public IMRLocator( ORB orb )
    {
        this.orb = orb;
    }

    /**
     * Sends one request to the group and collects the references of the ImRs that reply.
     */
    public void findIMRs()
        throws IOException, ConfigurationException
    {
        Configuration configuration = orb.getConfiguration();
        int port = configuration.getAttributeAsInteger( "syrimex.imr.udp_port", 0 );
        // A port of 0 or less, which includes an unset port, returns without sending and leaves
        // the list unchanged.
        if( port <= 0 )
        {
            return;
        }
        // Read without a default, so a port set without an address throws ConfigurationException.
        InetAddress group = InetAddress.getByName( configuration.getAttribute( "syrimex.imr.multicast_address" ) );

        CDROutputStream request = new CDROutputStream( orb );
        // The request holds only the byte-order flag of an encapsulation.
        request.beginEncapsulatedArray();
        byte[] data = request.getBufferCopy();

        try( DatagramSocket socket = new DatagramSocket() )
        {
            socket.send( new DatagramPacket( data, data.length, group, port ) );

            byte[] buffer = new byte[65535];
            long end = System.currentTimeMillis() + replyWait;
            // left is recomputed from a fixed deadline, so each receive waits only for what
            // remains: a reply at 300 ms leaves about 700 ms for the next. The left > 0 test also
            // keeps 0, which means wait forever, from reaching setSoTimeout.
            for( long left = replyWait; left > 0; left = end - System.currentTimeMillis() )
            {
                DatagramPacket reply = new DatagramPacket( buffer, buffer.length );
                socket.setSoTimeout( (int)left );
                try
                {
                    socket.receive( reply );
                }
                catch( SocketTimeoutException ex )
                {
                    break;
                }
                // Copied because the buffer is reused for the next reply.
                CDRInputStream in = new CDRInputStream( orb, Arrays.copyOf( reply.getData(), reply.getLength() ) );
                in.openEncapsulatedArray();
                if( in.read_string().equals( "ImplementationRepository" ) )
                {
                    imrs.add( in.read_Object() );
                }
            }
        }
    }

    public List<org.omg.CORBA.Object> getIMRs()
    {
        return imrs;
    }
}
