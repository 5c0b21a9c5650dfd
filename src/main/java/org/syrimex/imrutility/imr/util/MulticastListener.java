package org.syrimex.imrutility.imr.util;

import java.util.EventListener;

/**
 * Is handed each datagram that a MulticastServer receives.
 */
public interface MulticastListener
    extends EventListener
{
    /**
     * @return the reply to send to the sender; empty for none
     */
    byte[] multicastEvent( MulticastEvent me );
}
