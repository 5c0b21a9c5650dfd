package org.syrimex.config;

import org.apache.avalon.framework.logger.Logger;

/**
 * The settings of a SyriMex ORB or service, with its loggers.
 */
public interface Configuration
    extends org.apache.avalon.framework.configuration.Configuration
{
    Logger getNamedLogger( String name );
}
