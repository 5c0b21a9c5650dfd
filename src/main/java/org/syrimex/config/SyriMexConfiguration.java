/*
 * Builds the settings from the Java system properties with the given properties laid over them,
 * reads on/off as booleans besides what the base class accepts, and hands out one console logger
 * whose level comes from a verbosity number.
 */
package org.syrimex.config;

import java.util.Properties;

import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.syrimex.orb.ORB;

/**
 * The settings are the Java system properties overlaid by the properties given.
 * Booleans may be on/off as well as true/false.  The loggers write to the console
 * at the level of syrimex.log.default.verbosity: 0 off, 1 error, 2 warn, 3 info,
 * 4 debug.
 */
public class SyriMexConfiguration
    extends DefaultConfiguration
    implements Configuration
{
    /**
     * Indexed by verbosity, so entry 2, the default, is warn.
     */
    private static final int[] levels = { ConsoleLogger.LEVEL_DISABLED, ConsoleLogger.LEVEL_ERROR,
                                          ConsoleLogger.LEVEL_WARN, ConsoleLogger.LEVEL_INFO,
                                          ConsoleLogger.LEVEL_DEBUG };
    private final Logger logger;

    private SyriMexConfiguration( Properties props )
    {
        super( "syrimex" );
        // System properties go in first so that the given properties, set after them, replace any
        // with the same name.
        setAttributes( System.getProperties() );
        if( props != null )
        {
            setAttributes( props );
        }
        // Clamped to 0..4 before indexing: 7 gives debug and -3 gives disabled.
        int verbosity = getAttributeAsInteger( "syrimex.log.default.verbosity", 2 );
        logger = new ConsoleLogger( levels[Math.max( 0, Math.min( 4, verbosity ) )] );
    }

    private void setAttributes( Properties props )
    {
        for( String name : props.stringPropertyNames() )
        {
            setAttribute( name, props.getProperty( name ) );
        }
    }

    public static Configuration getConfiguration( Properties props, ORB orb, boolean isApplet )
    {
        return new SyriMexConfiguration( props );
    }

    public boolean getAttributeAsBoolean( String name )
        throws ConfigurationException
    {
        String value = getAttribute( name );
        // A missing attribute makes getAttribute throw ConfigurationException; "ON" and "Off"
        // match too, and any other value is left to the base class.
        if( value.equalsIgnoreCase( "on" ) || value.equalsIgnoreCase( "off" ) )
        {
            return value.equalsIgnoreCase( "on" );
        }
        return super.getAttributeAsBoolean( name );
    }

    /**
     * The same logger for every name, at the one configured level.
     */
    public Logger getNamedLogger( String name )
    {
        return logger;
    }
}
