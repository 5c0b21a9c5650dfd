/*
 * Listens on a multicast group in a daemon thread started by the constructor. It passes each
 * datagram as a MulticastEvent to every listener in turn and sends each non-empty reply straight
 * back to the datagram's sender, running until close() closes the socket.
 */
package org.syrimex.imrutility.imr.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.avalon.framework.configuration.ConfigurationException;
import org.syrimex.config.Configuration;

/**
 * Joins the multicast group syrimex.imr.multicast_address on a UDP port, hands
 * each datagram to the listeners and sends their replies back to its sender.
 */
public class MulticastServer
    implements Runnable
{
    private final MulticastSocket socket;
    /**
     * Copy-on-write lets listeners be added or removed from other threads while run iterates its
     * own snapshot.
     */
    private final List<MulticastListener> listeners = new CopyOnWriteArrayList<>();

    public MulticastServer( Configuration configuration, int port )
        throws IOException, ConfigurationException
    {
        InetAddress group = InetAddress.getByName( configuration.getAttribute( "syrimex.imr.multicast_address" ) );
        socket = new MulticastSocket( port );
        // A null interface lets the socket pick its default one.
        socket.joinGroup( new InetSocketAddress( group, 0 ), null );

        // Started last, once socket is set, since run reads it; as a daemon the thread does not
        // keep the JVM alive.
        Thread thread = new Thread( this, "IMR Multicast Server" );
        thread.setDaemon( true );
        thread.start();
    }

    public void run()
    {
        byte[] buffer = new byte[65535];
        while( !socket.isClosed() )
        {
            try
            {
                DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
                socket.receive( packet );
                MulticastEvent me = new MulticastEvent( packet.getSocketAddress(),
                                                        Arrays.copyOf( packet.getData(), packet.getLength() ) );
                for( MulticastListener listener : listeners )
                {
                    byte[] reply = listener.multicastEvent( me );
                    if( reply != null && reply.length > 0 )
                    {
                        socket.send( new DatagramPacket( reply, reply.length, packet.getSocketAddress() ) );
                    }
                }
            }
            catch( IOException ex )
            {
                // Closed, or a reply that could not be sent: go on with the next datagram
            }
        }
    }

    public void addMulticastListener( MulticastListener listener )
    {
        listeners.add( listener );
    }

    public void removeMulticastListener( MulticastListener listener )
    {
        listeners.remove( listener );
    }

    public void close()
    {
        // The blocked receive then throws, and the loop ends on isClosed.
        socket.close();
    }
}
