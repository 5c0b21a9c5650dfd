/*
 * Holds an implementation's settings as the ImR keeps them; activatorID is not set by the
 * constructor and stays 0 until assigned.
 */
package org.syrimex.imrutility.imr;

import java.io.Serializable;

/**
 * What the ImR holds of an implementation.
 */
public class ImplRecord
    implements Serializable
{
    boolean multiples;
    int     lb_policy;
    int     mode;
    long    activatorID;

    public ImplRecord( boolean multiples, int lb_policy, int mode )
    {
        this.multiples = multiples;
        this.lb_policy = lb_policy;
        this.mode      = mode;
    }
}
